/*
 * Password change screen. onClick checks the three fields in a fixed order and compares the old
 * password with the in-memory AppConstants.PWD. It then builds an XML "密码修改" request, which
 * sendMessages sends from a background thread using the current AppConstants.USERID and PWD. The
 * server's reply is parsed in doMethod and, like send errors, is posted to handler as what 1
 * (success) or 2 (failure) for the UI thread. Only on success does handler update AppConstants.PWD
 * and, when allowed, the saved password.
 */
package cn.norrinix.platform;

import android.app.Activity;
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

public class SecuritySetting extends Activity implements View.OnClickListener,ActivityCallBridge.OnMethodCallback{

	private static final String TAG = "SecuritySetting";
	public static SecuritySetting instance = null;
	private EditText oldpassword,newpassword,confirmpassword;
	private Button pswrdchange_back_btn,pswrdchange_confirm;
	private EgPreference preference;
	/**
	 * Trimmed inputs from the last confirm click. handler reads confirmstring later, when the
	 * reply arrives.
	 */
	private String oldstring,newstring,confirmstring;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.security_pswrd);
		instance = this;
		oldpassword = (EditText) findViewById(R.id.oldpswrdEdit);
		newpassword = (EditText) findViewById(R.id.newpswrdEdit);
		confirmpassword = (EditText) findViewById(R.id.confirmpswrdEdit);
		oldpassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		newpassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		confirmpassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pswrdchange_confirm = (Button) findViewById(R.id.pswrdchange_confirm);
		pswrdchange_confirm.setOnClickListener(this);
		pswrdchange_back_btn = (Button) this.findViewById(R.id.pswrdchange_back_btn);
		pswrdchange_back_btn.setOnClickListener(this);
		preference = EgPreference.getInstance(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only finishes this screen and returns to whatever was underneath; no other screen
		// is started.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击了返回键，关闭当前界面
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pswrdchange_back_btn:
			finish();
			break;
		case R.id.pswrdchange_confirm:
			// Trimming means "  abc " is treated as "abc", both for the check and for the request.
			oldstring = oldpassword.getText().toString().trim();
			newstring = newpassword.getText().toString().trim();
			confirmstring = confirmpassword.getText().toString().trim();
			if(oldstring==null
					||oldstring.equals("")){
				Toast.makeText(SecuritySetting.this, "请输入原密码", Toast.LENGTH_SHORT).show();
				return;
			}
			//检测输入是否匹配：
			if(oldstring==null||!oldstring.equals(AppConstants.PWD)){
				Toast.makeText(SecuritySetting.this, "原密码输入错误，请重新输入", Toast.LENGTH_SHORT).show();
				return;
			}
			if(newstring==null||newstring.equals("")){
				Toast.makeText(SecuritySetting.this, "请输入新密码", Toast.LENGTH_SHORT).show();
				return;
			}
			if(confirmstring==null||confirmstring.equals("")){
				Toast.makeText(SecuritySetting.this, "请输入确认密码", Toast.LENGTH_SHORT).show();
				return;
			}
			// Passing this check makes newstring and confirmstring equal, so sending confirmstring
			// sends the new password.
			if(!newstring.equals(confirmstring)){
				Toast.makeText(SecuritySetting.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
				return;
			}
			// 密码需转义后再放入XML
			String command="<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request><command>密码修改</command>" +
				"<old_pass>"+TextUtils.htmlEncode(oldstring)+"</old_pass>" +
				"<new_pass>"+TextUtils.htmlEncode(confirmstring)+"</new_pass>" +
				"<get_xml>"+"1"+"</get_xml>" +
				"<subsys_id>"+"egim"+"</subsys_id></request></NorriNix>";
			//发送命令
        	sendMessages(command);
			break;
		default:
			break;
		}
	}
	@Override
	public void sendMessages(final String str) {
		new Thread() {
			public void run() {
				try {
					// When Main.instance.netState is false nothing is sent; isConnect then picks
					// which message is shown: no network, or server link failure.
					if (Main.instance.netState) {
						// Authenticates with the current credentials, which still hold the old
						// password at this point.
						AppConstants.sendWebMessage(str, AppConstants.USERID ,AppConstants.PWD);
	                } else {
	                	Message msg=new Message();
	        			msg.what=2;
						boolean isNet = AppConstants.isConnect(SecuritySetting.this);
						if (isNet == false) {
							msg.obj="网络连接不可用!";
						}else
							msg.obj="服务器链接异常!";
	        			handler.sendMessage(msg);
	                }
				} catch (Exception e) {
					e.printStackTrace();
					Message msg=new Message();
					msg.what=2;
					msg.obj=e.toString();
					handler.sendMessage(msg);
				}
			}
		}.start();

	}
	/**
	 * No progress dialog is used here, so what 2 only shows a toast and the form stays filled for
	 * another try.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://修改成功
				Toast.makeText(SecuritySetting.this, msg.obj+"", Toast.LENGTH_SHORT).show();
				//同时本地密码进行保存更新
				if(preference.getIsSavePwd()&&AppConstants.USERID.equals(preference.getLoginName())){
					preference.SetPassword(confirmstring);
				}
				// Updated even when nothing is saved, so later requests and the old-password check
				// use the new value.
				AppConstants.PWD = confirmstring;
				break;
			case 2://此处处理失败情况
				Toast.makeText(SecuritySetting.this, msg.obj+"", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	@Override
	public void doMethod(String str) {
		if(AppConstants.Debug){
			Log.i(TAG,"Register doMethod: "+str);
		}
		 try{
			   InputStream inStream = new ByteArrayInputStream(str.getBytes());
			   List<Response> responseList = PullPersonService.getDatas(inStream);
			   // Each response entry posts one message; a status of 1 means the change succeeded.
			   for(Response response:responseList){
		         	 if(response.getResstatus()==1){//返回成功
		         		 Message msg=new Message();
					     msg.what=1;
					     msg.obj=response.getResdetails();
					     handler.sendMessage(msg);
		         	 }else{//修改失败
		         		 Message msg=new Message();
					     msg.what=2;
					     msg.obj=response.getResdetails();
						 handler.sendMessage(msg);
		         	 }
	       	     }
		  }catch(Exception e){
			     // Parse failures become a what 2 toast showing the exception text.
			     Message msg=new Message();
			     msg.what=2;
			     msg.obj=e.toString();
			     handler.sendMessage(msg);
		   }
	}
}
