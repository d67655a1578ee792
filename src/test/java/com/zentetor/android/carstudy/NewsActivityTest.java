/*
 * Checks that NewsActivity loads its channel's news from the stub server ten rows a page, with a
 * load-more footer as an extra row. A row opens its article in WebViewActivity with title, page id
 * and toolbar extras. A page shorter than ten rows removes the footer.
 */
package com.zentetor.android.carstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.norrinix.platform.WebViewActivity;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.zentetor.android.data.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

	@Test
	public void newsComeTenAPageUntilAShortPageEndsThem() throws Exception {
		TestServer.get();
		// The page extra names the channel, qczx here, and title gives the header text.
		Intent in = new Intent().setClassName("com.android.xcy.carstudy", NewsActivity.class.getName());
		final NewsActivity news = Robolectric.buildActivity(NewsActivity.class, in.putExtra("page", "qczx").putExtra("title", "汽车资讯"))
				.setup().get();
		final ListView list = (ListView) news.findViewById(R.id.list_news);
		// 11 rows means ten news items plus the footer, because a ListView's adapter counts its
		// footer views.
		TestServer.waitFor("page 1", () -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
		assertEquals(1, list.getFooterViewsCount());
		// the first row has three pictures, the second one
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_image_layout).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.right_image).getVisibility());
		row = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.item_image_layout).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.right_image).getVisibility());

		Screens.click(list, 0);
		Intent page = Screens.next(news, WebViewActivity.class);
		// Only the ending is checked, because the host part of the address comes from the server.
		assertTrue(page.getStringExtra("page").endsWith("/files/news/n1.html"));
		assertEquals("汽车资讯第1条", page.getStringExtra("title"));
		assertEquals("n1", page.getStringExtra("pageid"));
		assertEquals("1", page.getStringExtra("toolbar"));

		// the footer row holds no news: a click on it as a row opens nothing
		Screens.click(list, 10);
		assertNull(Screens.next(news, null));
		// a tap on the footer "加载更多..." loads the next page
		list.getAdapter().getView(10, null, list).performClick();
		// The footer is removed once a short page comes back. 13 rows means 3 more news rows after
		// the first 10.
		TestServer.waitFor("page 2", () -> list.getFooterViewsCount() == 0);
		assertEquals(13, list.getAdapter().getCount());
	}
}
