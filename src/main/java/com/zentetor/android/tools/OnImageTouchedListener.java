/*
 * Single-method callback with no arguments and no result, for implementers to react when notified.
 */
package com.zentetor.android.tools;

public interface OnImageTouchedListener {
	 void onImageTouched();
}
