/*
 * Lets the user edit a friend's remark and sends it to the server. The confirm button builds an
 * XML request and sends it on a background thread. The reply arrives through doMethod, which posts
 * a numbered message to the handler. On success the handler writes the new name into Main's
 * contact store, reloads Main's friend list and closes; on failure it only shows the server's
 * text. Main.instance must already exist, because the success path reads its sortdao.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.xcy.carstudy.R;
import com.welvelix.client.entity.Response;
import com.welvelix.client.entity.SortModel;
import com.welvelix.client.util.ActivityCallBridge;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;
import com.welvelix.client.util.PullPersonService;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * 修改好友备注对话框（好友备注）
 */
public class ChangeFriendNick extends Activity implements ActivityCallBridge.OnMethodCallback {
	private static final String TAG = "EGIM_ChangeFriendNick";
	/**
	 * Holds the most recently created instance, assigned in onCreate.
	 */
	public static ChangeFriendNick instance = null;

	private EditText remarkEdit;
	private String friend_user;
	/**
	 * Trimmed text captured when the confirm button is clicked; the success case reads it later,
	 * so the stored name is the one that was sent.
	 */
	private String remark;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// what is 1 only when the response status was 1; every other status arrives as 0, and
			// obj carries the server's detail text in both cases.
			case 0: // 修改失败
				Toast.makeText(ChangeFriendNick.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 1: // 修改成功：更新联系人并刷新列表
				SortModel sort = Main.instance.sortdao.querySort(AppConstants.USERID, friend_user);
				// A friend missing from the local store is not added here; only the toast and
				// finish happen.
				if (sort != null) {
					sort.setName(remark);
					Main.instance.sortdao.setTable(AppConstants.USERID, sort, friend_user);
					Main.instance.refreshChangeData(sort);
				}
				Toast.makeText(ChangeFriendNick.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.change_friend_dialog);
		instance = this;
		friend_user = getIntent().getStringExtra("friend_user");
		remarkEdit = (EditText) findViewById(R.id.change_friend_edit);
		remarkEdit.setText(getIntent().getStringExtra("friend_name"));

		findViewById(R.id.change_friend_exitBtn0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				remark = remarkEdit.getText().toString().trim();
				// The friend id and the remark are HTML-escaped so that characters such as < or &
				// cannot break the request XML; for example, "A&B" is sent as "A&amp;B".
				sendMessages("<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request>"
						+ "<command>好友备注</command><user_friend>" + TextUtils.htmlEncode(friend_user)
						+ "</user_friend><firend_remark>" + TextUtils.htmlEncode(remark)
						+ "</firend_remark><get_xml>1</get_xml><subsys_id>egim</subsys_id></request></NorriNix>");
			}
		});
		findViewById(R.id.change_friend_exitBtn1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void sendMessages(final String str) {
		if (AppConstants.Debug)
			Log.i(TAG, str);
		// The network call runs off the UI thread; its reply comes back later through doMethod,
		// not as a return value.
		new Thread() {
			public void run() {
				AppConstants.sendWebMessage(str, AppConstants.USERID, AppConstants.PWD);
			}
		}.start();
	}

	@Override
	public void doMethod(String str) {
		try {
			List<Response> responses = PullPersonService.getDatas(new ByteArrayInputStream(str.getBytes()));
			for (Response response : responses) {
				// Each parsed response becomes one handler message. Any parse error is swallowed,
				// so a malformed reply leaves the dialog open with no message.
				handler.obtainMessage(response.getResstatus().shortValue() == 1 ? 1 : 0,
						response.getResdetails()).sendToTarget();
			}
		} catch (Exception e) {
		}
	}
}
