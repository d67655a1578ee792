/*
 * An Android activity that edits one field of a user profile and sends the whole profile back to
 * the server. onCreate reads every profile field plus a field key ("which") from the launching
 * Intent, and setValue uses that key to title the page, choose the input control and preselect its
 * value. uploadEdit merges the edited value into the fields, builds an XML request and hands it to
 * sendMessages, which posts it on a worker thread. The reply reaches doMethod through the
 * ActivityCallBridge callback, and handler then either returns the changed key and value to the
 * caller or shows a toast.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.xcy.carstudy.R;
import com.welvelix.client.entity.Response;
import com.welvelix.client.util.ActivityCallBridge;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;
import com.welvelix.client.util.PullPersonService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public class InfoEdit extends Activity implements ActivityCallBridge.OnMethodCallback {
	/**
	 * Date shown in the birthday picker, with the month kept 1-based; onCreateDialog converts it
	 * to the picker's 0-based month.
	 */
	int mYear, mMonth, mDay;
	private EditText editText;
	private TextView titleEdit;
	private RadioGroup sexchoose;
	private RadioGroup limitset;
	private RadioGroup viewflagset;
	/**
	 * Key of the field being edited, set by setValue; it stays null for "nameEdit", so uploadEdit
	 * merges nothing and the key returned to the caller is null.
	 */
	private String pass = null;
	/**
	 * change is the new value returned to the caller; the user_ and flag fields are all resent in
	 * every request.
	 */
	private String change, user_nick, user_email, user_http, user_phone,
			user_memo, user_org, user_sex, user_birthday, add_flag, view_flag;
	private int type = 0;
	private Button uploadBtn;
	private static final String TAG = "InfoEdit";

	/**
	 * Points at the live activity; onDestroy clears it.
	 */
	public static InfoEdit instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		instance = this;
		Intent it = getIntent(); // 获取Intent
		user_nick = it.getStringExtra("user_nick");
		user_email = it.getStringExtra("user_email");
		user_http = it.getStringExtra("user_http");
		user_phone = it.getStringExtra("user_phone");
		user_memo = it.getStringExtra("user_memo");
		user_org = it.getStringExtra("user_org");
		user_birthday = it.getStringExtra("user_birthday");
		user_sex = it.getStringExtra("user_sex");
		add_flag = it.getStringExtra("add_flag");
		view_flag = it.getStringExtra("view_flag");
		// "which" must be present, since both the type choice and setValue call equals on it.
		String which = it.getStringExtra("which");
		// type 决定本页显示哪种输入控件：1 单选项，2 文本框，3 保密设置单选项
		if (which.equals("view_flag")) {
			type = 3;
		} else if (which.equals("sexEdit") || which.equals("add_flag")) {
			type = 1;
		} else {
			type = 2;
		}
		setContentView(R.layout.info_edit);
		titleEdit = (TextView) findViewById(R.id.titleEdit);
		editText = (EditText) findViewById(R.id.infoEdit);
		uploadBtn = (Button) findViewById(R.id.uploadBtn);
		sexchoose = (RadioGroup) findViewById(R.id.sexchoose);
		limitset = (RadioGroup) findViewById(R.id.litmitSet);
		viewflagset = (RadioGroup) findViewById(R.id.ViewFlagSet);
		// setValue runs before the radio listeners are attached, so the buttons it checks do not
		// fire them, and the defaults it writes into user_sex, add_flag and view_flag stay as set.
		setValue(which, it.getStringExtra("detail"));
		sexchoose.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				int radioButtonId = arg0.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) InfoEdit.this
						.findViewById(radioButtonId);
				// The sex value sent is the checked button's label text, not a code.
				user_sex = rb.getText().toString().trim();
			}
		});
		limitset.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				int radioButtonId = arg0.getCheckedRadioButtonId();
				// Add permission codes: allok is "0", identity is "1", refuseall is "9"; view_flag
				// below uses the same three codes.
				if(radioButtonId == R.id.allok){
					add_flag = "0";
				}else if(radioButtonId == R.id.identity){
					add_flag = "1";
				}else if(radioButtonId == R.id.refuseall){
					add_flag = "9";
				}
			}
		});
		viewflagset.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				int radioButtonId = arg0.getCheckedRadioButtonId();
				if(radioButtonId == R.id.allview){
					view_flag = "0";
				}else if(radioButtonId == R.id.friendview){
					view_flag = "1";
				}else if(radioButtonId == R.id.noview){
					view_flag = "9";
				}
			}
		});

	}

	public void setValue(String which, String s) {
		boolean timeset = false;
		if (which.equals("nickEdit")) {
			titleEdit.setText("昵称");
			pass = "nickEdit";
		} else if (which.equals("emailEdit")) {
			titleEdit.setText("邮箱");
			pass = "emailEdit";
		} else if (which.equals("httpEdit")) {
			titleEdit.setText("个人网站");
			pass = "httpEdit";
		} else if (which.equals("phoneEdit")) {
			titleEdit.setText("手机");
			pass = "phoneEdit";
			// Phone input uses the phone keypad and is capped at 11 characters.
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					11) });
		} else if (which.equals("memoEdit")) {
			titleEdit.setText("个性签名");
			pass = "memoEdit";
		} else if (which.equals("orgEdit")) {
			titleEdit.setText("工作单位");
			pass = "orgEdit";
		} else if (which.equals("sexEdit")) {
			titleEdit.setText("性别");
			pass = "sexEdit";
			RadioButton rb;
			// Only "女" selects female; anything else checks male, and an empty value also sets
			// user_sex to "男", because checking the button here does not reach the listener.
			if (s.equals("女")) {
				rb = (RadioButton) findViewById(R.id.radioFemale);
				rb.setChecked(true);
			} else {
				if(s.equals("")){
					user_sex = "男";
				}
				rb = (RadioButton) findViewById(R.id.radioMale);
				rb.setChecked(true);
			}
		}else if (which.equals("nameEdit")) {
			titleEdit.setText("用户名");
			// The user name is shown read-only: no upload button, no focus, and pass stays null.
			uploadBtn.setVisibility(View.GONE);
			editText.setFocusable(false);
			editText.setFocusableInTouchMode(false);
		} 
		else if (which.equals("birthdayEdit")) {
			titleEdit.setText("生日");
			pass = "birthdayEdit";
			timeset = true;
		} else if (which.equals("add_flag")) {
			titleEdit.setText("权限设置");
			pass = "add_flag";
			RadioButton rb;
			// A missing or empty add permission defaults to "1", which checks the identity button.
			if(add_flag == null || add_flag.equals("")){
				add_flag = "1";
			}
			if(add_flag.equals("1")){
				rb = (RadioButton) findViewById(R.id.identity);
				rb.setChecked(true);
			}else if(add_flag.equals("9")){
				rb = (RadioButton) findViewById(R.id.refuseall);
				rb.setChecked(true);
			}
		}else if (which.equals("view_flag")) {
			titleEdit.setText("资料保密设置");
			pass = "view_flag";
			RadioButton rb;
			if(view_flag == null || view_flag.equals("")){
				view_flag = "0";
			}
			if(view_flag.equals("1")){
				rb = (RadioButton) findViewById(R.id.friendview);
				rb.setChecked(true);
			}else if(view_flag.equals("9")){
				rb = (RadioButton) findViewById(R.id.noview);
				rb.setChecked(true);
			}else{
				rb = (RadioButton) findViewById(R.id.allview);
				rb.setChecked(true);
			}
		}
		// The text box gets the incoming detail for every field, even when it is hidden below.
		editText.setText(s);
		// Type 1 shows only the sex group or the add permission group, type 2 only the text box,
		// and type 3 only the view permission group.
		if (type == 1) {
			editText.setVisibility(View.GONE);
			if (which.equals("sexEdit")) {
				limitset.setVisibility(View.GONE);
				viewflagset.setVisibility(View.GONE);
			}else{
				sexchoose.setVisibility(View.GONE);
				viewflagset.setVisibility(View.GONE);
			}
		} else if (type == 2) {
			sexchoose.setVisibility(View.GONE);
			limitset.setVisibility(View.GONE);
			viewflagset.setVisibility(View.GONE);
		}else if(type == 3){
			editText.setVisibility(View.GONE);
			sexchoose.setVisibility(View.GONE);
			limitset.setVisibility(View.GONE);
		}
		// Birthday text must be yyyy-MM-dd: "1992-07-05" gives mYear 1992, mMonth 7 and mDay 5
		// from the fixed slices 0–4, 5–7 and 8–10.
		if (timeset) {
			if(s == null || s.equals("")){
				s = "1980-01-01";
			}
			String tmpy, tmpm, tmpd;
			tmpy = s.substring(0, 4);
			tmpm = s.substring(5, 7);
			tmpd = s.substring(8, 10);
			mYear = Integer.parseInt(tmpy);
			mMonth = Integer.parseInt(tmpm);
			mDay = Integer.parseInt(tmpd);
			makeDateEdit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if no newer InfoEdit has replaced it.
		if (instance == this)
			instance = null;
	}

	public void makeDateEdit() {
		// TYPE_NULL keeps the soft keyboard from opening. Taps, typed characters and delete all
		// open the date picker instead.
		editText.setInputType(InputType.TYPE_NULL);
		editText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
			}
		});
		// Each insertion opens the picker. A one-character insert, such as a typed key, is
		// dropped, while longer text passes, so the full date written by onDateSet stays in the
		// box.
		editText.setFilters(new InputFilter[] { new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				showDialog(0);
				return source.length() == 1 ? "" : source;
			}
		} });
		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				// Delete is consumed and opens the picker instead of removing characters.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					showDialog(0);
					flag = true;
				}
				return flag;
			}
		});
	}

	/**
	 * Only id 0 builds a dialog. Activity-managed dialogs are created once per id and reused, so
	 * the starting date is read from mYear, mMonth and mDay the first time only; for example,
	 * mMonth 7 opens on the picker's month 6.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return new DatePickerDialog(this, datesetListener, mYear,
					mMonth - 1, mDay);
		}
		return null;
	}

	// 监听器
	private DatePickerDialog.OnDateSetListener datesetListener = new DatePickerDialog.OnDateSetListener() {
		// monthOfYear is 0-based and both parts are zero-padded: year 2001, month 2, day 9 gives
		// "2001-03-09".
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String mm, dd;
			mYear = year;
			mMonth = monthOfYear + 1;
			if (mMonth <= 9) {
				mm = "0" + mMonth;
			} else {
				mm = String.valueOf(mMonth);
			}
			mDay = dayOfMonth;
			if (mDay <= 9) {
				dd = "0" + mDay;
			} else {
				dd = String.valueOf(mDay);
			}
			editText.setText(String.valueOf(mYear) + "-" + mm + "-" + dd);
		}
	};

	/**
	 * Closes the page without setting a result.
	 */
	public void backBtna(View v) {
		this.finish();
	}

	// 转义XML元素内容中的特殊字符
	private static String escapeXml(String value) {
		// & is replaced first so the entities added for < and > are not escaped again: "a<b&c"
		// becomes "a&lt;b&amp;c". A null value becomes the text "null".
		return String.valueOf(value).replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	public void uploadEdit(View v) {
		// Only text fields are checked for empty input; radio fields always have a value from
		// setValue or a listener.
		if (type == 2) {
			change = editText.getText().toString().trim();
			String title = titleEdit.getText().toString().trim();
			if (change.equals("") || change == null) {
				Toast.makeText(this, "请输入您的" + title + "!", Toast.LENGTH_SHORT)
						.show();
				return;
			}
		}
		if (pass != null) {
			if(AppConstants.Debug){
				Log.i(TAG, pass);
			}
			if (pass.equals("nickEdit"))
				user_nick = change;
			if (pass.equals("emailEdit"))
				user_email = change;
			if (pass.equals("httpEdit"))
				user_http = change;
			if (pass.equals("phoneEdit"))
				user_phone = change;
			if (pass.equals("memoEdit"))
				user_memo = change;
			if (pass.equals("orgEdit"))
				user_org = change;
			// For radio fields change takes the value already stored by a listener or by
			// setValue's default.
			if (pass.equals("sexEdit"))
				change = this.user_sex;
			if (pass.equals("birthdayEdit"))
				user_birthday = change;
			if (pass.equals("add_flag"))
				change = this.add_flag;
			if (pass.equals("view_flag"))
				change = this.view_flag;
		}
		// CDATA 段内的 "]]>" 需拆开，否则会提前结束 CDATA
		String memo = String.valueOf(user_memo).replace("]]>", "]]]]><![CDATA[>");
		// The request carries every profile field, not just the edited one, so untouched fields
		// are resent as they arrived; the memo goes inside CDATA and the other fields are escaped.
		String message1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<EGood><request><command>资料修改</command>" + "<user_nick>"
				+ escapeXml(user_nick) + "</user_nick>" + "<user_phone>" + escapeXml(user_phone)
				+ "</user_phone>" + "<user_email>" + escapeXml(user_email)
				+ "</user_email>" + "<user_http>" + escapeXml(user_http) + "</user_http>"
				+ "<user_sex>" + escapeXml(user_sex) + "</user_sex>" + "<user_org>"
				+ escapeXml(user_org) + "</user_org>" + "<user_memo><![CDATA[" + memo
				+ "]]></user_memo>" + "<user_birthday>" + escapeXml(user_birthday)
				+ "</user_birthday>" + "<add_flag>" + escapeXml(add_flag) + "</add_flag>" +
				"<view_flag>" + escapeXml(view_flag) + "</view_flag>" +
				"<get_xml>1</get_xml>"
				+ "<subsys_id>egim</subsys_id>"
				+ "</request></EGood>";
		sendMessages(message1);
	}

	public void sendMessages(final String str) {
		if(AppConstants.Debug){
			Log.i(TAG, str);
		}
		// The request runs off the UI thread. A reply is handled through doMethod; a failed send is
		// shown here.
		new Thread() {
			public void run() {
				try {
					AppConstants.sendWebMessage(str, AppConstants.USERID,
							AppConstants.PWD);
				} catch (Exception e) {
					e.printStackTrace();
					// A send failure becomes a what-2 message, so the exception text is shown as a
					// toast on the UI thread.
					Message msg = new Message();
					msg.what = 2;
					msg.obj = e.toString();
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Parses the reply as XML and posts one message per Response: status 1 posts what 1 (success),
	 * and any other status posts what 2 with the server's details. A parse failure posts what 2
	 * with the exception text.
	 */
	public void doMethod(String str) {
		if(AppConstants.Debug){
			Log.i(TAG, "InfoXiaohei doMethod: " + str);
		}
		InputStream inStream;
		try {
			inStream = new ByteArrayInputStream(str.getBytes());
			List<Response> resunit = PullPersonService.getDatas(inStream);
			for (Response res : resunit) {
				if (res.getResstatus().shortValue() == 1) {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = res.getResdetails();
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 2;
			msg.obj = e.toString();
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created with the no-argument constructor while the activity is built, so it handles messages
	 * on the main thread; this lets doMethod and the worker thread post to it from elsewhere.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// 修改成功，把修改项和新值返回给调用页面
				Intent it = new Intent(InfoEdit.this, InfoXiaohei.class);
				// Returns the new value under "change" and the edited field's key under "user", so
				// the caller knows which field to update.
				it.putExtra("change", change);
				it.putExtra("user", pass);
				setResult(RESULT_OK, it);
				finish();
				break;
			}
			case 2: {
				Toast.makeText(InfoEdit.this, msg.obj + "", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			}
		}
	};

}
