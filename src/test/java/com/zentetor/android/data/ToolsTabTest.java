/*
 * Checks the tools tab grid from data_tools and the list screens it opens. Each of the eight cells
 * starts a different screen with its own extras: web pages by hview or by a local file the tab
 * unpacks under appdir, file lists read by PicListActivity and ViewListActivity, the app center,
 * and the plate and violation screens. The phone list is unpacked again after it has been deleted.
 * List rows either dial a number or open a page.
 */
package com.zentetor.android.data;

import static com.zentetor.android.data.Screens.click;
import static com.zentetor.android.data.Screens.next;
import static com.zentetor.android.data.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.norrinix.platform.Ex_APP_Activity;
import cn.norrinix.platform.WebViewActivity;

import com.android.xcy.carstudy.R;
import com.welvelix.client.util.AppConstants;
import com.zentetor.android.carstudy.CpActivity;
import com.zentetor.android.carstudy.PicListActivity;
import com.zentetor.android.carstudy.ViewListActivity;
import com.zentetor.android.carstudy.WzcxActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTabTest {

	/**
	 * Builds a fresh tab over main on each call; next looks at main for started activities.
	 */
	private AdapterView<?> toolsTab(Activity main) {
		View tab = View.inflate(main, R.layout.main_tab_tools, null);
		new data_tools(main, tab).Init_data();
		return (AdapterView<?>) tab.findViewById(R.id.gridview_tools);
	}

	@Test
	public void toolsGridOpensEachKindOfTool() throws Exception {
		Activity main = Screens.host();
		AdapterView<?> grid = toolsTab(main);
		assertEquals(Arrays.asList("汽车百科", "交通标志", "常用电话", "仪表指示", "事故处理", "应用中心", "车牌号码", "违章查询"),
				texts(grid, R.id.textView_ItemText));
		click(grid, 0);
		// For cell 0 only the hview extra, set to 1, is checked.
		assertEquals("1", next(main, WebViewActivity.class).getStringExtra("hview"));
		click(grid, 1);
		Intent local = next(main, WebViewActivity.class);
		// Cell 1 opens a local copy under appdir with ttype localdat, and the file exists once the
		// click returns, so it is unpacked before the start.
		assertEquals("file://" + AppConstants.appdir + "/jtbz/index.html", local.getStringExtra("page"));
		assertEquals("localdat", local.getStringExtra("ttype"));
		assertTrue(new File(AppConstants.appdir + "/jtbz/index.html").exists());
		click(grid, 3);
		// Cells 3 and 4 pass their list file name as url, and cell 5 names the egim subsystem.
		assertEquals("tools/ybzs.txt", next(main, PicListActivity.class).getStringExtra("url"));
		click(grid, 4);
		assertEquals("tools/sgcl.txt", next(main, ViewListActivity.class).getStringExtra("url"));
		click(grid, 5);
		assertEquals("egim", next(main, Ex_APP_Activity.class).getStringExtra("subsys_id"));
		click(grid, 6);
		// For cells 6 and 7 only the class they start is checked.
		next(main, CpActivity.class);
		click(grid, 7);
		next(main, WzcxActivity.class);
	}

	@Test
	public void localListIsUnpackedAgainWhenItIsGone() throws Exception {
		Activity main = Screens.host();
		AdapterView<?> grid = toolsTab(main);
		// The first click on cell 2 leaves this file in place; delete has to succeed, which shows
		// that it existed.
		File list = new File(AppConstants.appdir + "/phone/list.dat");
		click(grid, 2);
		next(main, ViewListActivity.class);
		assertTrue(list.delete());
		// The next click finds the file gone and writes it again before starting the list screen.
		click(grid, 2);
		Intent open = next(main, ViewListActivity.class);
		assertTrue(list.exists());

		ViewListActivity view = Robolectric.buildActivity(ViewListActivity.class, open).setup().get();
		AdapterView<?> rows = (AdapterView<?>) view.findViewById(R.id.list_search);
		assertEquals(Arrays.asList("报警电话", "交通法规"), texts(rows, R.id.tv_list_item));
		click(rows, 0);
		// A number row starts ACTION_DIAL with a tel: address, and the second row opens a page.
		Intent dial = next(view, null);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:110", dial.getDataString());
		click(rows, 1);
		next(view, WebViewActivity.class);
	}

	@Test
	public void fileListsOpenTheirPages() {
		Intent in = new Intent().setClassName("com.android.xcy.carstudy", PicListActivity.class.getName());
		PicListActivity pics = Robolectric.buildActivity(PicListActivity.class, in.putExtra("url", "tools/ybzs.txt").putExtra("title", "仪表指示"))
				.setup().get();
		AdapterView<?> grid = (AdapterView<?>) pics.findViewById(R.id.gridview);
		assertEquals(Arrays.asList("机油压力", "冷却液温度"), texts(grid, R.id.textView_ItemText));
		click(grid, 1);
		// In this list cell 1 starts nothing and cell 0 opens a level page anchor.
		assertNull(next(pics, null));
		click(grid, 0);
		assertEquals("file:///android_asset/level/index.html#yb1", next(pics, WebViewActivity.class).getStringExtra("page"));

		in = new Intent().setClassName("com.android.xcy.carstudy", ViewListActivity.class.getName());
		ViewListActivity list = Robolectric.buildActivity(ViewListActivity.class, in.putExtra("url", "tools/sgcl.txt").putExtra("title", "事故处理"))
				.setup().get();
		AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.list_search);
		click(rows, 0);
		// The sgcl list's first row dials 122 and its second opens the sgcl anchor.
		assertEquals("tel:122", next(list, null).getDataString());
		click(rows, 1);
		assertEquals("file:///android_asset/level/index.html#sgcl", next(list, WebViewActivity.class).getStringExtra("page"));
	}
}
