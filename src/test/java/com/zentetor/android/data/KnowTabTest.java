/*
 * Checks the knowledge tab built by data_know. Its rows open news channels in NewsActivity or
 * pages in WebViewActivity. A know.txt the tab downloads from the stub server is saved, and the
 * tab uses it for the list when it is built again. A row whose picture is an https address still
 * renders.
 */
package com.zentetor.android.data;

import static com.zentetor.android.data.Screens.click;
import static com.zentetor.android.data.Screens.next;
import static com.zentetor.android.data.Screens.texts;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.norrinix.platform.WebViewActivity;
import cn.norrinix.platform.adapter.ListViewAdapter_know;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.welvelix.client.util.AppConstants;
import com.zentetor.android.carstudy.NewsActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentCommands;

@RunWith(RobolectricTestRunner.class)
public class KnowTabTest {

	/**
	 * Inflates and fills a new tab on each call, so a second call rereads whatever list an earlier
	 * one saved.
	 */
	private ListView knowTab(Activity main) {
		View tab = View.inflate(main, R.layout.main_tab_know, null);
		new data_know(main, tab).Init_data();
		return (ListView) tab.findViewById(R.id.list_know);
	}

	@Test
	public void knowTabOpensNewsChannelsOrPages() throws Exception {
		TestServer.get();
		Activity main = Screens.host();
		ListView list = knowTab(main);
		assertEquals(Arrays.asList("汽车资讯", "用车知识", "交通法规"), texts(list, R.id.tv_list_item));
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.imageView_new).getVisibility());
		click(list, 2);
		assertEquals("file:///android_asset/level/index.html#jtfg", next(main, WebViewActivity.class).getStringExtra("page"));
		click(list, 0);
		Intent news = next(main, NewsActivity.class);
		assertEquals("qczx", news.getStringExtra("page"));
		assertEquals("汽车资讯", news.getStringExtra("title"));
	}

	@Test
	public void downloadedKnowTxtGivesTheListOnTheNextStart() throws Exception {
		ContentCommands content = TestServer.get().content;
		// The server's current know time is kept so the finally block can restore it and remove
		// the extra channel for later tests.
		String time = content.knowTime;
		content.channels.put("xcjs", "新车驾驶");
		// The server now offers a know.txt with a 2030 time; the wait below ends once that time
		// reaches the preferences.
		content.writeKnow("2030-01-01 00:00:00");
		try {
			Activity main = Screens.host();
			final SharedPreferences pf = main.getSharedPreferences("CarStudy", Context.MODE_PRIVATE);
			knowTab(main);
			// The download finishes off the main thread, so waitFor pumps the looper until the
			// saved time starts with 2030.
			TestServer.waitFor("know.txt", () -> pf.getString("know_last_time", "").startsWith("2030"));
			assertEquals(AppConstants.appdir + "/ws_temp/know.txt", pf.getString("know_file_name", ""));
			ListView list = knowTab(main);
			// The added channel xcjs appears as the third row, before the 交通法规 page row.
			assertEquals(Arrays.asList("汽车资讯", "用车知识", "新车驾驶", "交通法规"), texts(list, R.id.tv_list_item));
			click(list, 2);
			assertEquals("xcjs", next(main, NewsActivity.class).getStringExtra("page"));
		} finally {
			content.channels.remove("xcjs");
			content.writeKnow(time);
		}
	}

	@Test
	public void aRowWithAnHttpsPictureShows() throws Exception {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("title", "用车知识");
		row.put("url", "ycz");
		// The picture address is https on port 1. Only the title is checked, so the test holds
		// whether or not the picture loads.
		row.put("image", "https://127.0.0.1:1/ycz.png");
		row.put("gtype", "news");
		// getView gets a null parent, so the row is built without any list.
		View v = new ListViewAdapter_know(Screens.host(), Arrays.asList(row)).getView(0, null, null);
		assertEquals("用车知识", ((TextView) v.findViewById(R.id.tv_list_item)).getText().toString());
	}
}
