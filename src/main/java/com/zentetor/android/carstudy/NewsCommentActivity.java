/*
 * Lets the user write a comment on a page and posts it to a web service as an XML request.
 * onCreate reads the page id and an optional reply user from the launching intent. btn_send checks
 * the text length, builds the request, shows a progress dialog and calls the service on a
 * background thread. The thread reports back only through handler, which closes the dialog on the
 * main thread and shows the result. A message with what=1 (success text or the server's own
 * details) closes the screen, while what=0 (an exception) leaves it open so the user can try
 * again.
 */
package com.zentetor.android.carstudy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.norrinix.platform.network.webservice;

import com.android.xcy.carstudy.R;
import com.welvelix.client.util.AppConstants;

import org.json.JSONObject;

public class NewsCommentActivity extends Activity {

	private String TAG = "news_comment";
	private EditText txt_content;
	/**
	 * Page id from the intent extra "pageid", placed unchanged inside the request's pageid
	 * element.
	 */
	private String str_pageid;
	private String str_reply_user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_comment_send);
		txt_content = (EditText) findViewById(R.id.fb_content);
		
		str_pageid = getIntent().getStringExtra("pageid");
		str_reply_user = getIntent().getStringExtra("reply_user");
		// Defaults to an empty string so the request gets an empty reply_user element;
		// concatenating a null String would write the text "null".
		if (str_reply_user==null) {
			str_reply_user = "";
		}
	}

	/**
	 * Closes the screen without sending anything.
	 */
	public void btn_back(View view) {
		finish();
	}

	public void btn_send(View view) {
		// Fewer than five characters, e.g. "abcd" (length 4), only shows a toast and sends
		// nothing; "abcde" is accepted.
		if (txt_content.getText().toString().length()<5) {
			Toast.makeText(this, "评论内容太少了。", Toast.LENGTH_LONG).show();
		}else{
			// 提交评论（内容中的]]>拆开，避免截断CDATA）
			final String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<NorriNix>"
					+ "<request>" + "<command>news_comment_write</command>"
					+ "<comment_content><![CDATA[" + txt_content.getText().toString().replace("]]>", "]]]]><![CDATA[>") + "]]></comment_content>"
					+ "<user_name>" + AppConstants.USERID + "</user_name>"
					+ "<reply_user>" + str_reply_user + "</reply_user>"
					+ "<pageid>" + str_pageid
					+ "</pageid>"
					+ "<subsys_id>egim</subsys_id>"
					+ "</request>" 
					+ "</NorriNix>";
			
			// The dialog is closed only in handler, and every path of the thread below ends in a
			// sendMessage, so it is always dismissed.
			AppConstants.showProgressDialog(this, "正在提交...");
			
			// The network call runs off the main thread; the result reaches the UI only through
			// handler.
			new Thread() {
				@Override
				public void run() {
					try {
						webservice ws = new webservice();
						String str_Json = ws.getWsData("guest", "guest", message);
						
						JSONObject json_data = new JSONObject(str_Json);
						String str_ResStatus = json_data.getString("ResStatus");
						// ResStatus "1" shows a fixed success text; any other value shows the
						// server's ResDetails. Both use what=1, so both close the screen.
						if(str_ResStatus.equals("1")){
							Message msg = new Message();
							msg.what = 1;
							msg.obj = "评论已经提交成功！";
							handler.sendMessage(msg);
						}else{
							Message msg = new Message();
							msg.what = 1;
							msg.obj = json_data.get("ResDetails");
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						// Any failure, such as a network error, unparsable JSON or a missing
						// ResStatus key, becomes what=0 carrying the exception text.
						Message msg = new Message();
						msg.what = 0;
						msg.obj = e.toString();
						handler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage runs on the UI thread and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Closes the progress dialog first, whatever the message type.
			AppConstants.closeProgressDialog();
			switch (msg.what) {
			case 0:
				// 错误信息
				Toast.makeText(NewsCommentActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// 正确信息
				Toast.makeText(NewsCommentActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
				// Finishes after the toast is queued, so the toast still shows on the previous
				// screen.
				finish();
				break;
			}
		};
	};
}
