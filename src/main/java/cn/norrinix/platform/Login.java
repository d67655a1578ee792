/*
 * Runs the login screen. On creation it starts a background version check made as guest and sends
 * the service a "Close" message. login_main checks the fields, stores the trimmed credentials in
 * AppConstants, and sends the login XML both to the service messenger and through sendMessages,
 * which opens the socket on a new thread and arms a 20-second timeout. doMethod parses the reply;
 * for the 登录 command, status 1 saves the credentials and opens Main after 200 ms, and anything
 * else shows the server's message. Guest login and registration skip the server entirely.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.norrinix.platform.network.webservice;

import com.android.xcy.carstudy.R;
import com.zentetor.android.tools.SysCheck;
import com.welvelix.client.entity.EgPreference;
import com.welvelix.client.entity.Response;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.util.ActivityCallBridge;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;
import com.welvelix.client.util.PullPersonService;
import com.welvelix.client.util.UpdateAppLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public class Login extends Activity implements ActivityCallBridge.OnMethodCallback {
	private final static String TAG = "EGIM_Login";
	public static Login instance = null;
	private EditText mUser;
	private EditText mPassword;
	private boolean isFirstIn = false;
	private EgPreference preference;
	private Thread IMWsThread;
	private RelativeLayout loading;
	/**
	 * Posted from NetWorkHandler so the update dialog is built on the UI thread, using the version
	 * name and download address that thread wrote into AppConstants.
	 */
	public Runnable runnableUP = new Runnable() {
		@Override
		public void run() {
			UpdateAppLoader mUpdateAppLoader = new UpdateAppLoader(Login.this,
					AppConstants.server_VersionName, AppConstants.appDownLoadAddress);
			mUpdateAppLoader.showNoticeDialog();
		}
	};
	private Handler handler_timeout = new Handler();
	/**
	 * Scheduled for 20000 ms by sendMessages and removed when a reply is parsed or the send
	 * throws; if it fires, a connection error is shown through case 2.
	 */
	Runnable runnable_timeout = new Runnable() {
		@Override
		public void run() {
			if (AppConstants.Debug) {
				Log.i(TAG, "超时处理...");
			}
			Message msg = new Message();
			msg.what = 2;
			msg.obj = "无法连接服务器，请检查您的网络是否正常开启。";
			handler.sendMessage(msg);
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 登陆成功
				// The value is read and logged here; navigation does not depend on it.
				isFirstIn = preference.getIsFisrtIn();
				if (AppConstants.Debug) {
					Log.i(TAG, "isFirstIn=" + isFirstIn);
				}
				// 延迟0.2秒进入主界面
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						/* 跳转至主界面 */
						Intent intent = new Intent(Login.this, Main.class);
						Login.this.startActivity(intent);
						Login.this.finish();
					}
				}, 200);
				break;
			case 2:// 登陆出错
				// Hiding the loading overlay lets the user try again.
				loading.setVisibility(View.GONE);
				Toast.makeText(Login.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.login);
		instance = this;
		SysCheck schk = new SysCheck();
		schk.CheckPacke(this);
		preference = EgPreference.getInstance(this);
		mUser = (EditText) findViewById(R.id.login_user_edit);
		mPassword = (EditText) findViewById(R.id.login_passwd_edit);
		mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		loading = (RelativeLayout) findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
		// 定义并启动线程
		Runnable runnable = new NetWorkHandler();
		IMWsThread = new Thread(runnable);
		IMWsThread.start();
		// --通知服务退出交互线程
		try {
			// Tells the service to close its interaction thread (what 1, obj "Close"); a failure,
			// such as a missing SrvMessenger, is only printed.
			Message message_login = Message.obtain(null, 1);
			message_login.replyTo = AppConstants.mMessenger;
			message_login.obj = "Close";
			AppConstants.SrvMessenger.send(message_login);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved preference values come first; only when both fields are empty are the
		// "user_name" and "user_pwd" keys of the "CarStudy" preferences used.
		mUser.setText(preference.getLoginName());
		mPassword.setText(preference.getPassword());
		if (mUser.getText().toString().equals("")
				&& mPassword.getText().toString().equals("")) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					"CarStudy", Context.MODE_PRIVATE);
			String str_user_name = sharedPreferences.getString("user_name", "");
			String str_user_pwd = sharedPreferences.getString("user_pwd", "");
			mUser.setText(str_user_name);
			mPassword.setText(str_user_pwd);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the socket and exits every activity registered with ExitApplication, and
			// returning true consumes the key.
			AppConstants.closeSocketConnection();
			ExitApplication.getInstance().exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 登陆事件
	 * 
	 * @param v
	 */
	public void login_main(View v) {
		// Values are trimmed, so a field of only spaces counts as empty here.
		AppConstants.USERID = mUser.getText().toString().trim();
		AppConstants.PWD = mPassword.getText().toString().trim();
		if (AppConstants.USERID == null || AppConstants.USERID.equals("")
				|| AppConstants.PWD == null || AppConstants.PWD.equals("")) {
			// This separates whitespace from empty input: user "  " with password "abc" trims to
			// an empty USERID, but both raw fields are non-empty, so the "incorrect" dialog
			// appears instead of "cannot be empty".
			if (!"".equals(mUser.getText().toString()) && !"".equals(mPassword.getText().toString())) {
				new AlertDialog.Builder(this)
						.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
						.setTitle("登录失败")
						.setMessage("帐号或者密码不正确，\n请检查后重新输入！").create().show();
				return;
			}
			new AlertDialog.Builder(this)
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle("登录错误").setMessage("帐号或者密码不能为空，\n请输入后再登录！")
					.create().show();
			return;
		} else {
			loading.setVisibility(View.VISIBLE);
		}
		AppConstants.ReturnLoginActivity = 1;
		// htmlEncode escapes characters such as < and & so user input cannot break the request
		// XML.
		String str_data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request><command>登录</command><user_name>"
				+ TextUtils.htmlEncode(AppConstants.USERID)
				+ "</user_name><user_pwd>"
				+ TextUtils.htmlEncode(AppConstants.PWD)
				+ "</user_pwd><user_status>0</user_status><user_sta_str></user_sta_str><get_xml>1</get_xml><subsys_id>egim</subsys_id></request></NorriNix>";
		try {
			// The same login XML goes to the service as what 0, and then also through sendMessages
			// below.
			Message message_login = Message.obtain(null, 0);
			message_login.replyTo = AppConstants.mMessenger;
			message_login.obj = str_data;
			AppConstants.SrvMessenger.send(message_login);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		sendMessages(str_data);// 登陆发送消息
	}

	public void login_none(View v) {
		// Guest mode fixes both credentials to "guest", turns off password saving and opens Main
		// without contacting the server.
		AppConstants.USERID = "guest";
		AppConstants.PWD = "guest";
		preference.SetIsSavePwd(false);
		/* 跳转至主界面 */
		Intent it = new Intent(this, Main.class);
		startActivity(it);
		finish();
	}

	public void reg_new(View v) {
		Intent intent = new Intent();
		intent.setClass(Login.this, Register.class);
		Login.this.startActivity(intent);
		Login.this.finish();
	}

	/**
	 * Called from doMethod after a successful login, so the next onResume refills the fields.
	 */
	public void savePwd() {
		preference.SetLoginName(mUser.getText().toString().trim());// 保存帐号
		preference.SetPassword(mPassword.getText().toString().trim());// 保存密码
		preference.SetIsSavePwd(true);// 保存自动密码
	}

	@Override
	public void sendMessages(final String str_data) {
		// The timeout is armed before the thread starts, so even a send that hangs without
		// throwing ends in an error message.
		handler_timeout.postDelayed(runnable_timeout, 20000);
		IMWsThread = new Thread() {
			@Override
			public void run() {
				try {
					//--启动socket连接
					AppConstants.openSocketConnection();
					// The untrimmed field text is sent as credentials, while AppConstants holds
					// the trimmed values.
					AppConstants.sendWebMessage(str_data, mUser.getText()
							.toString(), mPassword.getText().toString());
				} catch (Exception e) {
					handler_timeout.removeCallbacks(runnable_timeout);
					Message msg = new Message();
					msg.what = 2;
					msg.obj = e.toString();
					handler.sendMessage(msg);
				}
			}
		};
		IMWsThread.start();
	}

	@Override
	public void doMethod(String backValue) {
		if (AppConstants.Debug) {
			Log.i(TAG, "login doMethod: " + backValue);
		}
		try {
			InputStream inStream = new ByteArrayInputStream(backValue.getBytes());
			List<Response> personList = PullPersonService.getDatas(inStream);
			
			for (Response response : personList) {
				// The timeout is cancelled for any parsed response, even one whose command is not
				// 登录.
				handler_timeout.removeCallbacks(runnable_timeout);
				// Only 登录 responses are acted on; responses for any other command are ignored.
				if (response.getCommand().equals("登录")) {
					if (response.getResstatus().shortValue() == 1) {// 成功
						savePwd();
						Message msg = new Message();
						msg.what = 1;
						msg.obj = response.getResdetails();
						handler.sendMessage(msg);
					} else {// 失败
						Message msg = new Message();
						msg.what = 2;
						msg.obj = response.getResdetails();
						handler.sendMessage(msg);
					}
				}
			}
			
		} catch (Exception e) {
			handler_timeout.removeCallbacks(runnable_timeout);
			Message msg = new Message();
			msg.what = 2;
			msg.obj = e.toString();
			handler.sendMessage(msg);
		}
	}

	/**
	 * Fetches version data synchronously as guest and pulls vername, vercode and app_download out
	 * of the raw reply. For example, a local code of 5 and a server "7" post runnableUP; a
	 * non-numeric vercode throws, the exception is printed and no dialog appears.
	 */
	private class NetWorkHandler implements Runnable {
		@Override
		public void run() {
			String str_data = "<NorriNix><request><command>版本信息</command><get_xml>1</get_xml><subsys_id>egim</subsys_id></request></NorriNix>";
			try {
				Integer vercode = Tool.getVersionCode(Login.this);
				String str_result = webservice.getWsData(
						"guest", "guest", str_data);
				Log.i(TAG, str_result);
				AppConstants.server_VersionName = Tool.splitStringByKeyword(str_result, "<vername>", "</vername>");
				AppConstants.server_VersionCode = Tool.splitStringByKeyword(str_result, "<vercode>", "</vercode>");
				Log.i(TAG, "server_VersionCode=" + AppConstants.server_VersionCode);
				AppConstants.appDownLoadAddress = Tool.splitStringByKeyword(str_result, "<app_download>", "</app_download>");
				if (vercode < Integer.parseInt(AppConstants.server_VersionCode)) {
					Log.i(TAG, "启动更新");
					// handler.post moves the dialog onto the UI thread, since this code runs on
					// the version thread.
					handler.post(runnableUP);
				} else {
					Log.i(TAG, "无需更新");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
