/*
 * Process-wide singleton holding one callback: invokeMethod forwards a string to its doMethod, and
 * each call to setOnMethodCallback replaces the previous receiver.
 */
package com.welvelix.client.util;

/**
 * 把服务器的回复交给当前设置的界面处理。
 */
public class ActivityCallBridge {

	public interface OnMethodCallback {
		void sendMessages(String str);

		void doMethod(String str);
	}

	private static ActivityCallBridge mBridge;
	private OnMethodCallback mCallback;

	public static synchronized ActivityCallBridge getInstance() {
		if (mBridge == null) {
			mBridge = new ActivityCallBridge();
		}
		return mBridge;
	}

	/**
	 * Passing null detaches the receiver, after which every reply is dropped.
	 */
	public void setOnMethodCallback(OnMethodCallback callback) {
		mCallback = callback;
	}

	/**
	 * 没有设置界面时回复被丢弃
	 */
	public void invokeMethod(String str) {
		if (mCallback != null) {
			mCallback.doMethod(str);
		}
	}
}
