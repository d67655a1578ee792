/*
 * Compares the running app's package name with PACKAGE and, when they differ, shows a long toast
 * and finishes the given activity.
 */
package com.zentetor.android.tools;

import android.app.Activity;
import android.widget.Toast;

/**
 * 检查运行的程序包是否为本应用，不是则关闭界面。
 */
public class SysCheck {
	public static final String PACKAGE = "com.android.xcy.carstudy";

	public void CheckPacke(Activity activity) {
		if (!PACKAGE.equals(activity.getPackageName())) {
			Toast.makeText(activity, "程序包不正确，无法运行", Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}
}
