/*
 * Hosts the six-tab main screen and handles server replies for the logged-in session. sendMessages
 * posts XML requests from background threads, and doMethod parses the replies. doMethod posts
 * numbered messages to the UI handler, which updates the contact store (sortdao) or the
 * recent-message list (msgdao), or opens a screen. Other screens reach this activity through the
 * static instance to reload contacts or show notifications, so it must be created first. Service
 * binding, the receive loop and the friend-group request run only for a non-guest user.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.norrinix.platform.adapter.SortAdapter;

import com.android.xcy.carstudy.R;
import com.welvelix.client.db.MsgInfoDao;
import com.welvelix.client.db.SortDao;
import com.welvelix.client.entity.EgPreference;
import com.welvelix.client.entity.Msg;
import com.welvelix.client.entity.Response;
import com.welvelix.client.entity.SortModel;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.util.ActivityCallBridge;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;
import com.welvelix.client.util.PullPersonService;
import com.welvelix.client.util.UpdateAppLoader;
import com.zentetor.android.carstudy.GbookBackActivity;
import com.zentetor.android.carstudy.MsgSettingActivity;
import com.zentetor.android.data.data_car;
import com.zentetor.android.data.data_know;
import com.zentetor.android.data.data_tools;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 主界面：汽车、知识、工具、好友、消息、我 六个标签
 */
public class Main extends Activity implements ActivityCallBridge.OnMethodCallback {
	private static final String TAG = "EGIM_Main";
	/**
	 * Assigned in onCreate; other activities use it to reach the DAOs and the refresh methods.
	 */
	public static Main instance = null;
	public MsgInfoDao msgdao;
	public SortDao sortdao;
	/**
	 * False while the network warning header is shown and true otherwise, as set by
	 * showNetworkHeader and hideNetwrokHeader.
	 */
	public boolean netState = true;

	// Webservice收消息线程每个进程只启动一次
	private static boolean wsStarted = false;
	// 标签按钮
	private static final int[] TAB_IDS = { R.id.img_car, R.id.img_know, R.id.img_tools,
			R.id.img_friend, R.id.img_message, R.id.img_my };
	/**
	 * Parallel to TAB_IDS: the button at index i shows the layout at index i. This holds because
	 * onCreate adds the views to the ViewFlipper in this order.
	 */
	private static final int[] TAB_LAYOUTS = { R.layout.main_tab_car, R.layout.main_tab_know,
			R.layout.main_tab_tools, R.layout.main_tab_friend, R.layout.main_tab_message,
			R.layout.main_tab_my };

	private ViewFlipper tabPager;
	private View netHeader;
	private data_car dataCar;
	private data_know dataKnow;
	private SortAdapter friendAdapter;
	private SortAdapter messageAdapter;
	private ListView messageList;
	private List<SortModel> sortList = new ArrayList<SortModel>();
	private String str_hint;
	private String str_soundtype;
	private String str_verb;
	/**
	 * Records whether bindService succeeded, so onDestroy only unbinds a connection that was made.
	 */
	private boolean bound = false;

