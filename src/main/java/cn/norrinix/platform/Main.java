package cn.norrinix.platform;

import android.app.Activity;
import android.os.Bundle;

import com.android.xcy.carstudy.R;
import com.welvelix.client.db.MsgInfoDao;
import com.welvelix.client.db.SortDao;
import com.welvelix.client.entity.Msg;
import com.welvelix.client.entity.SortModel;
import com.welvelix.client.util.ActivityCallBridge;
import com.welvelix.client.util.ExitApplication;

/**
 * 主界面
 */
public class Main extends Activity implements ActivityCallBridge.OnMethodCallback {
	public static Main instance = null;
	public MsgInfoDao msgdao;
	public SortDao sortdao;
	public boolean netState = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.main);
		instance = this;
		msgdao = new MsgInfoDao(this);
		sortdao = new SortDao(this);
	}

	public void showNetworkHeader() {
	}

	public void hideNetwrokHeader() {
	}

	public void showMsgNotify(String issys, Msg msg, String userid, String friendUser, String msgType) {
	}

	public void refreshMessageAdapter() {
	}

	public void refreshChangeData(SortModel sort) {
	}

	public void getSettings() {
	}

	@Override
	public void sendMessages(String str) {
	}

	@Override
	public void doMethod(String str) {
	}
}
