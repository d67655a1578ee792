/*
 * Exercises the car tab and the screens it leads to: the data_car tab list in a bare host,
 * PicActivity's brand grid, ViewActivity's brand page and ViewProductActivity's model lists. Each
 * test builds its screen from an explicit intent, clicks rows or buttons, and checks the intent of
 * the next started activity. The tab picks a category, the grid turns it into brands, and a brand
 * id opens its page. The page opens model lists of type product, config or pic, and each maps a
 * row to a price page anchor.
 */
package com.zentetor.android.data;

import static com.zentetor.android.data.Screens.click;
import static com.zentetor.android.data.Screens.next;
import static com.zentetor.android.data.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.norrinix.platform.WebViewActivity;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.welvelix.client.util.AppConstants;
import com.zentetor.android.carstudy.PicActivity;
import com.zentetor.android.carstudy.ViewActivity;
import com.zentetor.android.carstudy.ViewProductActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarTabTest {

	/**
	 * Builds an explicit intent for cls in the app's package, with extras given as name, value
	 * pairs. extras must therefore have an even length; with an odd length extras[k + 1] runs past
	 * the end.
	 */
	private static Intent with(Class<?> cls, String... extras) {
		Intent i = new Intent(Intent.ACTION_MAIN).setClassName("com.android.xcy.carstudy", cls.getName());
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return i;
	}

	@Test
	public void carTabOpensSubListsPagesAndBrandGrids() throws Exception {
		Activity main = Screens.host();
		View tab = View.inflate(main, R.layout.main_tab_car, null);
		// The tab is inflated with main as its context but not set as main's content; activities
		// it starts still go through main, which next reads.
		new data_car(main, tab).Init_data();
		ListView list = (ListView) tab.findViewById(R.id.list_car);
		assertEquals(Arrays.asList("国产品牌", "德系品牌", "全部品牌", "汽车报价", "二手汽车"), texts(list, R.id.tv_list_item));
		// the hint shows on the row the adapter names, so the GB2312 title decodes equal
		assertEquals(View.VISIBLE, list.getAdapter().getView(4, null, list).findViewById(R.id.imageView_new).getVisibility());

		// Row 3 opens a bundled price page, row 4 starts nothing, and row 1 opens the brand grid
		// with its class name as url.
		click(list, 3);
		Intent page = next(main, WebViewActivity.class);
		assertEquals("file:///android_asset/price/index.html", page.getStringExtra("page"));
		click(list, 4);
		assertNull(next(main, null));
		click(list, 1);
		assertEquals("德系", next(main, PicActivity.class).getStringExtra("url"));

		// Row 0 has children: the click swaps in its sub-list in place and sets open_car_child,
		// and the sub-row then opens the grid with url and title.
		click(list, 0);
		assertTrue(AppConstants.open_car_child);
		assertEquals(Arrays.asList("自主品牌"), texts(list, R.id.tv_list_item));
		click(list, 0);
		Intent grid = next(main, PicActivity.class);
		assertEquals("自主", grid.getStringExtra("url"));
		assertEquals("自主品牌", grid.getStringExtra("title"));
	}

	/**
	 * Starts PicActivity fully. As the next test shows, url is a class name, earth for every
	 * brand, or a search key when title is search.
	 */
	private PicActivity grid(String url, String title) {
		return Robolectric.buildActivity(PicActivity.class, with(PicActivity.class, "url", url, "title", title)).setup().get();
	}

	@Test
	public void brandGridFiltersByClassSearchesNameAndMarkOrListsAll() {
		PicActivity pic = grid("德系", "德系品牌");
		AdapterView<?> g = (AdapterView<?>) pic.findViewById(R.id.gridview);
		assertEquals(Arrays.asList("宝马"), texts(g, R.id.textView_ItemText));
		click(g, 0);
		Intent brand = next(pic, ViewActivity.class);
		assertEquals("1", brand.getStringExtra("id"));
		assertEquals("宝马", brand.getStringExtra("title"));

		// earth lists both stub brands; with the title search, 宝 finds 宝马 by name.
		assertEquals(Arrays.asList("宝马", "吉利"), texts((AdapterView<?>) grid("earth", "全部品牌").findViewById(R.id.gridview), R.id.textView_ItemText));
		assertEquals(Arrays.asList("宝马"), texts((AdapterView<?>) grid("宝", "search").findViewById(R.id.gridview), R.id.textView_ItemText));
	}

	@Test
	public void carTabSearchFindsBrandsByMarkOrSaysNoneFound() {
		Activity main = Screens.host();
		View tab = View.inflate(main, R.layout.main_tab_car, null);
		// This time the tab is set as the host's content before the edit box takes editor actions
		// and key events.
		main.setContentView(tab);
		new data_car(main, tab).Init_data();
		EditText edit = (EditText) tab.findViewById(R.id.edit_search_car);
		edit.setText("jl");
		// The search action finds 吉利 for jl, and the grid's title shows 查找： followed by the key.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent found = next(main, PicActivity.class);
		PicActivity pic = Robolectric.buildActivity(PicActivity.class, found).setup().get();
		assertEquals("查找：jl", ((TextView) pic.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(Arrays.asList("吉利"), texts((AdapterView<?>) pic.findViewById(R.id.gridview), R.id.textView_ItemText));

		// the enter key searches once
		edit.setText("xyz");
		// Both the down and the up of enter are sent, yet only one PicActivity starts; the second
		// next gives null.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Intent none = next(main, PicActivity.class);
		assertNull(next(main, null));
		pic = Robolectric.buildActivity(PicActivity.class, none).setup().get();
		// No match gives an empty grid and the no-data toast.
		assertEquals(0, ((AdapterView<?>) pic.findViewById(R.id.gridview)).getAdapter().getCount());
		assertEquals("没有查到相关数据，请试试其它关键字！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void brandPageReadsItsCrlfLinesAndOpensItsPages() throws Exception {
		// The stub server must be running, because the family picture is served from SOCKET_IP.
		TestServer.get();
		ViewActivity view = Robolectric.buildActivity(ViewActivity.class, with(ViewActivity.class, "id", "1", "title", "宝马")).setup().get();
		view.findViewById(R.id.button_js).performClick();
		AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
		// The intro keeps its CRLF line breaks, and two in a row make the blank line.
		assertEquals("宝马是德国的汽车品牌。\r\n\r\n以操控见长。", shadowOf(intro).getMessage().toString());
		view.findViewById(R.id.button_web).performClick();
		Intent web = next(view, null);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The site button opens the brand's address with ACTION_VIEW.
		assertEquals("http://www.example.com/", web.getDataString());
		view.findViewById(R.id.button_jz).performClick();
		String family = next(view, WebViewActivity.class).getStringExtra("page");
		assertEquals("http://" + AppConstants.SOCKET_IP + "/mobile/carstudy/tools/jz/03.jpg", family);
		// The stub server must serve the picture address it was given, answering 200.
		assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(family).openConnection()).getResponseCode());
		view.findViewById(R.id.button_cx).performClick();
		Intent product = next(view, ViewProductActivity.class);
		assertEquals("product", product.getStringExtra("type"));
		assertEquals("1", product.getStringExtra("id"));
		view.findViewById(R.id.button_pic).performClick();
		assertEquals("pic", next(view, ViewProductActivity.class).getStringExtra("type"));

		// brand 2 has no site, family picture or intro
		view = Robolectric.buildActivity(ViewActivity.class, with(ViewActivity.class, "id", "2", "title", "吉利")).setup().get();
		// Brand 2 has no site, family picture or intro, so those buttons are disabled, while the
		// model button stays enabled.
		for (int id : new int[] { R.id.button_web, R.id.button_jz, R.id.button_js }) {
			assertFalse(view.findViewById(id).isEnabled());
		}
		assertTrue(view.findViewById(R.id.button_cx).isEnabled());
		view.findViewById(R.id.button_bk).performClick();
		assertEquals("file:///android_asset/level/index.html#pp2", next(view, WebViewActivity.class).getStringExtra("page"));
	}

	private ViewProductActivity products(String type) {
		return Robolectric.buildActivity(ViewProductActivity.class, with(ViewProductActivity.class, "id", "1", "title", "宝马-车型", "type", type))
				.setup().get();
	}

	@Test
	public void productConfigAndPictureListsOpenTheirPages() {
		ViewProductActivity p = products("product");
		ListView list = (ListView) p.findViewById(R.id.list_search);
		assertEquals(Arrays.asList("3系", "X1"), texts(list, R.id.item_title));
		// A model with no price shows 暂无报价 in the gray 204,204,204.
		TextView price = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.item_price);
		assertEquals("暂无报价", price.getText().toString());
		assertEquals(Color.rgb(204, 204, 204), price.getCurrentTextColor());
		click(list, 0);
		Intent page = next(p, WebViewActivity.class);
		// Product rows open a price page anchor made of pp, the brand id and the model: brand 1
		// and 3系 give pp1_3.
		assertEquals("file:///android_asset/price/index.html#pp1_3", page.getStringExtra("page"));
		assertEquals("3系", page.getStringExtra("title"));

		p = products("config");
		click((ListView) p.findViewById(R.id.list_search), 1);
		// Config rows end the anchor with a config.html name, and pic rows add _pic to the product
		// anchor.
		assertEquals("file:///android_asset/price/index.html#pp1_x1config.html", next(p, WebViewActivity.class).getStringExtra("page"));
		p = products("pic");
		click((ListView) p.findViewById(R.id.list_search), 0);
		assertEquals("file:///android_asset/price/index.html#pp1_3_pic", next(p, WebViewActivity.class).getStringExtra("page"));
	}
}
