/*
 * Shows a contact's profile from intent extras, merges it into the local sort table through
 * Main.instance.sortdao, and lets the user edit fields or send an add-friend request, depending on
 * the static type. onCreate reads the extras and builds tmpsort; findViews hides controls for the
 * current type; setValues fills the text and starts the head download. Field edits go through
 * InfoEdit with request code 0, and head changes go through InfoXiaoheiHead with request code 1.
 * onActivityResult applies both kinds of result and stores the record again. The add-friend
 * request is sent on a worker thread, and reply handling is posted to the handler so that toasts
 * and finish run on the main thread.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.xcy.carstudy.R;
import com.welvelix.client.entity.Response;
import com.welvelix.client.entity.SortModel;
import com.welvelix.client.tools.ImageDownloader;
import com.welvelix.client.tools.OnImageDownload;
import com.welvelix.client.tools.Util;
import com.welvelix.client.util.ActivityCallBridge;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;
import com.welvelix.client.util.PullPersonService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public class InfoXiaohei extends Activity implements ActivityCallBridge.OnMethodCallback {

	/**
	 * Assigned in onCreate so that other code can reach the live screen.
	 */
	public static InfoXiaohei instance = null;

	/**
	 * Record merged in onCreate and written by handler case 1. The local variable of the same name
	 * in onActivityResult does not update this field, so after a successful add-friend reply the
	 * handler writes the values merged in onCreate.
	 */
	private SortModel tmpsort;
	private static final String TAG = "InfoXiaohei";
	/**
	 * Static, so the last opened screen's value is shared by every instance. "1" shows the
	 * add-friend button and skips local writes; "3" enables field editing. onCreate overwrites it
	 * from the "type" extra, which must be present because later type.equals calls would throw on
	 * null.
	 */
	public static String type = "2";

	String user_name;
	String user_nick;
	String user_email;
	String user_http;
	String user_phone;
	String user_memo;
	String add_flag;
	String user_org;
	String user_face;
	String user_sex;
	String user_birthday;
	String user_status;
	String view_flag;
	TextView addflagBtn;
	TextView viewflagBtn;
	TextView nickEdit;
	TextView nameEdit;
	TextView emailEdit;
	TextView httpEdit;
	TextView phoneEdit;
	TextView orgEdit;
	TextView birthdayEdit;
	TextView sexEdit;
	TextView memoEdit;
	ImageView info_head;
	Button info_button;

	Bitmap headbmp;

	private ImageDownloader mDownloader = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.info_xiaohei);

		instance = this;

		Intent it = getIntent();

		type = it.getStringExtra("type");
		if (AppConstants.Debug)
			Log.i(TAG, "InfoXiaohei type=" + type);

		user_name = it.getStringExtra("user_name");
		user_nick = it.getStringExtra("user_nick");
		user_email = it.getStringExtra("user_email");
		user_http = it.getStringExtra("user_http");
		user_phone = it.getStringExtra("user_phone");
		user_memo = it.getStringExtra("user_memo");
		add_flag = it.getStringExtra("add_flag");
		user_org = it.getStringExtra("user_org");
		user_face = it.getStringExtra("user_face");
		view_flag = it.getStringExtra("view_flag");

		// Main.instance must already exist. If the stored head URL differs from the incoming one,
		// the cached file named after the old URL is deleted so the old picture is not reused.
		tmpsort = Main.instance.sortdao.querySort(AppConstants.USERID,
				user_name);
		if (tmpsort != null && tmpsort.getUser_head() != null
				&& !tmpsort.getUser_head().equals(user_face)) {
			ImageDownloader.deleteFile(AppConstants.appdir + "/head", Util
					.getInstance().getImageName(tmpsort.getUser_head()));
		}
		if (tmpsort == null)
			tmpsort = new SortModel();
		tmpsort.setUser(user_name);
		// The existing name is kept. When it is null, for example on a freshly created record, the
		// name falls back to the nickname.
		tmpsort.setName(tmpsort.getName());
		if (tmpsort.getName() == null)
			tmpsort.setName(user_nick);
		tmpsort.setNick(user_nick);
		tmpsort.setEmail(user_email);
		tmpsort.setPhone(user_phone);
		tmpsort.setMemo(user_memo);
		tmpsort.setUser_head(user_face);
		tmpsort.setOrg(user_org);
		// In add-friend mode ("1") nothing is stored here. The record is written only after a
		// successful server reply, in handler case 1.
		if (!type.equals("1"))
			Main.instance.sortdao.setTable(AppConstants.USERID, tmpsort,
					user_name);

		// Sex, status and birthday are read after the store and are not put in SortModel. They are
		// only displayed and passed on to InfoEdit.
		user_sex = it.getStringExtra("user_sex");
		user_status = it.getStringExtra("user_status");
		user_birthday = it.getStringExtra("user_birthday");

		// Views must be looked up first, because setValues and setListener use the fields that
		// findViews sets.
		findViews();
		setValues();
		setListener();
	}

	public void setListener() {
		info_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only user_name and user_nick come from the contact, and both are escaped. The
				// other elements are fixed values.
				String message =
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<EGood><request>" +
					"<command>添加好友</command>" +
					"<user_friend>"+escapeXml(user_name)+"</user_friend>" +
					"<cls_name>我的好友</cls_name>" +
					"<firend_remark>"+escapeXml(user_nick)+"</firend_remark>" +
					"<add_str></add_str>" +
					"<get_xml>1</get_xml>" +
					"<subsys_id>egim</subsys_id>" +
					"</request></EGood>";
				sendMessages(message);
				
			}

		});
	}

	// Escapes XML special characters so user values cannot alter the request structure
	private static String escapeXml(String value) {
		// With null input, concatenation in the request prints "null". As an example, "a<b&c"
		// becomes "a&lt;b&amp;c".
		if (value == null)
			return null;
		// The ampersand is replaced first. Done later, it would turn the entities made by the
		// other replacements into forms like "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	public void btn_back(View v) {
		finish();
	}

	/**
	 * Request code 1 routes the result to the head branch of onActivityResult.
	 */
	public void head_xiaohei(View v) {
		Intent intent = new Intent();
		intent.setClass(InfoXiaohei.this, InfoXiaoheiHead.class);
		intent.putExtra("user_face", user_face);
		startActivityForResult(intent, 1);
	}

	private void findViews() {
		nameEdit = (TextView) findViewById(R.id.info_id);
		nickEdit = (TextView) findViewById(R.id.info_nick);
		sexEdit = (TextView) findViewById(R.id.info_sex);
		emailEdit = (TextView) findViewById(R.id.info_email);
		httpEdit = (TextView) findViewById(R.id.info_http);
		phoneEdit = (TextView) findViewById(R.id.info_phone);
		memoEdit = (TextView) findViewById(R.id.info_memo);
		orgEdit = (TextView) findViewById(R.id.info_org);
		birthdayEdit = (TextView) findViewById(R.id.info_birthday);

		info_head = (ImageView) findViewById(R.id.info_head);
		info_button = (Button) findViewById(R.id.info_button);

		addflagBtn = (TextView) findViewById(R.id.add_flag);
		viewflagBtn = (TextView) findViewById(R.id.view_flag);
		
		// The add-friend button is visible only in type "1".
		if(!type.equals("1"))
		{
			info_button.setVisibility(View.GONE);
		}
		
		if(!type.equals("3"))
		{
			// The loop bound of 9 depends on this array holding exactly ten ids, so the two must
			// change together.
			Integer[] Id ={R.id.ms1, R.id.ms2, R.id.ms3, R.id.ms4,R.id.ms5,R.id.ms7,R.id.ms8,R.id.ms9,R.id.ms10,R.id.ms11};
			
			for(int i=0;i<=9;i++)
			{
				ImageView tempimg = (ImageView)findViewById(Id[i]);
				tempimg.setVisibility(View.GONE);
			}
			
			addflagBtn.setVisibility(View.GONE);
			viewflagBtn.setVisibility(View.GONE);
		}
	}

	private void setValues() {
		nickEdit.setText(user_nick);
		nameEdit.setText(user_name);
		emailEdit.setText(user_email);
		httpEdit.setText(user_http);
		phoneEdit.setText(user_phone);
		memoEdit.setText(user_memo);
		orgEdit.setText(user_org);
		sexEdit.setText(user_sex);
		birthdayEdit.setText(user_birthday);

		// A null or empty URL skips the download and leaves the layout's image. The view is tagged
		// with the URL before the download starts.
		if (user_face != null && !user_face.equals(""))
			{
				info_head.setTag(user_face);
	
				if (mDownloader == null)
					mDownloader = new ImageDownloader();
				if (mDownloader != null) {
					mDownloader.imageDownload(user_face, info_head, AppConstants.appdir + "/head",
							this, false, new OnImageDownload() {
								@Override
								public void onDownloadSucc(Bitmap bitmap,
										String c_url, ImageView mimageView) {
									if (mimageView != null)
									{
										// headbmp is assigned only here, not after a head change.
										headbmp = bitmap;
										mimageView.setImageBitmap(bitmap);
									}
								}
							});
				}
			}
	}

	/**
	 * Clicks are ignored unless type is "3". Every field is passed along, plus "which", naming the
	 * field, and "detail", its current value. An unmatched view id sends neither of the last two.
	 */
	public void clikBtn(View v) {
      if(type.equals("3"))
      {
		Intent intent = new Intent(InfoXiaohei.this, InfoEdit.class);
		intent.putExtra("user_nick", user_nick);
		intent.putExtra("user_email", user_email);
		intent.putExtra("user_http", user_http);
		intent.putExtra("user_phone", user_phone);
		intent.putExtra("user_memo", user_memo);
		intent.putExtra("user_org", user_org);
		intent.putExtra("user_sex", user_sex);
		intent.putExtra("user_birthday", user_birthday);
		intent.putExtra("add_flag", add_flag);
		intent.putExtra("view_flag", view_flag);

		switch (v.getId()) {
		case R.id.user_nick:
			intent.putExtra("which", "nickEdit");
			intent.putExtra("detail", user_nick);
			break;
		case R.id.user_id:
			intent.putExtra("which", "nameEdit");
			// Unlike the other cases, the account id is taken from the view's text and trimmed,
			// not from the field.
			intent.putExtra("detail", nameEdit.getText().toString().trim());
			break;
		case R.id.user_sex:
			intent.putExtra("which", "sexEdit");
			intent.putExtra("detail", user_sex);
			break;
		case R.id.user_birthday:
			intent.putExtra("which", "birthdayEdit");
			intent.putExtra("detail",  user_birthday);
			break;
		case R.id.user_phone:
			intent.putExtra("which", "phoneEdit");
			intent.putExtra("detail", user_phone);
			break;
		case R.id.user_email:
			intent.putExtra("which", "emailEdit");
			intent.putExtra("detail", user_email);
			break;
		case R.id.user_http:
			intent.putExtra("which", "httpEdit");
			intent.putExtra("detail", user_http);
			break;
		case R.id.user_org:
			intent.putExtra("which", "orgEdit");
			intent.putExtra("detail", user_org);
			break;
		case R.id.user_memo:
			intent.putExtra("which", "memoEdit");
			intent.putExtra("detail", user_memo);
			break;
		case R.id.view_flag:
			intent.putExtra("which", "view_flag");
			intent.putExtra("detail", view_flag);
			break;
		case R.id.add_flag:
			intent.putExtra("which", "add_flag");
			intent.putExtra("detail", add_flag);
			break;
		}
		// Request code 0 routes the result to the field-update branch of onActivityResult.
		startActivityForResult(intent, 0);
      }

	}

	@Override
	public void sendMessages(final String message) {
		if (AppConstants.Debug)
			Log.i(TAG, message);
		// The send runs off the main thread. Errors are printed and shown, and the server's reply
		// reaches this screen through doMethod.
		new Thread() {
			@Override
			public void run() {
				try {
					AppConstants.sendWebMessage(message, AppConstants.USERID,
							AppConstants.PWD);
				} catch (Exception e) {
					e.printStackTrace();
					// what = 0 makes the handler show the exception text as a toast.
					Message msg = new Message();
					msg.what = 0;
					msg.obj = e.toString();
					handler.sendMessage(msg);
				}
			}
		}.start();

	}

	@Override
	public void doMethod(String data) {

		if (AppConstants.Debug)
			Log.i(TAG, "InfoXiaohei doMethod: " + data);
		
		try {

			// getBytes uses the platform default charset. Null data throws here, and the catch
			// block shows that error as a toast.
			InputStream inStream = new ByteArrayInputStream(data.getBytes());
			List<Response> responses = PullPersonService.getDatas(inStream);
			
			// One message is posted per response, so a reply with several entries shows several
			// toasts. Unparseable data is caught and its error is shown.
			for (Response response : responses) {
				// A status of 1 counts as success. Any other value posts the details as an error
				// toast, and a null status throws into the catch block.
				if (response.getResstatus().shortValue() == 1) {
					
					// 刷新
					Message msg = new Message();
					msg.what = 1;
					msg.obj = response.getResdetails();
					
					handler.sendMessage(msg);
					
					
				} else {
					
					Message msg = new Message();
					msg.what = 0;
					msg.obj = response.getResdetails();
					
					handler.sendMessage(msg);

				}
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = e.toString();
			handler.sendMessage(msg);
		}
		
	}

	/**
	 * Created in a field initializer during construction on the main thread, so messages posted
	 * from the worker thread or from doMethod are handled on the UI thread, where Toast and finish
	 * may be called.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0:
				Toast.makeText(InfoXiaohei.this, ""+msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Stores the record and refreshes Main before the toast and finish. With several
				// successful responses, each one repeats the store and the toast.
				Main.instance.sortdao.setTable(AppConstants.USERID, tmpsort,
						user_name);
				Main.instance.refreshChangeData(tmpsort);
			
				Toast.makeText(InfoXiaohei.this, ""+msg.obj, Toast.LENGTH_SHORT).show();
				
				InfoXiaohei.this.finish();
				break;

			}
		};

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 
		
		// For RESULT_OK the returned intent is expected to carry extras and a non-null "user" key,
		// because both are dereferenced without checks.
		if (RESULT_OK == resultCode && requestCode == 0) {
			String value;
			String which;
			value = data.getExtras().getString("change");
			which = data.getExtras().getString("user");
			
			// The checks are independent, but the keys are distinct, so at most one branch runs
			// per result.
			if(which.equals("nickEdit"))
				{nickEdit.setText(value);
			
				user_nick = value;
				}
			if(which.equals("emailEdit")) 
				{
				emailEdit.setText(value);
				user_email = value;
				}
			if(which.equals("httpEdit"))
				{
				httpEdit.setText(value);
				user_http = value;
				}
			if(which.equals("phoneEdit"))
				{
				phoneEdit.setText(value);
				user_phone = value;
				}
			if(which.equals("memoEdit"))
				{
				memoEdit.setText(value);
				user_memo = value;
				}
			if(which.equals("orgEdit"))
				{
				orgEdit.setText(value);
				user_org = value;
				}
			if(which.equals("sexEdit"))
				{
				sexEdit.setText(value);
				user_sex = value;
				}
			if(which.equals("birthdayEdit"))
				{
				birthdayEdit.setText(value);
				user_birthday = value;
				}
			// The two flags have no text view here. Only the field changes, and it is forwarded
			// the next time InfoEdit opens.
			if(which.equals("add_flag"))
				add_flag = value;
			if(which.equals("view_flag"))
				view_flag = value;
		}else if (RESULT_OK == resultCode && requestCode == 1) {
			// A null or empty URL is ignored. Otherwise the cached file for the old URL is deleted
			// before the URL is replaced and the new image is downloaded.
			String faceurl = data.getExtras().getString("change");
			if(faceurl != null && !faceurl.equals(""))
			{
				ImageDownloader.deleteFile(AppConstants.appdir + "/head", Util
						.getInstance().getImageName(user_face));
				user_face =faceurl;
				info_head.setTag(user_face);
				if (mDownloader == null)
					mDownloader = new ImageDownloader();
				if (mDownloader != null) {
					mDownloader.imageDownload(user_face, info_head, AppConstants.appdir + "/head",
							this, true, new OnImageDownload() {
								@Override
								public void onDownloadSucc(Bitmap bitmap,
										String c_url, ImageView mimageView) {
									if (mimageView != null)
										mimageView.setImageBitmap(bitmap);
								}
							});
				}
			}
		}
		
		// Runs for every result, including cancelled ones, and repeats the onCreate merge with the
		// current values into a local record. Unlike onCreate, it has no nickname fallback for a
		// null name, and it stores the record unless type is "1".
		SortModel tmpsort = Main.instance.sortdao.querySort(AppConstants.USERID,
				user_name);
		if (tmpsort != null && tmpsort.getUser_head() != null
				&& !tmpsort.getUser_head().equals(user_face)) {
			ImageDownloader.deleteFile(AppConstants.appdir + "/head", Util
					.getInstance().getImageName(tmpsort.getUser_head()));
		}
		if (tmpsort == null)
			tmpsort = new SortModel();
		tmpsort.setUser(user_name);
		tmpsort.setName(tmpsort.getName());
		tmpsort.setNick(user_nick);
		tmpsort.setEmail(user_email);
		tmpsort.setPhone(user_phone);
		tmpsort.setMemo(user_memo);
		tmpsort.setOrg(user_org);
		tmpsort.setUser_head(user_face);
		if (!type.equals("1"))
			Main.instance.sortdao.setTable(AppConstants.USERID, tmpsort,
					user_name);
	}

}
