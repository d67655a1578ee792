/*
 * Keeps one state string for the whole app process, read and written through the accessors; it is
 * null until setStateView is first called.
 */
package com.android.xcy.carstudy;

import android.app.Application;

public class CarApplication extends Application {
	private String State_view;// 状态识别

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * 获取状态识别view
	 * 
	 * @return
	 */
	public String getStateView() {
		return this.State_view;
	}

	/**
	 * 设置状态识别view
	 * 
	 */
	public void setStateView(String state_view) {
		this.State_view = state_view;
	}
}
