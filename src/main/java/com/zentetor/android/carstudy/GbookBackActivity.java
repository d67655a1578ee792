/*
 * Submits a feedback message. The submit button requires at least five characters, shows a
 * progress dialog and starts a thread running NetWorkHandler. That thread sends an XML request
 * through webservice, reads ResStatus from the reply, and stores either an empty string for
 * success or a message in str_info. It then posts myRunnable to a Handler made on the UI thread,
 * which closes the dialog and either thanks the user and finishes or shows the message.
 * view_mycommit opens a web page listing this user's feedback.
 */
package com.zentetor.android.carstudy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.norrinix.platform.WebViewActivity;
import cn.norrinix.platform.network.webservice;

import com.android.xcy.carstudy.R;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.util.AppConstants;

/**
 * 留言板回复
 *  
 */

public class GbookBackActivity extends Activity {
	private EditText txt_content;
	/**
	 * The worker thread writes this before posting myRunnable, and myRunnable reads it on the UI
	 * thread. An empty value means success.
	 */
	private String str_info;
	private ProgressDialog progressDialog;
	private Runnable myRunnable;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gbook_sendback);

		// 绑定返回上一步事件
		Button btn_back = (Button) findViewById(R.id.btn_left);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		txt_content = (EditText) this.findViewById(R.id.fb_content);

		// Created in onCreate on the UI thread, so the runnables posted from the worker thread run
		// there and may touch views and toasts.
		handler = new Handler();
		myRunnable = new Runnable() {
			@Override
			public void run() {
				AppConstants.closeProgressDialog();
				if (str_info.equals("")) {
					Toast.makeText(GbookBackActivity.this,
							"反馈意见提交成功，感谢您的支持！", Toast.LENGTH_SHORT).show();
					GbookBackActivity.this.finish();
				} else {
					Toast.makeText(GbookBackActivity.this, str_info,
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		Button btn_submit = (Button) this.findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Counts raw characters, spaces included: "abcd" (4) is rejected and "abcde" (5)
				// is sent.
				if (txt_content.getText().toString().length() < 5) {
					Toast.makeText(GbookBackActivity.this, "内容太少了，请多填点内容。",
							Toast.LENGTH_LONG).show();
				} else {
					AppConstants.showProgressDialog(GbookBackActivity.this,
							"请稍候，正在提交...");
					Runnable rnet = new NetWorkHandler();
					Thread thread = new Thread(rnet);
					// The network call runs off the UI thread; the dialog stays up until
					// myRunnable closes it.
					thread.start();
				}
			}
		});

	}

	private class NetWorkHandler implements Runnable {
		@Override
		public void run() {
			// 组装反馈请求，内容需转义以免破坏XML结构
			String str_data = "<NorriNix><request><command>gbook</command><user_name>"
					+ AppConstants.USERID
					+ "</user_name>"
					+ "<get_xml>1</get_xml><gbook_content>"
					+ TextUtils.htmlEncode(txt_content.getText().toString())
					+ "</gbook_content><subsys_id>egim</subsys_id></request></NorriNix>";
			webservice ws = new webservice();
			String str_result = ws.getWsData("guest", "guest", str_data);
			try {
				String str_status = Tool.splitStringByKeyword(str_result,
						"<ResStatus>", "</ResStatus>");
				// Only a status of exactly "1" counts as success; any other status shows the
				// server's ResDetails text instead.
				if (str_status.equals("1")) {
					str_info = "";
					handler.post(myRunnable);
				} else {
					str_info = Tool.splitStringByKeyword(str_result,
							"<ResDetails>", "</ResDetails>");
					handler.post(myRunnable);
				}
			} catch (Exception e) {
				e.printStackTrace();
				str_info = "发生错误，请检查网络是否正常。";
				handler.post(myRunnable);
			}

		}
	}

	/**
	 * 查看我的意见
	 */
	public void view_mycommit(View v) {
		Intent intent = new Intent(this, WebViewActivity.class);
		// The user id is placed at the end of the query string as is.
		intent.putExtra("page", "http://"+AppConstants.SOCKET_IP+"/website/show.aspx?code=app_my&channelcode=002002&site_code=0001&user_name="+AppConstants.USERID);
		intent.putExtra("title", "我的反馈");
		startActivity(intent);
	}

}
