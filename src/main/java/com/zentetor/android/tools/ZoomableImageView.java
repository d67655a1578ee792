/*
 * Shows a bitmap that first fits centered inside the view, then follows touch: one finger pans it
 * and two fingers zoom it around their midpoint. Each gesture begins by copying matrix into
 * savedMatrix. Each move rebuilds matrix from that copy plus the total offset or scale since the
 * gesture began, so steps do not compound. fitCenter runs from both setImageBitmap and
 * onSizeChanged because either may come first, and it does nothing until a bitmap and a nonzero
 * size both exist.
 */
package com.zentetor.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可缩放的图片控件：图片先居中适应控件大小，单指拖动平移，双指缩放
 */
public class ZoomableImageView extends ImageView {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	private int mode = NONE;
	private Bitmap bitmap;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The image matrix only takes effect with the MATRIX scale type, so every setImageMatrix
		// call below depends on this.
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		bitmap = bm;
		super.setImageBitmap(bm);
		fitCenter();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitCenter();
	}

	// 图片居中并整体显示在控件内
	private void fitCenter() {
		if (bitmap == null || getWidth() == 0 || getHeight() == 0)
			return;
		matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers 10 px apart or closer start no zoom, which also keeps oldDist, the divisor
			// used on each move, well away from zero.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture, so a finger left on the screen pans nothing
			// until a new ACTION_DOWN.
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM && spacing(event) > 10f) {
				// Scale is measured against the spacing at gesture start: fingers 100 px apart
				// then and 150 px now give 1.5.
				float scale = spacing(event) / oldDist;
				matrix.set(savedMatrix);
				matrix.postScale(scale, scale, mid.x, mid.y);
			}
			setImageMatrix(matrix);
			break;
		}
		return true;
	}

	// 两指间距离
	private float spacing(MotionEvent event) {
		// With one pointer this returns 0, which fails both 10 px checks.
		if (event.getPointerCount() < 2)
			return 0f;
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
