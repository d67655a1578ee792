/*
 * Loads the saved login name and password from the app's default preference file into
 * AppConstants, then starts IMService.
 */
package cn.norrinix.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.welvelix.client.util.AppConstants;

/**
 * 收到广播后读取保存的登录信息，并启动聊天服务
 */
public class IMBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		 // Package name plus "_preferences" is the file Android's default shared preferences use.
		 // Missing values become "".
		 String indexFileName = context.getPackageName() + "_preferences";
		 SharedPreferences setting =context.getSharedPreferences(indexFileName, Context.MODE_PRIVATE);
		 AppConstants.USERID = setting.getString("loginName", "");
		 AppConstants.PWD =setting.getString("password", "");
		 Log.d("xxxxxxx", "自动开始...");
		 Intent imService = new Intent(context, IMService.class);
		 context.startService(imService);
	}

}