	// 与IMService的连接：得到服务的信使
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The messenger is kept in the shared AppConstants so that code outside this activity
			// can reach the service; it is cleared again on disconnect.
			AppConstants.SrvMessenger = new Messenger(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			AppConstants.SrvMessenger = null;
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The codes are posted by doMethod and the refresh methods from any thread. Every case
			// runs on the UI thread, because they touch the views and the adapters.
			switch (msg.what) {
			case 0: // 提示
				Toast.makeText(Main.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 1: // 好友组：存入sortdao
				// The friend list from the reply is saved first, and the view is then reloaded
				// from the store, so the list always shows what was stored.
				saveFriends(String.valueOf(msg.obj));
				loadContacts();
				break;
			case 2: // 删除好友
				sortdao.delete(AppConstants.USERID, String.valueOf(msg.obj));
				loadContacts();
				break;
			case 3: // 用户资料
				showInfo(String.valueOf(msg.obj));
				break;
			case 4: // 最近消息
				// The adapter is rebuilt from msgdao on every refresh rather than updated in
				// place.
				messageAdapter = new SortAdapter(msgdao.getTableRecord(AppConstants.USERID), Main.this, true);
				messageList.setAdapter(messageAdapter);
				break;
			case 5: // 联系人列表
				loadContacts();
				break;
			case 6: // 版本信息
				new UpdateAppLoader(Main.this, AppConstants.server_VersionName,
						AppConstants.appDownLoadAddress).showNoticeDialog();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.main);
		instance = this;
		msgdao = new MsgInfoDao(this);
		sortdao = new SortDao(this);
		// Settings must be read before any message arrives, because showMsgNotify calls equals on
		// these strings.
		getSettings();

		netHeader = findViewById(R.id.send_warningl);
		tabPager = (ViewFlipper) findViewById(R.id.tabpager);
		LayoutInflater inflater = LayoutInflater.from(this);
		View[] views = new View[TAB_LAYOUTS.length];
		for (int i = 0; i < TAB_LAYOUTS.length; i++) {
			views[i] = inflater.inflate(TAB_LAYOUTS[i], null);
			tabPager.addView(views[i]);
			// Each listener captures its own final copy of the index, so the button at index i
			// always selects tab i.
			final int index = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setTab(index);
				}
			});
		}
		// Tab 0 is selected before the data helpers run, so the car tab is the first one shown.
		setTab(0);
		// The helpers receive the already inflated tab views 0 to 2, so they must be built after
		// the inflate loop.
		dataCar = new data_car(this, views[0]);
		dataCar.Init_data();
		dataKnow = new data_know(this, views[1]);
		dataKnow.Init_data();
		new data_tools(this, views[2]).Init_data();

		// 好友列表
		ListView friendList = (ListView) views[3].findViewById(R.id.country_lvcountry);
		friendAdapter = new SortAdapter(this, sortList, false);
		friendList.setAdapter(friendAdapter);
		friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes sortList directly. This works because friendAdapter was
				// given this same list, and loadContacts feeds it back after sorting.
				SortModel sort = sortList.get(position);
				openChat(sort.getUser(), sort.getName());
			}
		});
		friendList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				friendMenu(sortList.get(position));
				return true;
			}
		});

		// 最近消息
		messageList = (ListView) views[4].findViewById(R.id.message_list);
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A recent-message row carries the sender in getFroms; when the sender is not in
				// the contact store, the raw id is used as the display name.
				String friend = ((Msg) messageAdapter.getItem(position)).getFroms();
				SortModel sort = sortdao.querySort(AppConstants.USERID, friend);
				openChat(friend, sort != null ? sort.getName() : friend);
			}
		});

		((TextView) views[5].findViewById(R.id.setting_username)).setText(AppConstants.USERID);

		// Both lists are first filled from local storage, so saved contacts and messages appear
		// before any server reply.
		loadContacts();
		refreshMessageAdapter();

		// 登录用户：绑定消息服务，开始收消息，取好友组
		if (AppConstants.USERID != null && !AppConstants.USERID.equals("guest")) {
			// mMessenger wraps the shared AppConstants handler.
			AppConstants.mMessenger = new Messenger(AppConstants.mHandler);
			bound = bindService(new Intent(this, IMService.class), conn, Context.BIND_AUTO_CREATE);
			// The static flag keeps the receive loop from being started again when this activity
			// is recreated in the same process.
			if (!wsStarted) {
				wsStarted = true;
				AppConstants.ReceiveWsMsg(this);
			}
			// The friend-group reply goes through doMethod to handler case 1, which saves the
			// friends and reloads the list.
			sendMessages("<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request>"
					+ "<command>好友组</command><get_xml>1</get_xml><subsys_id>egim</subsys_id>"
					+ "</request></NorriNix>");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bound)
			unbindService(conn);
	}

	private void setTab(int index) {
		tabPager.setDisplayedChild(index);
		for (int i = 0; i < TAB_IDS.length; i++) {
			// The selected tab's button gets the highlight color and all the others get the plain
			// color.
			findViewById(TAB_IDS[i]).setBackgroundColor(i == index ? 0xFF1E88E5 : 0xFF37474F);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores the auto-repeat events of a held Back key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 打开了子列表时返回栏目的顶层列表，否则打开退出对话框
			int tab = tabPager.getDisplayedChild();
			// Back inside a car or knowledge sub-list reruns Init_data to return to that tab's top
			// list instead of leaving the screen.
			if (tab == 0 && AppConstants.open_car_child) {
				dataCar.Init_data();
			} else if (tab == 1 && AppConstants.open_know_child) {
				dataKnow.Init_data();
			} else {
				startActivity(new Intent(this, Exit.class));
			}
			// Returning true consumes Back, so this activity is never finished directly by the
			// key.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void openChat(String friend_user, String friend_name) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("USERID", AppConstants.USERID);
		intent.putExtra("friend_user", friend_user);
		intent.putExtra("friend_name", friend_name);
		startActivity(intent);
	}

	// 长按好友：修改备注或删除好友
	private void friendMenu(final SortModel sort) {
		new AlertDialog.Builder(this).setTitle(sort.getName())
				.setItems(new String[] { "修改备注", "删除好友" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 opens the remark editor. Item 1 sends a delete request, whose
						// reply reaches handler case 2, which removes the friend locally.
						if (which == 0) {
							Intent intent = new Intent(Main.this, ChangeFriendNick.class);
							intent.putExtra("friend_user", sort.getUser());
							intent.putExtra("friend_name", sort.getName());
							startActivity(intent);
						} else {
							sendMessages("<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request>"
									+ "<command>删除好友</command><user_friend>"
									+ android.text.TextUtils.htmlEncode(sort.getUser())
									+ "</user_friend><get_xml>1</get_xml><subsys_id>egim</subsys_id>"
									+ "</request></NorriNix>");
						}
					}
				}).show();
	}

	/**
	 * 分组字母：显示名的首字母（A-Z），其他为#
	 */
	private static String getSortLetters(String name) {
		// For example, " bob" gives "B", and "张三" gives "张", which fails [A-Z] and becomes "#". A
		// null or blank name also gives "#".
		String s = name == null || name.trim().equals("") ? "#" : name.trim().substring(0, 1).toUpperCase();
		return s.matches("[A-Z]") ? s : "#";
	}

	// 从sortdao载入好友列表，按字母分组，#排最后
	private void loadContacts() {
		// The return value is only tested for null; the call is relied on to refill sortList
		// itself, and on null the list is emptied.
		if (sortdao.queryAllSort(AppConstants.USERID, sortList) == null) {
			sortList.clear();
		}
		for (SortModel sort : sortList) {
			sort.setSortLetters(getSortLetters(sort.getName()));
		}
		// The letters A to Z sort ascending and "#" sorts after all of them, so ["#","C","A"]
		// becomes A, C, #. Collections.sort is stable, so names with the same letter keep the
		// store's order.
		Collections.sort(sortList, new Comparator<SortModel>() {
			public int compare(SortModel a, SortModel b) {
				if (a.getSortLetters().equals(b.getSortLetters()))
					return 0;
				if (a.getSortLetters().equals("#"))
					return 1;
				if (b.getSortLetters().equals("#"))
					return -1;
				return a.getSortLetters().compareTo(b.getSortLetters());
			}
		});
		friendAdapter.updateListView(sortList);
	}

	// 好友组的回复：每个detail一个好友，服务器上没有的好友从本地删除
	private void saveFriends(String str) {
		List<String> names = new ArrayList<String>();
		// count is the number of closing detail tags. Each pass reads the first detail and then
		// cuts str past its closing tag, so the next pass sees the next detail.
		int count = Tool.returnNumberByKeyword(str, "</detail>");
		for (int i = 0; i < count; i++) {
			String d = Tool.splitStringByKeyword(str, "<detail>", "</detail>");
			str = str.substring(str.indexOf("</detail>") + "</detail>".length());
			SortModel sort = new SortModel();
			sort.setUser(Tool.splitStringByKeyword(d, "<user_name>", "</user_name>"));
			sort.setNick(Tool.splitStringByKeyword(d, "<user_nick>", "</user_nick>"));
			String name = Tool.splitStringByKeyword(d, "<firend_remark>", "</firend_remark>");
			// The display name is the remark, then the nick, then the user id. For example, an
			// empty remark and nick "Tom" give "Tom"; if both are empty, the user id is used.
			if (name.equals(""))
				name = sort.getNick().equals("") ? sort.getUser() : sort.getNick();
			sort.setName(name);
			sort.setEmail(Tool.splitStringByKeyword(d, "<user_email>", "</user_email>"));
			sort.setPhone(Tool.splitStringByKeyword(d, "<user_phone>", "</user_phone>"));
			sort.setUser_head(Tool.splitStringByKeyword(d, "<user_face>", "</user_face>"));
			sort.setMemo(Tool.splitStringByKeyword(d, "<user_memo>", "</user_memo>"));
			sort.setOrg(Tool.splitStringByKeyword(d, "<user_org>", "</user_org>"));
			sort.setLtm(Tool.splitStringByKeyword(d, "<user_lasttime>", "</user_lasttime>"));
			// The contact is written keyed by its user id, and the id is remembered for the
			// cleanup below.
			sortdao.setTable(AppConstants.USERID, sort, sort.getUser());
			names.add(sort.getUser());
		}
		// Any stored contact whose id was not in this reply is deleted, so the local store mirrors
		// the server list. A reply with no detail entries deletes every stored contact.
		List<SortModel> old = sortdao.queryAllSort(AppConstants.USERID, new ArrayList<SortModel>());
		for (int i = 0; old != null && i < old.size(); i++) {
			if (!names.contains(old.get(i).getUser()))
				sortdao.delete(AppConstants.USERID, old.get(i).getUser());
		}
	}

	// 用户资料的回复：打开资料页，类型为InfoXiaohei.type
	private void showInfo(String str) {
		Intent intent = new Intent(this, InfoXiaohei.class);
		// InfoXiaohei.type is a static set by the code that sent the request (btn_myinfo sets
		// "3"), so the reply opens the page with that value.
		intent.putExtra("type", InfoXiaohei.type);
		String[] keys = { "user_name", "user_nick", "user_email", "user_http", "user_phone",
				"user_memo", "add_flag", "user_org", "user_face", "view_flag", "user_sex",
				"user_status", "user_birthday" };
		for (String key : keys) {
			// The text inside each tag is copied into an extra named after that tag.
			intent.putExtra(key, Tool.splitStringByKeyword(str, "<" + key + ">", "</" + key + ">"));
		}
		startActivity(intent);
	}

	public void btn_addfriend(View v) {
		startActivity(new Intent(this, AddFriendSearch.class));
	}

	// 自己的资料
	public void btn_myinfo(View v) {
		// This must be set before sending, because showInfo reads it when the user-info reply
		// arrives.
		InfoXiaohei.type = "3";
		sendMessages("<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request>"
				+ "<command>用户资料</command><user_friend>"
				+ android.text.TextUtils.htmlEncode(AppConstants.USERID)
				+ "</user_friend><get_xml>1</get_xml><subsys_id>egim</subsys_id></request></NorriNix>");
	}

	public void btn_security(View v) {
		startActivity(new Intent(this, SecuritySetting.class));
	}

	public void btn_msgsetting(View v) {
		startActivity(new Intent(this, MsgSettingActivity.class));
	}

	public void btn_about(View v) {
		startActivity(new Intent(this, AboutInfo.class));
	}

	public void btn_gbook(View v) {
		startActivity(new Intent(this, GbookBackActivity.class));
	}

	public void btn_logout(View v) {
		startActivity(new Intent(this, ExitFromSettings.class));
	}

	public void showNetworkHeader() {
		// netState changes at once on the caller's thread, while the view change is posted to the
		// UI thread, so background threads can call these methods.
		netState = false;
		runOnUiThread(new Runnable() {
			public void run() {
				netHeader.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideNetwrokHeader() {
		netState = true;
		runOnUiThread(new Runnable() {
			public void run() {
				netHeader.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 收到消息的通知栏提示；正在与发送者聊天时不提示。随后刷新最近消息。
	 */
	public void showMsgNotify(String issys, Msg msg, String userid, String friendUser, String msgType) {
		// The notification is skipped only when a chat screen is open with this sender. The
		// recent-message list is refreshed in either case.
		if (!(ChatActivity.isClient && msg.getUserid().equals(ChatActivity.isFriend))) {
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;
			String text = msg.getMsg();
			// Media message types show a bracketed label instead of their raw content.
			if (msgType.contains(ChatActivity.fileTag)) {
				text = "[文件]";
			} else if (msgType.contains(ChatActivity.imageTag)) {
				text = "[图片]";
			} else if (msgType.contains(ChatActivity.audioTag)) {
				text = "[语音]";
			} else if (msgType.contains(ChatActivity.gpsTag)) {
				text = "[位置]";
			} else if (msgType.contains(ChatActivity.newsTag)) {
				text = "[图文]";
			}
			notification.tickerText = msg.getUserid() + ":" + text;
			notification.when = System.currentTimeMillis();
			// A hint setting of "1" turns sound on. Sound types "0" and "1" pick the two bundled
			// sounds, and any other value uses the default sound.
			if (str_hint.equals("1")) {
				if (str_soundtype.equals("0")) {
					notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.didi);
				} else if (str_soundtype.equals("1")) {
					notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.msg);
				} else {
					notification.defaults = Notification.DEFAULT_SOUND;
				}
			}
			if (str_verb.equals("1"))
				notification.defaults |= Notification.DEFAULT_VIBRATE;

			SortModel sort = sortdao.querySort(AppConstants.USERID, msg.getUserid());
			Intent intent = new Intent(this, ChatActivity.class);
			// Each notification gets a unique action, so its PendingIntent is not matched with an
			// earlier one whose extras would then be used.
			intent.setAction(System.currentTimeMillis() + "");
			intent.putExtra("USERID", AppConstants.USERID);
			intent.putExtra("friend_user", msg.getUserid());
			intent.putExtra("friend_name", sort != null ? sort.getName() : msg.getUserid());
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			notification.setLatestEventInfo(this, issys.equals("1") ? "您收到系统消息！" : "您收到消息！",
					notification.tickerText, contentIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, notification);
		}
		refreshMessageAdapter();
	}

	public void refreshMessageAdapter() {
		// The refresh goes through the handler, so any thread may call it and the rebuild still
		// happens on the UI thread.
		handler.sendEmptyMessage(4);
	}

	public void refreshChangeData(SortModel sort) {
		// 调用方已把sort存入sortdao，重新载入列表
		handler.sendEmptyMessage(5);
	}

	// 读取消息提示设置
	public void getSettings() {
		EgPreference preference = EgPreference.getInstance(this);
		str_hint = preference.getMsgHint();
		str_soundtype = preference.getMsgHintType();
		str_verb = preference.getMsgVerb();
	}

	@Override
	public void sendMessages(final String str) {
		if (AppConstants.Debug)
			Log.i(TAG, str);
		// The network call runs on its own thread; the reply is delivered later to doMethod.
		new Thread() {
			public void run() {
				AppConstants.sendWebMessage(str, AppConstants.USERID, AppConstants.PWD);
			}
		}.start();
	}

	@Override
	public void doMethod(String data) {
		if (AppConstants.Debug)
			Log.i(TAG, "Main doMethod: " + data);
		try {
			List<Response> responses = PullPersonService.getDatas(new ByteArrayInputStream(data.getBytes()));
			for (Response response : responses) {
				String command = response.getCommand();
				// webservice连不上服务器时回复此固定文字
				boolean down = response.getResdetails() != null
						&& response.getResdetails().startsWith("无法连接服务器");
				AppConstants.handler.sendEmptyMessage(down ? 1 : 2);
				// Order matters here. Message and version replies are handled whatever their
				// status. For any other command, a status other than 1 only shows the detail text.
				if (command.equals("消息")) {
					refreshMessageAdapter();
				} else if (command.equals("版本信息")) {
					AppConstants.server_VersionName = Tool.splitStringByKeyword(data, "<vername>", "</vername>");
					AppConstants.server_VersionCode = Tool.splitStringByKeyword(data, "<vercode>", "</vercode>");
					AppConstants.appDownLoadAddress = Tool.splitStringByKeyword(data, "<app_download>", "</app_download>");
					// The update dialog appears only when the installed version code is lower than
					// the server's. A non-numeric code throws, and the catch below ends processing
					// of the remaining responses.
					if (Tool.getVersionCode(this) < Integer.parseInt(AppConstants.server_VersionCode))
						handler.sendEmptyMessage(6);
				} else if (response.getResstatus().shortValue() != 1) {
					handler.obtainMessage(0, response.getResdetails()).sendToTarget();
				} else if (command.equals("好友组")) {
					// The whole reply text, not just this response, is passed to saveFriends.
					handler.obtainMessage(1, data).sendToTarget();
				} else if (command.equals("删除好友")) {
					// The friend id is taken from the reply's user_friend tag and removed locally,
					// and then the server's detail text is shown.
					handler.obtainMessage(2, Tool.splitStringByKeyword(data, "<user_friend>", "</user_friend>"))
							.sendToTarget();
					handler.obtainMessage(0, response.getResdetails()).sendToTarget();
				} else if (command.equals("用户资料")) {
					handler.obtainMessage(3, data).sendToTarget();
				}
			}
		} catch (Exception e) {
			if (AppConstants.Debug)
				e.printStackTrace();
		}
	}
}
