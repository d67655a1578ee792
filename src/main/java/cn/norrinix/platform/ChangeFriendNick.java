package cn.norrinix.platform;

import android.app.Activity;

import com.welvelix.client.util.ActivityCallBridge;

public class ChangeFriendNick extends Activity implements ActivityCallBridge.OnMethodCallback {
	public static ChangeFriendNick instance = null;

	@Override
	public void sendMessages(String str) {
	}

	@Override
	public void doMethod(String str) {
	}
}
