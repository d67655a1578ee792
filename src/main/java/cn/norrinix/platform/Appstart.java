/*
 * Shows the splash layout, then opens Login and finishes itself, either after a one-second delay
 * or at once when the "relogin" extra is "1".
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.xcy.carstudy.R;
import com.welvelix.client.util.ExitApplication;

/**
 * 启动界面：显示片刻后进入登录界面；relogin 为 "1" 时（退出登录后重启）直接进入。
 */
public class Appstart extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.appstart);
		if ("1".equals(getIntent().getStringExtra("relogin"))) {
			toLogin();
			return;
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				toLogin();
			}
		}, 1000);
	}

	/**
	 * Calling finish removes the splash screen from the back stack, so Back from Login does not
	 * return here.
	 */
	private void toLogin() {
		startActivity(new Intent(Appstart.this, Login.class));
		finish();
	}
}
