/*
 * Shows a paged news list from the web service. onCreate reads the title, the channel ("page"
 * extra) and the command ("action", default "news") from the intent, adds a load-more footer and
 * requests page 1. Scrolling to the bottom, or btn_more_view, asks for the next page.
 * get_News_data builds an XML request and runs the call and the JSON parsing on a new thread, then
 * messages handler: what 1 carries the rows and their count, what 0 an error text. The handler
 * appends the rows, creates the adapter on the first result, and removes the footer once a page
 * has fewer than 10 rows.
 */
package com.zentetor.android.carstudy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.norrinix.platform.WebViewActivity;
import cn.norrinix.platform.adapter.ListViewAdapter_news;
import cn.norrinix.platform.network.webservice;

import com.android.xcy.carstudy.R;
import com.welvelix.client.util.AppConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NewsActivity 图文资讯类
 * 
 *  
 */
public class NewsActivity extends Activity {
	private View moreView;
	private ListView listView;
	private ProgressBar pbar;
	private String TAG = "news";
	/**
	 * The page last requested. The initial request asks for page 1, so the first scroll or "more"
	 * raises 1 to 2; a failed page steps it back, so that page is asked for again.
	 */
	private Integer i_page_cur = 1;
	private String str_channel = "";
	private String str_action = "";
	/**
	 * Set false by the handler after a short page. The scroll listener then stops requesting, but
	 * btn_more_view does not check it.
	 */
	private Boolean ishavedata = true;// 是否还有后续数据
	private ListViewAdapter_news listViewAdapter = null;
	private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Only page-1 requests open the progress dialog, so it is closed only while the
			// current page is 1 or less.
			if (i_page_cur <= 1) {
				AppConstants.closeProgressDialog();
			}
			switch (msg.what) {
			case 1:
				pbar.setVisibility(View.INVISIBLE);
				int count = msg.arg1;
				// The rows list is built by getListItems on the worker thread and added here on
				// the UI thread, so the adapter's data changes only on the UI thread.
				listItems.addAll((List<Map<String, Object>>) msg.obj);
				if (listViewAdapter == null) {
					listViewAdapter = new ListViewAdapter_news(NewsActivity.this, listItems);
					listView.setAdapter(listViewAdapter);
				} else {
					listViewAdapter.notifyDataSetChanged();
				}

				// A full page is taken as 10 rows. For example, a page of 7 rows, or of 0, ends
				// paging: ishavedata turns false and the footer is removed.
				if (count == 0) {
					ishavedata = false;
					try {
						// Guarded so that an exception from removing the footer is logged instead
						// of breaking the message handling.
						listView.removeFooterView(moreView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (count < 10) {
					ishavedata = false;
					try {
						listView.removeFooterView(moreView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				break;
			case 0:
				i_page_cur--;
				// msg.obj here is the exception text from the worker thread, shown as is.
				Toast.makeText(NewsActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news);
		
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		String str_title = this.getIntent().getStringExtra("title");
		// May be null. The scroll and more paths replace null with an empty string before
		// requesting a later page.
		str_channel = this.getIntent().getStringExtra("page");
		if (str_title != null && !str_title.equals("")) {
			tv_title.setText(str_title);
		}

		str_action = this.getIntent().getStringExtra("action");
		if (str_action == null || str_action.equals("")) {
			str_action = "news";
		}

		// Inflated without a parent; its progress bar shows while a later page loads.
		moreView = getLayoutInflater().inflate(R.layout.bottom_more, null);
		pbar = (ProgressBar) moreView.findViewById(R.id.progressBar_get);

		pbar.setVisibility(View.INVISIBLE);
		listItems.clear();

		// 绑定返回上一步事件
		Button btn_back = (Button) findViewById(R.id.btn_left);
		btn_back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 定义ListView并添加底部加载更多视图
		listView = (ListView) findViewById(R.id.list_news);
		// Added before any adapter is set, as older platform versions require for footers.
		listView.addFooterView(moreView);
		// 网络获取数据
		get_News_data(str_channel, 1);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer row and a list without rows yet hold no item.
				Object objClick = parent.getItemAtPosition(position);
				if (objClick == null) {
					return;
				}
				// The rows come from getListItems, where url holds the entry's htmlfile value.
				HashMap<String, Object> dataSet = (HashMap<String, Object>) objClick;
				String str_url = (String) dataSet.get("url");
				String str_title = (String) dataSet.get("page_title");
				String str_pageid = (String) dataSet.get("pageid");
				String str_comment_num = (String) dataSet.get("comment_num");

				Intent intent = new Intent(NewsActivity.this, WebViewActivity.class);
				intent.putExtra("page", str_url);
				intent.putExtra("title", str_title);
				intent.putExtra("pageid", str_pageid);
				intent.putExtra("comment_num", str_comment_num);
				intent.putExtra("newwin", "1");
				intent.putExtra("toolbar", "1");
				startActivity(intent);

			}
		});

		// 添加滑动事件
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断是否滚动到底部
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (ishavedata) {
							pbar.setVisibility(View.VISIBLE);
							// Resets a negative page to 0 before the increment, so the request
							// never goes below page 1.
							if (i_page_cur < 0) {
								i_page_cur = 0;
							}
							i_page_cur++;

							if (str_channel == null) {
								str_channel = "";
							}
							get_News_data(str_channel, i_page_cur);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

		});

	}

	/**
	 * 动态加载更多数据
	 */
	public void btn_more_view(View v) {
		// Same page stepping as the scroll listener, but it ignores ishavedata, so it can request
		// past the last page.
		if (i_page_cur < 0) {
			i_page_cur = 0;
		}
		i_page_cur++;
		if (str_channel == null) {
			str_channel = "";
		}
		get_News_data(str_channel, i_page_cur);
	}

	/**
	 * 从网络获取资讯数据
	 */
	private void get_News_data(String channelcode, int i_page) {
		// 组装资讯列表请求
		String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request><command>"+str_action+"</command>"
				+ "<user_name>" + AppConstants.USERID + "</user_name>" + "<channelcode>" + channelcode
				+ "</channelcode><page_index>" + String.valueOf(i_page)
				+ "</page_index><subsys_id>egim</subsys_id></request></NorriNix>";
		// Later pages show only the footer's progress bar instead of a modal dialog.
		if (i_page == 1) {
			AppConstants.showProgressDialog(this, "正在打开...");
		}
		// The network call and JSON parsing run off the UI thread; results return through handler
		// because views may be touched only on the UI thread.
		new Thread() {
			public void run() {
				try {
					webservice ws = new webservice();
					String str_Json = ws.getWsData("guest", "guest", message);
					// The returned count is the number of rows parsed. A parse failure yields 0,
					// which the handler treats as end of data. The handler appends the rows on the
					// UI thread.
					List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
					int i_num = getListItems(str_Json, rows);
					// Any exception in the call is sent as what 0, which makes the handler step
					// the page back.
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = i_num;
					msg.obj = rows;
					NewsActivity.this.handler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = e.toString();
					NewsActivity.this.handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * 获取主列表信息
	 * 
	 * @return
	 */
	private int getListItems(String str_Json, List<Map<String, Object>> rows) {
		// Appends to rows without clearing it; the handler adds each page to listItems.
		int i_count = 0;
		try {
			JSONObject jsObject = new JSONObject(str_Json);
			JSONArray jArray = jsObject.getJSONArray("ResData");
			if (jArray != null) {
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject info = (JSONObject) jArray.opt(i);

					Map<String, Object> map = new HashMap<String, Object>();
					// get keeps each value's JSON type, while getString, used for title and time,
					// turns it into text.
					map.put("pageid", info.get("pageid"));
					map.put("page_title", info.getString("page_title"));
					map.put("writetime", info.getString("writetime"));
					map.put("page_from", info.get("page_from"));
					map.put("url", info.get("htmlfile"));
					map.put("page_image", info.get("page_image"));
					map.put("page_2image", info.get("page_2image"));
					map.put("page_3image", info.get("page_3image"));
					map.put("comment_num", info.get("comment_num"));
					rows.add(map);

					// Counts only rows actually added. If entry 3 lacks page_title, the loop stops
					// with 2 rows and returns 2, which the handler reads as a short last page.
					i_count++;
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return i_count;
	}

}
