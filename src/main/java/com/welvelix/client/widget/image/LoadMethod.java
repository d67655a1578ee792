package com.welvelix.client.widget.image;

import android.graphics.Bitmap;

/**
 * @brief 图像加载器
 * 
 */
public interface LoadMethod {
	/**
	 * @brief 加载网络图片
	 * @param url
	 *            图片地址
	 * @return 返回加载的图片，null为加载失败
	 */
	Bitmap load(String url);
}
