/*
 * Loads a bitmap for a URL, preferring a copy saved in dir under the name from Util.getImageName,
 * and otherwise downloading, decoding and saving it. imageDownload runs load on a new thread and
 * posts a successful result to the activity's UI thread. load does network I/O, so it must not be
 * called on the main thread.
 */
package com.welvelix.client.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片下载：先找目录中保存的副本（文件名由 Util.getImageName 得出），没有或强制刷新时从地址下载并保存，
 * 结果在界面线程交给回调。
 */
public class ImageDownloader {

	public void imageDownload(final String url, final ImageView imageView, final String dir, final Activity activity,
			final boolean refresh, final OnImageDownload download) {
		new Thread() {
			public void run() {
				final Bitmap bitmap = load(url, dir, refresh);
				// On failure the callback is never called, so the view keeps whatever it already
				// showed.
				if (bitmap != null && download != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							download.onDownloadSucc(bitmap, url, imageView);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 读取保存的副本或下载；失败时返回 null
	 */
	public Bitmap load(String url, String dir, boolean refresh) {
		// Util.getInstance also creates the app's storage subdirectories on first use.
		File file = new File(dir, Util.getInstance().getImageName(url));
		if (!refresh && file.exists()) {
			// A saved file that fails to decode falls through to a fresh download instead of
			// returning null.
			Bitmap bm = BitmapFactory.decodeFile(file.getPath());
			if (bm != null) {
				return bm;
			}
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			byte[] data = FileUtils.readInstream(in);
			conn.disconnect();
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Bytes reach disk only after they decode, so a response that is not an image is never
			// saved as the copy.
			if (bm != null) {
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data);
				fos.close();
			}
			return bm;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 删除目录中保存的副本
	 */
	public static void deleteFile(String dir, String name) {
		new File(dir, name).delete();
	}
}
