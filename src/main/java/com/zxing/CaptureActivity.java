/*
 * Runs a barcode scan. Once the preview surface exists, the camera opens with continuous focus
 * where supported and hands over one preview frame at a time. Each frame goes to a background
 * HandlerThread, which decodes its luminance with a MultiFormatReader and posts success or failure
 * to a main-thread handler. A failure requests exactly one more frame, so at most one frame is
 * being decoded at any moment. A success either returns text and format to the calling activity or
 * opens CaptureResultActivity, then finishes. The camera is released on pause and reopened on
 * resume, and the decode thread quits on destroy.
 */
package com.zxing;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.android.xcy.carstudy.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;

/**
 * 扫描界面：打开摄像头，逐帧解码预览画面（zxing），识别后交回 result、result_format；
 * 没有调用者等待结果时，打开扫描结果界面显示 scan_result
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "EGIM_Capture";
	Camera camera;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; onResume opens the camera directly
	 * only while it is true.
	 */
	private boolean hasSurface = false;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.qbar_scan);
		// 解码线程：收到 decode 消息后解码一帧，把结果发回界面线程
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// Bound to the decode thread's looper, so the slow reader.decode call never runs on the
		// main thread.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					Result result = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
					if (result != null)
						handler.obtainMessage(R.id.decode_succeeded, result).sendToTarget();
					else
						handler.obtainMessage(R.id.decode_failed).sendToTarget();
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// After a pause the surface can still exist, so the camera reopens at once; otherwise
		// surfaceCreated opens it.
		if (hasSurface)
			initCamera(holder);
		else
			holder.addCallback(this);
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		decodeThread.quit();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.getSupportedFocusModes() != null
					&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// A one-shot callback delivers a single frame, and the next one is requested only
			// after a failed decode.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			// Any failure during open, setup or start releases what was opened, tells the user and
			// closes the screen.
			if (AppConstants.Debug)
				Log.e(TAG, "打开摄像头出错", e);
			closeCamera();
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no further frame reaches onPreviewFrame
			// once the camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The size travels in arg1 and arg2, so the decode thread needs no access to the camera.
		Camera.Size size = cam.getParameters().getPreviewSize();
		decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	/**
	 * 解码一帧预览画面（NV21，取亮度部分），识别不出时返回 null
	 */
	public Result decode(byte[] data, int width, int height) {
		// The crop is the whole frame, unreversed; only its first width*height bytes, the NV21 Y
		// plane, are read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			// Runs after every attempt, whether it succeeded or not, so no state carries over to
			// the next frame.
			reader.reset();
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so results are handled on that
	 * thread, where the camera and UI are touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode_succeeded) {
				handleDecode((Result) msg.obj);
			} else if (msg.what == R.id.decode_failed) {
				// 没识别出来，再取一帧
				if (camera != null)
					camera.setOneShotPreviewCallback(CaptureActivity.this);
			}
		}
	};

	private void handleDecode(Result result) {
		if (AppConstants.Debug)
			Log.i(TAG, "扫描结果：" + result.getText() + " " + result.getBarcodeFormat());
		// getCallingActivity is non-null only when the screen was started for a result; a plain
		// launch shows the result screen instead.
		if (getCallingActivity() != null) {
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			intent.putExtra("result_format", result.getBarcodeFormat().toString());
			setResult(RESULT_OK, intent);
		} else {
			Intent intent = new Intent(this, CaptureResultActivity.class);
			intent.putExtra("scan_result", result.getText());
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag stops a repeated surfaceCreated from opening the camera a second time.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
