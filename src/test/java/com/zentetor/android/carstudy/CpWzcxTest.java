/*
 * Drives the plate-number and violation-query screens through their lists. CpActivity shows a
 * class list, then the plates of a clicked class, and back returns to the class list before the
 * activity finishes; search needs a keyword and lists the matching plates. WzcxActivity goes from
 * province to city and opens the city's page in WebViewActivity. It then puts the last city at the
 * top of the list, and a new activity reuses that city.
 */
package com.zentetor.android.carstudy;

import static com.zentetor.android.data.Screens.click;
import static com.zentetor.android.data.Screens.next;
import static com.zentetor.android.data.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.norrinix.platform.WebViewActivity;

import com.android.xcy.carstudy.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CpWzcxTest {
	/**
	 * One key-down back event reused for every onKeyDown call, which takes the key code
	 * separately.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void platesListByGroupedClassOpenASearchAndGoBack() {
		CpActivity cp = Robolectric.buildActivity(CpActivity.class).setup().get();
		ListView list = (ListView) cp.findViewById(R.id.list_cp);
		// the data holds each class's plates together: one row a class
		assertEquals(Arrays.asList("北京", "河北", "上海"), texts(list, R.id.tv_list_item));
		// Class rows show the arrow that marks a deeper list. Plate rows hide it with INVISIBLE,
		// which keeps its space, and remove their icon with GONE.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.iv_list_arrow).getVisibility());
		click(list, 1);
		assertEquals(Arrays.asList("冀A 石家庄市", "冀B 唐山市"), texts(list, R.id.tv_list_item));
		View plate = list.getAdapter().getView(0, null, list);
		assertEquals(View.INVISIBLE, plate.findViewById(R.id.iv_list_arrow).getVisibility());
		assertEquals(View.GONE, plate.findViewById(R.id.iv_list_item).getVisibility());
		// A click on a plate leaves the list as it is: still the 2 plates of 河北.
		click(list, 0);
		assertEquals(2, list.getAdapter().getCount());
		// Back from the plate list is consumed and restores the 3 class rows without finishing.
		assertTrue(cp.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(cp.isFinishing());

		EditText key = (EditText) cp.findViewById(R.id.edit_search_cp);
		cp.btn_search_cp(null);
		assertEquals("请输入要查询的关键字！", ShadowToast.getTextOfLatestToast());
		key.setText("a");
		cp.btn_search_cp(null);
		// The keyword a gives plates from all three classes, in class order.
		assertEquals(Arrays.asList("京A 北京市", "冀A 石家庄市", "沪A 上海市"), texts(list, R.id.tv_list_item));
		key.setText("河北");
		cp.btn_search_cp(null);
		assertEquals(2, list.getAdapter().getCount());
		// After a search, two backs are needed before the activity finishes.
		cp.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		cp.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(cp.isFinishing());
	}

	@Test
	public void violationQueryRemembersTheLastCity() {
		WzcxActivity wz = Robolectric.buildActivity(WzcxActivity.class).setup().get();
		ListView list = (ListView) wz.findViewById(R.id.list_wz);
		assertEquals(Arrays.asList("北京", "广东"), texts(list, R.id.tv_list_item));
		click(list, 1);
		assertEquals(Arrays.asList("广州市", "深圳市"), texts(list, R.id.tv_list_item));
		click(list, 0);
		Intent page = next(wz, WebViewActivity.class);
		assertEquals("file:///android_asset/level/index.html#wz_gz", page.getStringExtra("page"));
		wz.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		// Back from the city list shows the provinces again, now headed by a row for the last city
		// queried.
		assertEquals(Arrays.asList("最后查询：广州市", "北京", "广东"), texts(list, R.id.tv_list_item));

		// A newly built activity reads the remembered city back, so its row 0 opens the same wz_gz
		// page directly.
		wz = Robolectric.buildActivity(WzcxActivity.class).setup().get();
		list = (ListView) wz.findViewById(R.id.list_wz);
		click(list, 0);
		assertEquals("file:///android_asset/level/index.html#wz_gz", next(wz, WebViewActivity.class).getStringExtra("page"));
		// At the top level, back finishes the activity.
		wz.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(wz.isFinishing());
	}
}
