/*
 * Registration screen: it checks the typed username and password on the UI thread, builds an XML
 * "注册" request and sends it from a background thread as the guest account while a progress dialog
 * is shown. The server's reply string is parsed in doMethod. doMethod, like sendMessages on a send
 * error, only posts messages to handler. handler closes the dialog, shows the result text and, on
 * success, opens Login and finishes. The typed credentials are written to EgPreference only after
 * a successful reply.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.xcy.carstudy.R;
import com.welvelix.client.entity.EgPreference;
import com.welvelix.client.entity.Response;
import com.welvelix.client.util.ActivityCallBridge;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;
import com.welvelix.client.util.PullPersonService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

//注册
public class Register extends Activity implements View.OnClickListener,ActivityCallBridge.OnMethodCallback{

	/**
	 * Holds the most recently created Register activity; it is assigned in onCreate and never
	 * cleared in this class.
	 */
	public static Register instance = null;
	private final static String TAG = "Register";
	private EditText useridText,pwdText;
	private Button registerBt,backBt;
	//用户名，密码，昵称
	private String user,pwd,nick;
	/**
	 * Fetched in onCreate; doMethod writes the saved login name, password and save-password flag
	 * through it after a successful reply.
	 */
	private EgPreference preference;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.register);
		instance = this;
		preference = EgPreference.getInstance(Register.this);
		useridText = (EditText)findViewById(R.id.register_user_edit);
		pwdText = (EditText)findViewById(R.id.register_passwd_edit);
		//设置只有点符
		pwdText.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		registerBt = (Button)findViewById(R.id.register_login_btn);
		registerBt.setOnClickListener(this);
		backBt = (Button)findViewById(R.id.register_reback_btn);
		backBt.setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not just pop this screen: it opens Login explicitly and finishes, the same
		// path as the back button, and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {//点击了返回键，回到登录界面
			Intent intent = new Intent();
			intent.setClass(Register.this, Login.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_reback_btn:
			Intent intent = new Intent();
			intent.setClass(Register.this, Login.class);
			startActivity(intent);
			finish();
			break;
		case R.id.register_login_btn:
			//注册按钮
			user = useridText.getText().toString().trim();
			if(user.equals("")||user==null){
				Toast.makeText(Register.this, "用户名不能为空!", Toast.LENGTH_SHORT).show();
				return;
			}
			// Scans from the left and stops at the first of / # ^ & $ %, so the toast names that
			// character; for "a%b#" it complains about %. Characters such as : * ? are left to
			// isValidFileName.
			for (int i = 0; i < user.length(); i++) {
				if (user.charAt(i) == '/') {
					Toast.makeText(Register.this, "用户名中不能有特殊字符/",
							Toast.LENGTH_SHORT).show();
					return;
				} else if (user.charAt(i) == '#') {
					Toast.makeText(Register.this, "用户名中不能有特殊字符#",
							Toast.LENGTH_SHORT).show();
					return;
				} else if (user.charAt(i) == '^') {
					Toast.makeText(Register.this, "用户名中不能有特殊字符^",
							Toast.LENGTH_SHORT).show();
					return;
				} else if (user.charAt(i) == '&') {
					Toast.makeText(Register.this, "用户名中不能有特殊字符&",
							Toast.LENGTH_SHORT).show();
					return;
				} else if (user.charAt(i) == '$') {
					Toast.makeText(Register.this, "用户名中不能有特殊字符$",
							Toast.LENGTH_SHORT).show();
					return;
				} else if (user.charAt(i) == '%') {
					Toast.makeText(Register.this, "用户名中不能有特殊字符%",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// The pattern also rejects one-character names and names ending in a dot, so "a" and
			// "ab." fail here even though they passed the loop above.
			if (!isValidFileName(user)) {
				 Toast.makeText(Register.this,
				 "用户名中不能有特殊字符，如：:"+"*"+"?<>|"+"等", Toast.LENGTH_SHORT)
				 .show();
				return;
			}
			pwd = pwdText.getText().toString().trim();
			if(pwd.equals("")||pwd==null){
				Toast.makeText(Register.this, "密码不能为空!", Toast.LENGTH_SHORT).show();
				return;
			}
			// The nickname sent is always the username, since the screen has no separate nickname
			// field.
			nick = user;
			// 密码未经字符校验，需转义后再放入XML
			String command="<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request><command>注册</command>" +
					"<user_name>"+user+"</user_name>" +
					"<user_pwd>"+TextUtils.htmlEncode(pwd)+"</user_pwd>" +
					"<user_nick>"+nick+"</user_nick>" +
					"<get_xml>"+"1"+"</get_xml>" +
					"<subsys_id>"+"egim"+"</subsys_id></request></NorriNix>";
			// handler closes this dialog on every message it receives, including send errors, so
			// the dialog goes away only once some message is posted.
			AppConstants.showProgressDialog(Register.this, "请销候，正在注册...");
			//发送xmpp消息
			sendMessages(command);
			break;
		}
	}
	/**
	 * Created when the activity is constructed, so its messages run on the UI thread; the
	 * background thread and doMethod post here instead of touching views. what 1 shows the server
	 * text and leaves for Login; what 2 shows the text and keeps the form open for another try.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			AppConstants.closeProgressDialog();
			switch (msg.what) {
			case 1://注册成功，转到登录界面
				Toast.makeText(Register.this, msg.obj+"", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(Register.this, Login.class);
				startActivity(intent);
				Register.this.finish();
				break;
			case 2:
				Toast.makeText(Register.this, msg.obj+"", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
	//判断是否含有特殊字符 
	public  boolean isValidFileName(String fileName){   
	         // Names longer than 255 characters are rejected before the pattern is tried.
	         if(fileName == null || fileName.length() > 255)   
	            return false;   
	        else{
	         // First character: not whitespace and not \ / : * ? " < > |; middle characters: a
	         // plain space or any other allowed character; last character: also not '.'. Traces:
	         // "ab" true, "a b" true, "a\tb" false because a tab is whitespace other than \x20,
	         // "ab." false, "a" false because first and last need two characters.
	         return fileName.matches( 
	          "[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$");
	         } 
	}    
	@Override
	public void sendMessages(final String str) {
		// Network I/O runs off the UI thread, and the socket is opened before every send. Only an
		// exception posts a message here; a normal outcome reaches the user through doMethod.
		new Thread() {
			public void run() {
				try {
						AppConstants.openSocketConnection();
						AppConstants.sendWebMessage(str, "guest","guest");
				} catch (Exception e) {
					Message msg=new Message();
					msg.what=2;
					msg.obj=e.toString();
					handler.sendMessage(msg);
				}  
			}
			}.start();
    }
	@Override
	public void doMethod(String str) {
		if(AppConstants.Debug){
			Log.i(TAG,"Register doMethod: "+str);
		}
		 try{
			   // getBytes() uses the platform default charset; PullPersonService turns the XML
			   // into Response entries.
			   InputStream inStream = new ByteArrayInputStream(str.getBytes());
			   List<Response> responseList = PullPersonService.getDatas(inStream);
			   // Each entry posts its own message, so a reply with several entries shows several
			   // toasts; a status of 1 counts as success.
			   for(Response response:responseList){
		         	 if(response.getResstatus()==1){//返回成功，则表示注册成功
		         		// Reads the fields' current text rather than the user and pwd values that
		         		// were sent.
		         		preference.SetLoginName(useridText.getText().toString().trim());//保存用户名
		 				preference.SetPassword(pwdText.getText().toString().trim());//保存密码
		 				preference.SetIsSavePwd(true);//标记已保存密码
		         		 Message msg=new Message();
					     msg.what=1;
					     msg.obj=response.getResdetails();
					     handler.sendMessage(msg);
		         	 }else{//注册失败
		         		 Message msg=new Message();
					     msg.what=2;
					     msg.obj=response.getResdetails();
						 handler.sendMessage(msg);
		         	 }
	       	     }
		  }catch(Exception e){
			     // Parse errors are shown like a server failure (what 2), which also closes the
			     // progress dialog.
			     Message msg=new Message();
			     msg.what=2;
			     msg.obj=e.toString();
			     handler.sendMessage(msg);
		   }
	}
}
