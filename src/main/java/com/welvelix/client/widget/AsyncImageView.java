/*
 * ImageView that shows a remote image. setPath checks a shared in-memory cache by cacheName; on a
 * miss it downloads on a new thread, runs the optional processor, stores the result in the cache
 * and posts it to the main thread. The path field records the latest request, so a view reused for
 * another image ignores results for an older one.
 */
package com.welvelix.client.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.welvelix.client.tools.FileUtils;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.widget.image.CacheCallback;
import com.welvelix.client.widget.image.ImageProcessor;
import com.welvelix.client.widget.image.LoadMethod;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步加载网络图片的ImageView：后台下载，经图像处理器处理后按缓存名缓存并显示
 */
public class AsyncImageView extends ImageView {
	private static final String TAG = "AsyncImageView";

	// 图片缓存，按缓存名保存在内存中
	private static final CacheCallback cache = new CacheCallback() {
		// LruCache counts entries by default, so it holds at most 30 bitmaps of any size; being
		// static, it is shared by every instance.
		private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(30);

		public Bitmap readCache(String cacheName) {
			return bitmaps.get(cacheName);
		}

		public boolean writeCache(String cacheName, Bitmap bitmap) {
			bitmaps.put(cacheName, bitmap);
			return true;
		}
	};

	// 图片加载器，从网络下载
	private static final LoadMethod loader = new LoadMethod() {
		public Bitmap load(String url) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(10000);
				// Reads the whole body into memory; decodeByteArray returns null for bytes that
				// are not an image, which setPath treats as a failure.
				byte[] data = FileUtils.readInstream(conn.getInputStream());
				conn.disconnect();
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {
				if (AppConstants.Debug) Log.e(TAG, "图片加载失败：" + url);
				return null;
			}
		}
	};

	// 当前要显示的图片地址
	private String path;

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPath(final String path, final ImageProcessor processor, final String cacheName) {
		this.path = path;
		// A null or empty path returns without clearing the current image, but path has already
		// been updated, so pending loads for earlier addresses are dropped.
		if (path == null || path.equals("")) {
			return;
		}
		// Keyed by cacheName, not path, so each distinct image or processed variant needs its own
		// name.
		Bitmap cached = cache.readCache(cacheName);
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}
		new Thread() {
			public void run() {
				Bitmap bitmap = loader.load(path);
				if (bitmap != null && processor != null) {
					bitmap = processor.processImage(bitmap);
				}
				// After a failed load, or a processor that returns null, nothing is cached or
				// shown.
				if (bitmap == null) {
					return;
				}
				cache.writeCache(cacheName, bitmap);
				final Bitmap shown = bitmap;
				// A main-looper Handler makes the path check and setImageBitmap run on the UI
				// thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// 列表复用时只显示最后设置的地址的图片
						if (path.equals(AsyncImageView.this.path)) {
							setImageBitmap(shown);
						}
					}
				});
			}
		}.start();
	}
}
