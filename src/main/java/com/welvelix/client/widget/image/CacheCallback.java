/*
 * Declares how to read a cached bitmap by name and how to write one, with a flag for success.
 */
package com.welvelix.client.widget.image;

import android.graphics.Bitmap;

public interface CacheCallback {
	Bitmap readCache(String cacheName);
	boolean writeCache(String cacheName,Bitmap bitmap);
}
