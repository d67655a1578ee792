package com.welvelix.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welvelix.client.widget.image.ImageProcessor;

public class AsyncImageView extends ImageView {
	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPath(String path, ImageProcessor processor, String cacheName) {
	}
}
