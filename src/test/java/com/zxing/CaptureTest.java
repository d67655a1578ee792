/*
 * Tests the QR scanner. frame builds synthetic NV21 camera frames, and decode is checked on them
 * directly. The full path runs from a web page whose address holds @barcode, through
 * CaptureActivity's camera preview callback, back to the page with the code put into the address.
 * With no calling activity, a scan opens CaptureResultActivity with the text.
 */
package com.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.norrinix.platform.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	/** A camera frame (NV21) showing text as a QR code in its middle; null text gives a blank frame. */
	static byte[] frame(String text, int w, int h) throws Exception {
		// NV21 holds a full-size Y plane followed by interleaved chroma at a quarter of the size
		// each, w*h*3/2 bytes in all: 640x480 gives 460800. 128 leaves chroma neutral, and 255
		// makes the whole luma plane white.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		Arrays.fill(nv21, 0, w * h, (byte) 255);
		if (text != null) {
			// The code is drawn h/2 square, 240 for a 480-high frame, with UTF-8 so text outside
			// ASCII encodes.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h / 2, h / 2,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			// Centred: for 640x480 and a 240 matrix, left is 200 and top is 120.
			int left = (w - m.getWidth()) / 2, top = (h - m.getHeight()) / 2;
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					if (m.get(x, y)) {
						// Only luma is written, so each dark module becomes a black pixel in the Y
						// plane.
						nv21[(top + y) * w + left + x] = 0;
					}
				}
			}
		}
		return nv21;
	}

	/** Opens the scanner for caller (null: none) and gives it its preview surface, which opens the camera. */
	private CaptureActivity openScanner(Intent intent, ComponentName caller) {
		ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, intent);
		// The caller is set before setup, so the scanner sees it from creation; null means it was
		// started with no caller.
		shadowOf(c.get()).setCallingActivity(caller);
		CaptureActivity scan = c.setup().get();
		// surfaceCreated is called directly with the preview holder, and the assert checks that
		// this opened the camera and started preview.
		scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());
		assertTrue(shadowOf(scan.camera).isPreviewing());
		return scan;
	}

	private void show(CaptureActivity scan, String text) throws Exception {
		// The frame takes the camera's preview size, so its dimensions match what the callback
		// expects.
		Camera.Size size = scan.camera.getParameters().getPreviewSize();
		shadowOf(scan.camera).invokePreviewCallback(frame(text, size.width, size.height));
	}

	@Test
	public void decodesQrCodeFromCameraFrame() throws Exception {
		// create alone is enough here, because decode gets the frame and its size directly.
		CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class).create().get();
		Result r = scan.decode(frame("http://example.com/q?id=42", 640, 480), 640, 480);
		assertEquals("http://example.com/q?id=42", r.getText());
		assertEquals(BarcodeFormat.QR_CODE, r.getBarcodeFormat());
		// A blank frame decodes to null.
		assertNull(scan.decode(frame(null, 640, 480), 640, 480));
	}

	@Test
	public void webPageScanPutsResultInAddress() throws Exception {
		TestServer.get();
		// @barcode in the page address makes WebViewActivity start the scanner for a result when
		// it is created.
		Intent page = new Intent().putExtra("page", "http://127.0.0.1/query?code=@barcode");
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		Intent started = shadowOf(web).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());

		final CaptureActivity s = openScanner(started, new ComponentName(web, WebViewActivity.class));
		// a frame without a code: no result, the scanner goes on
		show(s, null);
		// The blank frame is handled off the main thread, and the sleep gives it time. A wait
		// whose condition already holds just idles the looper once.
		Thread.sleep(500);
		TestServer.waitFor("blank frame", () -> true);
		assertFalse(s.isFinishing());
		show(s, "6901234567892");
		// A code in the frame makes the scanner finish with RESULT_OK and put the format in
		// result_format.
		TestServer.waitFor("scan result", s::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		Intent result = shadowOf(s).getResultIntent();
		assertEquals("QR_CODE", result.getStringExtra("result_format"));

		// Passing the result to the page replaces @barcode with the scanned text in the address it
		// loads.
		shadowOf(web).receiveResult(started, Activity.RESULT_OK, result);
		WebView view = (WebView) web.findViewById(R.id.webView1);
		assertEquals("http://127.0.0.1/query?code=6901234567892", shadowOf(view).getLastLoadedUrl());

		// A cancelled scan with no data only shows a toast.
		shadowOf(web).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals("取消扫描了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanWithNoCallerShowsResultScreen() throws Exception {
		final CaptureActivity scan = openScanner(new Intent(), null);
		show(scan, "扫描内容 ABC");
		TestServer.waitFor("scan result", scan::isFinishing);
		// With no caller, the scanner starts CaptureResultActivity, which shows the scanned text
		// in its edit box.
		Intent next = shadowOf(scan).getNextStartedActivity();
		assertEquals(CaptureResultActivity.class.getName(), next.getComponent().getClassName());
		CaptureResultActivity shown = Robolectric.buildActivity(CaptureResultActivity.class, next).setup().get();
		assertEquals("扫描内容 ABC", ((EditText) shown.findViewById(R.id.edt_content)).getText().toString());
	}
}
