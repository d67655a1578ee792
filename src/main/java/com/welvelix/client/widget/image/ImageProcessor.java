package com.welvelix.client.widget.image;

import android.graphics.Bitmap;

/**
 * @brief 图像处理器
 * 
 */
public interface ImageProcessor {

	/**
	 * @brief 处理从缓存或网络加载的缩略图为用户指定的图片
	 * @param bitmap
	 *            加载的缩略图
	 * @return 返回经过处理的图片
	 */
	Bitmap processImage(Bitmap bitmap);
}
