/*
 * Runs as a bound Android service that relays outgoing chat commands to a socket and polls a web
 * service for incoming chat messages. Clients bind and send Messages to the Messenger built in
 * onCreate: what 0 writes the message's XML to the socket when one is open, and what 1 closes the
 * socket and stops the service. A background thread started in onCreate wakes every 20 seconds and
 * fetches queued messages page by page. For each message it stores a row through MsgInfoDao, posts
 * a status-bar notification and sends an acknowledgement carrying the msg_id. The polling thread
 * overwrites the per-message fields for each post, and getNotify then reads friend_user from them.
 */
package cn.norrinix.platform;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import cn.norrinix.platform.network.webservice;

import com.android.xcy.carstudy.R;
import com.welvelix.client.db.MsgInfoDao;
import com.welvelix.client.entity.EgPreference;
import com.welvelix.client.entity.Msg;
import com.welvelix.client.entity.Response;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.PullPersonService;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;

/**
 * 聊天消息的接收/发送
 * 
 */
public class IMService extends Service {

	private Messenger mMessenger;// 信使，用来接收消息
	/**
	 * Reply-to Messenger of the most recent command; both command codes store it.
	 */
	private Messenger cMessenger;
	private Thread IMReceiveThread = null;
	private Thread IMServerThread = null;
	private Socket socket = null;
	private String TAG = "IM_Service";// log
	private String XmlData = "";
	private NotificationManager notificationManager;// 系统的通知栏的Manager
	/**
	 * The per-post fields from here to newdetails are rewritten for every response the polling
	 * thread handles.
	 */
	private String msg_id;
	private String send_source_file;
	private String friend_user;
	private String locate_x, locate_y;
	private String send_rand;
	private String str_hint;
	private String str_soundtype;
	private String str_verb;
	private String newdetails;
	private String pUSERID;
	private Boolean isOpenNet;
	/** Set when the service is destroyed; the polling thread then ends when it next wakes. */
	private volatile boolean isStopped = false;

	/**
	 * Gates every log call and stack trace in this class.
	 */
	private Boolean showTag = true;

