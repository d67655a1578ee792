/*
 * Runs a paged contact search against the server and lists the results with avatars. onCreate
 * reads the filter extras and requests page 1. Scrolling to the footer asks for the next page
 * through btn_more_view(View), which checks the isSearching guard before calling
 * btn_more_view(int). That method builds the XML request, and sendMessages sends it on a
 * background thread. The reply arrives in doMethod, which parses each <detail> block into a map
 * appended to search_user_list and posts to handler. On the main thread, handler refreshes the
 * adapter, drops the footer when no pages remain and, on failure, rolls the page counter back.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.xcy.carstudy.R;
import com.welvelix.client.entity.Response;
import com.welvelix.client.tools.ImageDownloader;
import com.welvelix.client.tools.OnImageDownload;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.util.ActivityCallBridge;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;
import com.welvelix.client.util.PullPersonService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddFriendActivity extends Activity implements ActivityCallBridge.OnMethodCallback {
	private static final String TAG = "AddFriendActivity";
	public static AddFriendActivity instance = null;
	/**
	 * True while more pages may exist. It is cleared when a page is empty, holds fewer than 20
	 * rows, or goes past page 10, and the scroll listener checks it before loading more.
	 */
	private Boolean ishavedata = true;
	private ProgressBar pbar;
	private ImageDownloader mDownloader = null;
	ListView list;
	ListViewAdapter1 adapter = null;
	/**
	 * Rows from every page loaded so far, in order. doMethod appends to it, and the adapter and
	 * the item click both read it by position.
	 */
	private ArrayList<Map<String, Object>> search_user_list = new ArrayList<Map<String, Object>>();
	/**
	 * The filter values are inserted into each request as they are; onCreate turns missing extras
	 * into "" (or "%" for the keyword).
	 */
	private String str_key;
	private String str_sex;
	private String str_s_age;
	private String str_e_age;
	private String str_orderby;
	/**
	 * The keyboard toggle in the touch listener runs only while this is true, and it is cleared
	 * after one use.
	 */
	private boolean istouched = false;
	/**
	 * True while a request is outstanding. btn_more_view(View) returns early while it is set, and
	 * it is cleared when a reply is parsed or a failure reaches handler.
	 */
	private boolean isSearching = false;
	/**
	 * The page number last requested through load-more; 0 means only page 1 has been requested.
	 * handler lowers it by one after a failure.
	 */
	private Integer i_page_cur = 0;
	private View moreView;// 加载更多的view

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加Activity到堆栈
		ExitApplication.getInstance().addActivity(this);
		// Keeps the soft keyboard hidden when the result screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.addfriend_activity);
		// load more
		moreView = getLayoutInflater().inflate(R.layout.bottom_more, null);
		// The progress bar lives inside the footer and is shown only while a later page loads.
		pbar = (ProgressBar) moreView.findViewById(R.id.progressBar_get);
		pbar.setVisibility(android.view.View.INVISIBLE);
		instance = this;
		str_key = this.getIntent().getStringExtra("keyword");
		// A missing or empty keyword becomes "%", so the request never carries an empty
		// search_key.
		if ((str_key == null) || (str_key.equals("")))
			str_key = "%";
		str_orderby = this.getIntent().getStringExtra("orderby");
		if (str_orderby == null)
			str_orderby = "";
		str_sex = this.getIntent().getStringExtra("sex");
		if (str_sex == null)
			str_sex = "";
		str_s_age = this.getIntent().getStringExtra("s_age");
		if (str_s_age == null)
			str_s_age = "";
		str_e_age = this.getIntent().getStringExtra("e_age");
		if (str_e_age == null)
			str_e_age = "";
		list = (ListView) findViewById(R.id.search_user_listview);
		list.addFooterView(moreView);
		// Returning false leaves the touch to the list, so scrolling and item clicks still work.
		list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (istouched) {
					istouched = false;
					InputMethodManager imm = (InputMethodManager) Main.instance
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				return false;
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer. With 20 rows plus the footer, the count is 21, so
				// a last visible position of 20 means the footer is on screen.
				if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
						&& (view.getLastVisiblePosition() == view.getCount() - 1)
						&& ishavedata) {
					btn_more_view(view);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// Set before the first request so that a scroll cannot trigger load-more before page 1 has
		// returned.
		isSearching = true;
		search_user_list.clear();// 首次进入,清空搜索查询列表
		// This calls the int overload directly, which skips the isSearching check; page 1 also
		// shows the blocking progress dialog.
		btn_more_view(1);
	}

	// 点击底部“加载更多...”或滑到底部：加载下一页
	public void btn_more_view(View v) {
		if (isSearching)
			return;
		pbar.setVisibility(android.view.View.VISIBLE);
		// Page 1 was already requested, so 0 is lifted to 1 before the increment. The
		// first load of more asks for page 2.
		if (i_page_cur <= 0)
			i_page_cur = 1;
		i_page_cur = i_page_cur + 1;
		btn_more_view(i_page_cur);
	}

	public void btn_more_view(int i_page) {
		// Only the first page blocks with a dialog; later pages show only the footer's progress
		// bar.
		if (i_page <= 1)
			AppConstants.showProgressDialog(this, "正在搜索中...");
		isSearching = true;
		// 转义关键词中的XML特殊字符
		String safe_key = str_key.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// pageindex is the page number as text, so btn_more_view(3) sends
		// <pageindex>3</pageindex>.
		String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request><command>搜索联系人</command><search_key>"
				+ safe_key
				+ "</search_key><sex>"
				+ str_sex
				+ "</sex><s_age>"
				+ str_s_age
				+ "</s_age><e_age>"
				+ str_e_age
				+ "</e_age><orderby>"
				+ str_orderby
				+ "</orderby><pageindex>"
				+ String.valueOf(i_page)
				+ "</pageindex><get_xml>1</get_xml><subsys_id>egim</subsys_id></request></NorriNix>";

		sendMessages(message);
	}

	/**
	 * Created on the main thread, so it updates views there. what 0 means failure with the text in
	 * obj; what 1 means success with that page's row count in arg1.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 更新失败
				pbar.setVisibility(android.view.View.INVISIBLE);
				// While i_page_cur is still 0 or 1, the failed request was page 1, so the dialog
				// opened for page 1 is closed.
				if (i_page_cur <= 1)
					AppConstants.closeProgressDialog();
				isSearching = false;
				// This undoes the increment so the next load-more retries the same page. For
				// example, a failed page 3 leaves i_page_cur at 2, and the next try asks for 3
				// again. A failed page 1 leaves -1, which btn_more_view lifts back to 1 and then
				// increments to 2.
				i_page_cur = i_page_cur - 1;
				Toast.makeText(AddFriendActivity.this, "" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;

			case 1:
				// 更新列表数据
				pbar.setVisibility(android.view.View.INVISIBLE);
				int count = msg.arg1;
				// No adapter yet means this was page 1, so the empty result is reported as no
				// contacts found rather than as the end of the list.
				if (count == 0) {
					ishavedata = false;
					if (adapter == null)
						Toast.makeText(TextApplication.getAppContext(),
								"未查找到相当联系人！", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(TextApplication.getAppContext(),
								"数据全部加载完成，没有更多数据！！", Toast.LENGTH_SHORT).show();
				}
				// The rows were already appended to search_user_list in doMethod, so the first
				// success creates the adapter and later pages only notify it.
				if (adapter == null) {
					adapter = new ListViewAdapter1(AddFriendActivity.this);
					list.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				// 若该页面数据小于20条，则说明已经加载完了，就去掉加载更多按钮
				if (count == 0) {
					ishavedata = false;
					// Removal errors are only printed; ishavedata is already false, so no further
					// page is requested either way.
					try {
						list.removeFooterView(moreView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (count < 20) {
					ishavedata = false;
					try {
						list.removeFooterView(moreView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (i_page_cur > 10) {
					// 超过10页后不再加载更多
					ishavedata = false;
					try {
						list.removeFooterView(moreView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reset on every reply. position indexes search_user_list directly, which matches
				// because the footer sits after all rows; the footer's own position is no row.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The footer's position equals the row count, so a tap on it falls through
						// here and opens nothing.
						if (position >= search_user_list.size())
							return;
						@SuppressWarnings("unchecked")
						HashMap<String, Object> item = (HashMap<String, Object>) search_user_list
								.get(position);
						// user_email, user_http, user_phone and add_flag are never stored in the
						// row maps by doMethod, so those extras arrive as null.
						Intent intent = new Intent(AddFriendActivity.this,
								InfoXiaohei.class);
						intent.putExtra("type", "1");
						intent.putExtra("user_name",
								(String) item.get("user_name"));
						intent.putExtra("user_nick",
								(String) item.get("user_nick"));
						intent.putExtra("user_email",
								(String) item.get("user_email"));
						intent.putExtra("user_http",
								(String) item.get("user_http"));
						intent.putExtra("user_phone",
								(String) item.get("user_phone"));
						intent.putExtra("user_memo",
								(String) item.get("user_memo"));
						intent.putExtra("add_flag", (String) item.get("add_flag"));
						intent.putExtra("user_org", (String) item.get("user_org"));
						intent.putExtra("user_face", (String) item.get("user_face"));
						intent.putExtra("user_sex", (String) item.get("user_sex"));
						intent.putExtra("user_status", (String) item.get("user_status"));
						startActivity(intent);
					}
				});
				break;
			}
		}
	};

	public void add_activity_back(View v) {
		finish();
	}

	public void sendMessages(final String message) {
		if (AppConstants.Debug)
			Log.i(TAG, message);
		// The network call runs off the main thread. A successful send posts nothing here; the
		// result comes back later through doMethod.
		new Thread() {
			@Override
			public void run() {
				try {
					// A connection is opened before every send.
					AppConstants.openSocketConnection();
					AppConstants.sendWebMessage(message, AppConstants.USERID, AppConstants.PWD);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = e.toString();
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public void doMethod(String str) {
		if (AppConstants.Debug)
			Log.i(TAG, "AddFriendActivity doMethod：" + str);
		try {
			// str.getBytes uses the platform default charset.
			InputStream inStream = new ByteArrayInputStream(str.getBytes());
			List<Response> responses = PullPersonService.getDatas(inStream);
			// Cleared once parsing succeeds. If parsing throws, the catch below posts a failure,
			// and handler clears the flag instead.
			isSearching = false;
			for (Response user_search : responses) {
				// A status of 1 is treated as success; any other value posts the response details
				// as a failure message.
				if (user_search.getResstatus() == 1) {
					// 返回成功
					int count = Tool.returnNumberByKeyword(str, "</detail>");
					for (int i = 0; i < count; i++) {
						// Each pass reads from the front of str. The substring step below cuts str
						// past the current </detail>, so with two blocks the second pass starts at
						// the second block.
						String big_str = Tool.splitStringByKeyword(str,
								"<detail>", "</detail>");
						String user_name = Tool.splitStringByKeyword(big_str,
								"<user_name>", "</user_name>");
						String user_nick = Tool.splitStringByKeyword(big_str,
								"<user_nick>", "</user_nick>"); 						
						String age = Tool.splitStringByKeyword(big_str,
								"<age>", "</age>");
						String user_org = Tool.splitStringByKeyword(big_str,
								"<user_org>", "</user_org>");
						String user_face = Tool.splitStringByKeyword(big_str,
								"<user_face>", "</user_face>");
						String user_sex = Tool.splitStringByKeyword(big_str,
								"<user_sex>", "</user_sex>");
						String user_status = Tool.splitStringByKeyword(big_str,
								"<user_status>", "</user_status>");
						String user_lasttime = Tool.splitStringByKeyword(
								big_str, "<user_lasttime>", "</user_lasttime>");
						String user_memo = Tool.splitStringByKeyword(big_str,
								"<user_memo>", "</user_memo>");
						str = str.substring(str.indexOf("</detail>")
								+ "</detail>".length());
						// The keys here must match those read by getView and the item click
						// listener.
						HashMap<String, Object> current_user_map = new HashMap<String, Object>();
						current_user_map.put("user_name", user_name);
						current_user_map.put("user_nick", user_nick);
						current_user_map.put("age", age);
						current_user_map.put("user_org", user_org);
						current_user_map.put("user_face", user_face);
						current_user_map.put("user_sex", user_sex);
						current_user_map.put("user_status", user_status);
						current_user_map.put("user_memo", user_memo);
						current_user_map.put("user_lasttime", user_lasttime);
						search_user_list.add(current_user_map);
					}
					Message msg = new Message();
					msg.what = 1;
					// arg1 is this page's row count, not the list total; handler compares it with
					// 20.
					msg.arg1 = count;
					msg.obj = user_search.getResdetails();
					handler.sendMessage(msg);
				} else { // 返回失败
					Message msg = new Message();
					msg.what = 0;
					msg.obj = user_search.getResdetails();
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = e.toString();
			handler.sendMessage(msg);
		}
		// Closes the page-1 dialog after both success and failure. For later pages no dialog was
		// opened.
		if (i_page_cur <= 1)
			AppConstants.closeProgressDialog();
	}

	/**
	 * Shows search_user_list directly. getItem returns null, so the click listener reads rows from
	 * the list by position instead.
	 */
	private class ListViewAdapter1 extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListViewAdapter1(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return search_user_list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder1 holder;
			// A fresh row is inflated only when no recycled view is offered; the holder stored in
			// the tag avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.addfriend_listview,
						null);
				holder = new ListViewHolder1();
				holder.user_name_View = (TextView) convertView
						.findViewById(R.id.user_name_textview);
				holder.user_memo_View = (TextView) convertView
						.findViewById(R.id.user_memo_textview);
				holder.user_head = (ImageView) convertView
						.findViewById(R.id.user_head);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder1) convertView.getTag();
			}
			@SuppressWarnings("unchecked")
			HashMap<String, Object> current_user_map = (HashMap<String, Object>) search_user_list
					.get(position);

			// Shown as "name(昵称：nick)".
			holder.user_name_View.setText((String) current_user_map
					.get("user_name") + "(昵称：" + (String) current_user_map
					.get("user_nick") + ")");

			// Shown as "[last time]memo".
			holder.user_memo_View.setText("["+(String) current_user_map
					.get("user_lasttime") + "]" + (String) current_user_map
					.get("user_memo"));

			// 获取用户头像
			String user_face = (String) current_user_map
					.get("user_face");
			// The avatar address is used as the view's tag so the download callback can find the
			// right row. A recycled row gets the new address, so a late download for the old one
			// finds no view.
			holder.user_head.setTag(user_face);
			// The default icon is set first so a recycled row never keeps a previous user's
			// avatar.
			holder.user_head
					.setImageResource(R.drawable.upgrade_notification_icon);
			// An empty address keeps the default icon and starts no download.
			if (user_face.equals("")) {
				holder.user_head
						.setImageResource(R.drawable.upgrade_notification_icon);
			} else {
				if (user_face != null) {
					// 如果有头像更新地址，则替换
					holder.user_head.setTag(user_face);
					// 头像下载
					if (mDownloader == null)
						mDownloader = new ImageDownloader();
					if (mDownloader != null)
						mDownloader.imageDownload((String) current_user_map.get("user_face"), holder.user_head, AppConstants.appdir+ "/head", AddFriendActivity.this, false, new OnImageDownload() {
							@Override
							public void onDownloadSucc(Bitmap image, String c_url,
									ImageView mimageView) {
								// The view is looked up by tag rather than through mimageView, so
								// the image lands only on a row still showing this address.
								ImageView view = (ImageView) list
										.findViewWithTag(c_url);
								if (view != null && image != null) {
									view.setImageBitmap(image);
									// The tag is cleared after the image is set, so a later
									// callback for the same address no longer finds this view.
									view.setTag("");
								}
							}
						});

				} 
			}

			return convertView;
		}
	}

	/**
	 * Holds a row's views so that recycled rows can be filled again without new lookups.
	 */
	private final class ListViewHolder1 {
		public ImageView user_head;
		public TextView user_name_View;
		public TextView user_memo_View;
	}
}
