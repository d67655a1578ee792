/*
 * Loads a PNG from the stub server into WebViewImageShowActivity and drives its ZoomableImageView
 * with built touch events. It reads the image matrix before and after, checking that one finger
 * pans by the distance moved and two spreading fingers scale by the ratio of their spans. It ends
 * by saving the picture to the download folder and checking the toast and file.
 */
package cn.norrinix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.welvelix.client.tools.Util;
import com.zentetor.android.tools.ZoomableImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class WebViewImageShowTest {

	/**
	 * Builds an event with one pointer per x,y pair, ids 0 to n-1, and down time equal to event
	 * time.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float[] values(ZoomableImageView image) {
		float[] m = new float[9];
		image.getImageMatrix().getValues(m);
		return m;
	}

	@Test
	public void pictureLoadsZoomsAndSavesAsPng() throws Exception {
		String url = "http://" + TestServer.get().getAddress() + "/files/news/n1_2.png";
		final WebViewImageShowActivity a = Robolectric.buildActivity(WebViewImageShowActivity.class,
				new Intent().putExtra("image", url)).setup().get();
		final ZoomableImageView image = (ZoomableImageView) a.findViewById(R.id.show_webimage_imageview);
		TestServer.waitFor("picture shown", () -> image.getDrawable() != null);

		// one finger pans, two fingers moving apart zoom
		float[] m0 = values(image);
		// A move of 30 right and 40 down should shift the translation by exactly those amounts.
		image.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 140));
		image.onTouchEvent(touch(MotionEvent.ACTION_UP, 130, 140));
		float[] m1 = values(image);
		assertEquals(m0[Matrix.MTRANS_X] + 30, m1[Matrix.MTRANS_X], 0.01f);
		assertEquals(m0[Matrix.MTRANS_Y] + 40, m1[Matrix.MTRANS_Y], 0.01f);
		image.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// Pointer index 1 goes into the action's pointer-index bits, marking the second finger as
		// the one that went down.
		image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		// The fingers' span grows from 100 to 200, so the scale should double.
		image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		assertEquals(m0[Matrix.MSCALE_X] * 2, values(image)[Matrix.MSCALE_X], 0.01f);

		File saved = new File(Util.getExtPath() + "/download/n1_2.png");
		// Deleting first means the length check can only pass if this save wrote the file.
		saved.delete();
		a.SaveBtn(null);
		assertEquals("已经保存文件：" + saved.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(saved.length() > 0);
	}
}