	@Override
	public IBinder onBind(Intent intent) {
		if (showTag)
			Log.i(TAG, " onBind() 成功了...");
		// The Messenger is created in onCreate, so binding relies on onCreate having run first.
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		if (showTag)
			Log.d(TAG, "连接中...");
		// Sound, hint and vibration settings are read once here, so later preference changes apply
		// only when the service is created again.
		EgPreference EP = EgPreference.getInstance(IMService.this);
		str_hint = EP.getMsgHint();
		str_soundtype = EP.getMsgHintType();
		str_verb = EP.getMsgVerb();
		mMessenger = new Messenger(mHandler);

		receive_ws();

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The polling thread checks this flag only after each sleep and between pages, so it can
		// keep running for up to 20 seconds after destroy.
		isStopped = true;
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes other than 0 and 1 are ignored.
			switch (msg.what) {
			case 0:// 接收命令
				if (showTag)
					Log.d(TAG, "接收到命令--->" + msg.obj);
				cMessenger = msg.replyTo;
				// 发送命令
				String str_output_xml = String.valueOf(msg.obj);
				// The command text decides, after sending, whether the service should shut down.
				String strcommand = Tool.splitStringByKeyword(str_output_xml, "<command>", "</command>");
				if (socket != null && !socket.isClosed()) {
					try {
						// Autoflush is on, so println sends the XML at once instead of leaving it
						// buffered.
						PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
						pw.println(str_output_xml);
					} catch (IOException e) {
						if (showTag)
							e.printStackTrace();
					}
					// 退出时终止该服务
					if (strcommand.equals("退出")) {

						// An exit command is still written to the server first; only then is the
						// login flag cleared and the service stopped.
						isOpenNet = false;
						socket = null;
						AppConstants.isLogin = false;
						stopSelf();

					}

				} else {
					if (showTag)
						Log.d(TAG, "网络没有连接!");
				}

				break;
			case 1:

				if (showTag)
					Log.d(TAG, "关闭服务器连接");
				cMessenger = msg.replyTo;

				// Only the thread references are cleared here; nothing is interrupted.
				if (IMServerThread != null)
					IMServerThread = null;
				if (IMReceiveThread != null)
					IMReceiveThread = null;
				// Login is cleared and the service stops only when a socket exists; with no socket
				// this command just clears the references.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						if (showTag)
							e.printStackTrace();
					}
					AppConstants.isLogin = false;
					isOpenNet = false;
					socket = null;
					stopSelf();
				}
				break;
			}
		};
	};

	/**
	 * Starts one thread that never returns on its own; it ends only when isStopped is seen after a
	 * sleep.
	 */
	public void receive_ws() {
		// 轮询WS接收消息
		new Thread() {
			public void run() {
				while (true) {
					if (showTag)
						Log.d(TAG, "Service接收WS消息...");

					try {
						// The wait comes before the work, so the first poll happens 20 seconds
						// after the service starts.
						sleep(20000);
					} catch (Exception e1) {
						if (showTag)
							e1.printStackTrace();
					}
					if (isStopped)
						return;

					// Empty or null credentials are reloaded from stored preferences before each
					// poll.
					if (AppConstants.USERID == null || AppConstants.PWD == null
							|| AppConstants.USERID.equals("")
							|| AppConstants.PWD.equals("")) {

						EgPreference EP = EgPreference
								.getInstance(IMService.this);
						String PREFERENCE_NAME = getPackageName() + "_preferences";
						IMService.this
								.getSharedPreferences(PREFERENCE_NAME,
										MODE_PRIVATE);

						AppConstants.USERID = EP.getLoginName();
						AppConstants.PWD = EP.getPassword();
					}
					try {
						if (showTag)
							Log.i(TAG, "IMService Webservice方式收到消息");
						// The value "1" only seeds the paging loop; with no credentials it becomes
						// empty and this round sends no request.
						String str_have_more = "1";
						if (AppConstants.USERID == null
								|| AppConstants.PWD == null
								|| AppConstants.USERID.equals("")
								|| AppConstants.PWD.equals(""))
							str_have_more = "";

						// Pages through the server queue until the response carries an empty
						// have_more_msg or the service is destroyed. Any exception leaves this inner
						// loop, and the outer loop retries after its next 20-second sleep.
						while (!str_have_more.equals("") && !isStopped) {

							// A new webservice client is used for each page, and the same one
							// sends the acknowledgements for that page.
							webservice ws = new webservice();
							String str_req = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
									+ "<NorriNix><request><command>我的消息</command><subsys_id>egim</subsys_id>"
									+ "<get_xml>1</get_xml></request></NorriNix>";
							String str_result = ws.getWsData(
									AppConstants.USERID, AppConstants.PWD,
									str_req);
							if (showTag) {
								Log.i(TAG, "user->" + AppConstants.USERID);
								Log.d(TAG, "WS接收到数据....");
								Log.d(TAG, str_result);
							}
							String str_status = Tool.splitStringByKeyword(
									str_result, "<ResStatus>", "</ResStatus>");
							// Only status "1" is parsed, but have_more_msg is still read below
							// whatever the status.
							if (str_status.equals("1")) {

								// The command tag is rewritten before parsing, so the parser sees
								// the plain message command.
								str_result = str_result.replace(
										"<command>我的消息</command>",
										"<command>消息</command>");
								InputStream inputStream = new ByteArrayInputStream(
										str_result.getBytes());
								List<Response> posts;
								posts = PullPersonService
										.getDatas(inputStream);
								// Element 0 holds the text before the first response tag, so post
								// i maps to element i+1; two responses give an array of three.
								String[] post_xml = str_result.split("<response>");
								for (Response p : posts) {
									// These values are cut from the current post's own
									// <response> block, so each post reads its own tags.
									String str_post = post_xml[posts.indexOf(p) + 1];
									send_source_file = Tool
											.splitStringByKeyword(str_post,
													"<send_source_file>",
													"</send_source_file>");
									send_rand = Tool.splitStringByKeyword(
											str_post, "<send_rand>",
											"</send_rand>");
									msg_id = Tool.splitStringByKeyword(
											str_post, "<msg_id>", "</msg_id>");

									String file_type = Tool
											.splitStringByKeyword(str_post,
													"<file_type>",
													"</file_type>");

									// Reset for each post so news details never carry over from an
									// earlier post.
									newdetails = "";
									boolean hasFileType = file_type != null;
									if (file_type.equals("")) {
										hasFileType = false;
									} else {
										hasFileType = true;
									}

									if (hasFileType) {
										// Only file types containing "news" gather detail blocks.
										if (file_type.contains("news")) {
											newdetails = getNewsStr(str_post)
													.toString();
										}
									}

									if (send_rand
											.contains(ChatActivity.gpsTag)) {
										locate_x = Tool.splitStringByKeyword(
												str_post, "<locate_x>",
												"</locate_x>");
										locate_y = Tool.splitStringByKeyword(
												str_post, "<locate_y>",
												"</locate_y>");
									}

									// Text is the default type when no other case applies.
									String msgtype = ChatActivity.txtTag;
									String content = p.getContent();
									friend_user = p.getSend_user();
									// System messages become either text or news; no message id is
									// stored for them.
									if (p.getIssys() == 1) {
										// 系统消息

										if (newdetails != null
												&& !newdetails.equals("")) {
											content = content + newdetails;
											msgtype = ChatActivity.newsTag;
										}
										// 存库
										Msg msg = new Msg(friend_user, content,
												msgtype, p.getSend_time(), "IN");
										insert(msg);

										getNotify("1", msg, msgtype);

									} else {

										// Checks run in a fixed order, audio then file then image
										// then GPS, so the first tag found in send_rand wins.
										if (send_rand
												.contains(ChatActivity.audioTag)) {
											msgtype = ChatActivity.audioTag;
										} else if (send_rand
												.contains(ChatActivity.fileTag)) {
											msgtype = ChatActivity.fileTag;
										} else if (send_rand
												.contains(ChatActivity.imageTag)) {
											msgtype = ChatActivity.imageTag;
										} else if (send_rand
												.contains(ChatActivity.gpsTag)) {
											// A GPS message missing either coordinate stays typed
											// as text.
											if (locate_y == null
													|| locate_x == null
													|| locate_y.equals("")
													|| locate_x.equals("")) {

											} else {
												// Coordinates are appended to the content as tags so
												// they are stored with the message row.
												content = p.getContent()
														+ "<locate_x>"
														+ locate_x
														+ "</locate_x>"
														+ "<locate_y>"
														+ locate_y
														+ "</locate_y>";

												msgtype = ChatActivity.gpsTag;
											}

										}

										// News details override any type chosen above.
										if (newdetails != null
												&& !newdetails.equals("")) {
											content = content + newdetails;
											msgtype = ChatActivity.newsTag;
										}

										// 存库
										Msg msg = new Msg(friend_user, content,
												msgtype, p.getSend_time(), "IN");
										msg.setMsgId(msg_id);
										insert(msg);

										getNotify("", msg, msgtype);

									}

									// 返回WS消息回复
									String reply_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix>"
											+ "<request><command>消息回复</command><msg_id>"
											+ msg_id
											+ "</msg_id>"
											+ "<subsys_id>egim</subsys_id></request></NorriNix>";
									// The acknowledgement is sent once the message is stored and
									// notified; its reply is only logged.
									String strb = ws.getWsData(
											AppConstants.USERID,
											AppConstants.PWD, reply_xml);
									if (showTag) {
										Log.d(TAG, "back user->"
												+ AppConstants.USERID);
										Log.i(TAG, reply_xml);
										Log.i(TAG, strb);
									}

								}

							}
							// An empty or missing have_more_msg ends the paging loop; otherwise
							// the next page is fetched after a five-second pause.
							str_have_more = Tool
									.splitStringByKeyword(str_result,
											"<have_more_msg>",
											"</have_more_msg>");
							sleep(5000);
						}
					} catch (Exception e) {
						if (showTag)
							e.printStackTrace();
					}

				}

			}
		}.start();
	}

	/**
	 * Counts closing detail tags, then on each pass reads a detail from the remaining text and
	 * drops everything through the first closing tag; for example,
	 * "<detail>a</detail><detail>b</detail>" leaves "<detail>b</detail>" after the first pass.
	 * Each detail read is wrapped back in its tags.
	 */
	public StringBuffer getNewsStr(String strXml) {
		StringBuffer newsdetails = new StringBuffer();
		int detailCount = Tool.returnNumberByKeyword(strXml, "</detail>");
		String detail;
		for (int i = 0; i < detailCount; i++) {
			detail = Tool.splitStringByKeyword(strXml, "<detail>", "</detail>");
			newsdetails.append("<detail>");
			newsdetails.append(detail);
			newsdetails.append("</detail>");
			strXml = strXml.substring(strXml.indexOf("</detail>")
					+ "</detail>".length());
		}
		if (showTag)
			Log.i(TAG, "newsdetails " + newsdetails);
		return newsdetails;
	}

	/**
	 * 存入数据库消息
	 * 
	 * @param message
	 */
	private void insert(Msg message) {
		// A new DAO is made on every call; the keys are the column names and the returned row id
		// is only logged.
		MsgInfoDao msgdb = new MsgInfoDao(IMService.this);
		ContentValues values = new ContentValues();
		values.put("userid", message.getUserid());
		values.put("msg", message.getMsg());
		values.put("type", message.getType());
		values.put("date", message.getDate());
		values.put("froms", message.getFroms());
		values.put("msgid", message.getMsgId());
		long rowid = msgdb.insert(values);
		if (showTag)
			Log.d(TAG, "保存消息->ID:" + rowid);
	}

	/**
	 * 响铃提示消息
	 * 
	 * @param m
	 */
	private void getNotify(String issys, Msg m, String Mtype) {
		// 获取通知管理服务
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The ticker is chosen by the first media tag found in the stored type, and plain text
		// falls back to the message body.
		Notification notification = new Notification();
		notification.icon = R.drawable.icon;

		if (m.getType().contains(ChatActivity.fileTag)) {
			notification.tickerText = m.getUserid() + ":" + "发来[文件]";
		} else if (m.getType().contains(ChatActivity.imageTag)) {
			notification.tickerText = m.getUserid() + ":" + "发来[图片]";
		} else if (m.getType().contains(ChatActivity.audioTag)) {
			notification.tickerText = m.getUserid() + ":" + "发来[语音]";
		} else if (m.getType().contains(ChatActivity.gpsTag)) {
			notification.tickerText = m.getUserid() + ":" + "发来[位置]信息";
		} else if (m.getType().contains(ChatActivity.newsTag)) {
			notification.tickerText = m.getUserid() + ":" + "发来[图文]信息";
		} else {
			notification.tickerText = m.getUserid() + ":" + m.getMsg();
		}
		// 过滤detail标签
		String strmsg = notification.tickerText.toString();
		int i_pos = strmsg.indexOf("<detail>");
		// Cutting at the first detail or locate tag keeps raw XML added to the content out of the
		// ticker.
		if (i_pos > 0) {
			strmsg = strmsg.substring(0, i_pos);
		}

		// 过滤位置标签
		i_pos = strmsg.indexOf("<locate>");
		if (i_pos > 0) {
			strmsg = strmsg.substring(0, i_pos);
		}

		notification.tickerText = strmsg;

		notification.when = System.currentTimeMillis();

		// Hint "1" with type "0" or "1" plays a bundled sound, and any other type uses the system
		// default.
		if (str_hint.equals("1")) {
			if (str_soundtype.equals("0")) {
				notification.sound = Uri.parse("android.resource://"
						+ getPackageName() + "/" + R.raw.wind1);
			} else if (str_soundtype.equals("1")) {
				notification.sound = Uri.parse("android.resource://"
						+ getPackageName() + "/" + R.raw.wind4);
			} else {

				// This assignment replaces the defaults, so vibration is ORed in afterwards.
				notification.defaults = Notification.DEFAULT_SOUND;
			}
		}
		// 用户选择震动提醒
		if (str_verb.equals("1"))
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		// Lights are used only when both sound and vibration are off.
		if (!str_verb.equals("1") && !str_hint.equals("1"))
			notification.defaults |= Notification.DEFAULT_LIGHTS;

		Intent intent = new Intent(this, ChatActivity.class);
		// A fresh action makes each Intent differ under Intent.filterEquals, so the PendingIntent
		// carries this call's extras.
		intent.setAction(System.currentTimeMillis() + "");

		intent.putExtra("USERID", AppConstants.USERID);
		intent.putExtra("friend_user", friend_user);
		// friend_user is the field last set by the polling thread, which is the sender of the
		// message being notified.
		intent.putExtra("friend_name", friend_user);

		// PendingIntent的第一个参数为Context，第二个为requestCode，第三个为Intent，第四个为flags
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);

		String str_title = "您收到消息！";
		// Only the value "1", passed for system messages, changes the title.
		if (issys.equals("1")) {
			str_title = "您收到系统消息！";
		}

		notification.setLatestEventInfo(this, str_title, notification.tickerText,
				contentIntent);

		// 用户点击后清除消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Every notification uses id 0, so a new message replaces the previous one in the status
		// bar.
		notificationManager.notify(0, notification);
	}
}
