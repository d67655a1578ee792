/*
 * Shows one level of a function menu as a grid, loaded on a worker thread from two sources in
 * turn. The first is a cached ".func" file, if one exists; the second is a web service request
 * whose reply overwrites that file. Each source ends by sending message 1 to mHandler, which swaps
 * in the rows and rebuilds the adapter on the main thread. Tapping a row opens its URL in
 * WebViewActivity, toasts for type "curfunc", or opens this screen again one level down, handing
 * on the server and subsystem. The worker keeps a looper so its toasts can show, and onDestroy
 * quits it.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.norrinix.platform.adapter.ExAPP_MainAdapter;
import cn.norrinix.platform.network.webservice;

import com.android.xcy.carstudy.R;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ex_APP_Activity extends Activity {

	private String TAG = "EGIM_EX_APP";
	private GridView mGridView;
	private ExAPP_MainAdapter mAdapter;
	/**
	 * Rows the grid shows and the click listener reads by position. showData builds the adapter on
	 * this same list, so positions match. The worker adds cached rows to this list, and mHandler
	 * swaps in the server's list.
	 */
	private ArrayList<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

	/**
	 * Server passed to the web service call; onCreate falls back to AppConstants.SOCKET_IP when
	 * the intent gives none.
	 */
	private String str_use_server = "";
	private String str_func_id = "";
	/**
	 * onCreate always overwrites this with the intent's value, or "" when absent, so "egim" never
	 * reaches the request.
	 */
	private String str_subsys_id = "egim";

	/**
	 * Cache folder under AppConstants.appdir. Subsystem "egim", user "u1" and function "12" give
	 * appdir + "/ws_temp/egim_u1_12.func".
	 */
	public static String SaveWsTemp = "/ws_temp/";
	/** The worker thread's looper, which shows its toasts; quit when the screen is destroyed. */
	private volatile Looper mLooper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.ex_app_main);

		mGridView = (GridView) findViewById(R.id.ex_app_main_grid_view);

		// Stays open until the first message 1 is handled, which may come from the cache rather
		// than the server.
		AppConstants.showProgressDialog(Ex_APP_Activity.this, "正在加载...");
		// 接收上级页面传递的参数
		str_func_id = getIntent().getStringExtra("func_id");
		// The text "null" counts as missing, like a real null, here and for the other extras.
		if (str_func_id == null || str_func_id.equals("null")) {
			str_func_id = "";
		}
		str_use_server = getIntent().getStringExtra("use_server");
		if (str_use_server == null || str_use_server.equals("null")) {
			str_use_server = "";
		}
		// 如果使用服务器为空，则赋予默认值
		if (str_use_server.equals("")) {
			str_use_server = AppConstants.SOCKET_IP;
		}
		str_subsys_id = getIntent().getStringExtra("subsys_id");
		if (str_subsys_id == null || str_subsys_id.equals("null")) {
			str_subsys_id = "";
		}

		String str_title = getIntent().getStringExtra("title");
		if (str_title != null && !str_title.equals("")
				&& !str_title.equals("null")) {
			TextView tv_title = (TextView) findViewById(R.id.ex_app_title);
			tv_title.setText(str_title);
		}
		initListener();

		Runnable rnet = new NetWorkHandler();
		Thread thread = new Thread(rnet);
		thread.start();
	}

	public void backBtn(View v) {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null until the worker reaches Looper.prepare; quitting lets its Looper.loop() return so
		// the thread ends.
		if (mLooper != null) {
			mLooper.quit();
		}
	}

	/**
	 * Created on the main thread, so showData runs there; message 1 may arrive twice, once for the
	 * cache and once for the server.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// The server's rows come in a list of their own, which replaces the shown one here.
				if (msg.obj != null) {
					// obj is null for the cache message and when the server reply gave no list, so
					// the list already held is shown.
					dataList = (ArrayList<Map<String, Object>>) msg.obj;
				}
				showData();
				AppConstants.closeProgressDialog();
				break;
			}
		}
	};

	private void showData() {
		// A fresh adapter each time, since dataList may now be a different list object.
		mAdapter = new ExAPP_MainAdapter(this, dataList);
		mGridView.setAdapter(mAdapter);
	}

	private void initListener() {

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String url = (String) dataList.get(position).get("func_url");
				String name = (String) dataList.get(position).get("func_name");
				String funcId = (String) dataList.get(position).get("func_id");
				String functype = (String) dataList.get(position).get(
						"func_type");

				// The URL wins over the type: a row with func_url "" and func_type "menu" falls to
				// the last branch and opens the next level with its func_id.
				if (!url.equals("")) {
					Intent intent = new Intent(Ex_APP_Activity.this,
							WebViewActivity.class);
					intent.putExtra("page", url);
					intent.putExtra("funcId", funcId); // 传递下个页面的funid
					intent.putExtra("title", name); // 传递title标题给下个页面
					Ex_APP_Activity.this.startActivity(intent);
				} else if (functype.equals("curfunc")) {
					Toast.makeText(Ex_APP_Activity.this, "本地程序界面", Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent intent = new Intent(Ex_APP_Activity.this,
							Ex_APP_Activity.class);
					intent.putExtra("title", name); // 传递title标题给下个页面
					intent.putExtra("func_id", funcId); // 传递下个页面的funid
					intent.putExtra("use_server", str_use_server); // 传递本级别的服务器
					intent.putExtra("subsys_id", str_subsys_id); // 传递本级别的子系统
					Ex_APP_Activity.this.startActivity(intent);
				}
			}
		});

	}

	private class NetWorkHandler implements Runnable {
		@Override
		public void run() {
			// Must come before any Toast.makeText on this thread, which needs a looper.
			Looper.prepare();
			mLooper = Looper.myLooper();

			dataList.clear();

			String str_result = "";
			// 先读取本地的缓存
			File file = new File(AppConstants.appdir + SaveWsTemp + str_subsys_id
					+ "_" + AppConstants.USERID + "_" + str_func_id + ".func");
			if (file.exists()) {
				try {
					FileInputStream inStream = new FileInputStream(file);
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len;
					while ((len = inStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
					}
					inStream.close();
					str_result = outStream.toString();
					outStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i(TAG, "本地：" + str_result);
				try {
					// Expects ResStatus, ResData as an array and ResDetails; an empty or
					// unreadable file ends in the JSONException catch.
					JSONObject jo = new JSONObject(str_result);
					if (jo.get("ResData").toString() != "null") {
						JSONArray jsonArray = (JSONArray) jo.get("ResData");
						int ResStatus = (Integer) jo.get("ResStatus");
						if (ResStatus == 1) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject o = (JSONObject) jsonArray.get(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("func_name", o.getString("func_name"));
								map.put("func_url", o.getString("func_url"));
								map.put("subsys_id", o.getString("subsys_id"));
								map.put("func_id", o.getString("func_id"));
								map.put("func_lasttime", o.getString("func_lasttime"));
								map.put("func_pic", o.getString("func_pic"));
								map.put("func_type", o.getString("func_type"));
								dataList.add(map);
							}
						} else {
							Toast.makeText(Ex_APP_Activity.this,
									jo.getString("ResDetails"), Toast.LENGTH_SHORT)
									.show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sent even when parsing failed, so the grid shows whatever was added and the
				// progress dialog closes.
				mHandler.sendEmptyMessage(1);
			}

			// Same subsystem and function ids that name the cache file, so this reply becomes this
			// level's cache.
			String str_data = "<EGood><request><command>用户权限</command>"
					+ "<subsys_id>"
					+ str_subsys_id
					+ "</subsys_id>"
					+ "<func_id>"
					+ str_func_id
					+ "</func_id>"
					+ "</request></EGood>";
			Log.i(TAG, str_data);
			webservice ws = new webservice();
			str_result = ws.getWsData(str_use_server, AppConstants.USERID,
					AppConstants.PWD, str_data);
			Log.i(TAG, str_result);
			// Stays null if the reply cannot be parsed, so mHandler keeps the cached rows.
			ArrayList<Map<String, Object>> list = null;
			try {
				JSONObject jo = new JSONObject(str_result);
				if (jo.get("ResData").toString() == "null") {
					Toast.makeText(Ex_APP_Activity.this,
							jo.getString("ResDetails"), Toast.LENGTH_SHORT)
							.show();
				} else {
					// A new list, so the server list replaces the cached rows rather than being
					// appended, and the list the grid shows is not changed on this thread.
					list = new ArrayList<Map<String, Object>>();
					// 写入本地的缓存
					try {
						File savedir = new File(AppConstants.appdir + SaveWsTemp);
						if (!savedir.exists()) {
							savedir.mkdirs();
						}

						// false truncates the file. The whole reply is written before ResStatus is
						// checked, so a reply whose status is not 1 is cached too.
						FileOutputStream outStream = new FileOutputStream(
								AppConstants.appdir + SaveWsTemp + str_subsys_id
										+ "_" + AppConstants.USERID + "_"
										+ str_func_id + ".func", false);

						BufferedWriter output = new BufferedWriter(
								new OutputStreamWriter(outStream));
						output.write(str_result);
						output.flush();
						output.close();
						outStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					JSONArray jsonArray = (JSONArray) jo.get("ResData");
					int ResStatus = (Integer) jo.get("ResStatus");
					if (ResStatus == 1) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject o = (JSONObject) jsonArray.get(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("func_name", o.getString("func_name"));
							map.put("func_url", o.getString("func_url"));
							map.put("subsys_id", o.getString("subsys_id"));
							map.put("func_id", o.getString("func_id"));
							map.put("func_lasttime", o.getString("func_lasttime"));
							map.put("func_pic", o.getString("func_pic"));
							map.put("func_type", o.getString("func_type"));
							list.add(map);
						}
					} else {
						Toast.makeText(Ex_APP_Activity.this,
								jo.getString("ResDetails"), Toast.LENGTH_SHORT)
								.show();
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Looper.loop() 在界面关闭前不会返回，所以要先通知界面刷新
			mHandler.obtainMessage(1, list).sendToTarget();
			// Runs until onDestroy quits mLooper.
			Looper.loop();
		}
	}

}
