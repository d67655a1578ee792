/*
 * Runs the chat screen for one conversation between the signed-in user and one friend. It loads
 * stored messages into a list and sends text, location, photo, file and voice messages as XML
 * requests. Every outgoing message gets a send_rand key (a type tag, a time tag and the current
 * milliseconds) and a record "key-friend" in AppConstants.msgSend, with "_FILESEND" appended for
 * uploads. Server replies arrive through doMethod, which sets sendrnd or sendover and posts to
 * handler; handler then marks the stored row "_OVER" or "_ERROR", drops the record and starts the
 * next queued upload. Uploads wait in fileSend and are sent by SendThread in 5 KB Base64 chunks,
 * one chunk per server reply.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.norrinix.platform.adapter.ChatMsgViewAdapter;

import com.android.xcy.carstudy.R;
import com.welvelix.client.db.MsgInfoDao;
import com.welvelix.client.db.SortDao;
import com.welvelix.client.entity.Msg;
import com.welvelix.client.entity.Response;
import com.welvelix.client.entity.SortModel;
import com.welvelix.client.tools.FileUtils;
import com.welvelix.client.tools.TimeRender;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.tools.Util;
import com.welvelix.client.util.ActivityCallBridge;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;
import com.welvelix.client.util.PullPersonService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 聊天窗体的实现
 */
public class ChatActivity extends Activity implements ActivityCallBridge.OnMethodCallback{
	/**
	 * Request codes given to startActivityForResult; onActivityResult switches on them to tell
	 * which launched screen has returned.
	 */
	protected static final int RESULT_SPEECH = 1;
	protected static final int RESULT_FILE = 2;
	protected static final int RESULT_FILESEND = 3;
	protected static final int RESULT_IMAGEALBUM = 4;
	protected static final int RESULT_IMAGETAKE = 5;
	protected static final int RESULT_GPS = 6;
	
	// 调试标记
	private static final String TAG = "EGIM_ChatActivity";
	// 聊天窗口标记
	public static ChatActivity instance = null;

	// 消息类型前缀
	public static String fileTag = "FILE";
	/**
	 * Tags that begin a send_rand key, which is tag + timeTag + current milliseconds, e.g. "TXT
	 * sendtm1700000000000". doMethod tests these prefixes: IMAGE, FILE and AUDIO keys go to
	 * sendover, while TXT and LOCATE keys go to sendrnd.
	 */
	public static String imageTag = "IMAGE";
	public static String audioTag = "AUDIO";
	public static String txtTag = "TXT";
	public static String newsTag = "NEWS";
	public static String gpsTag = "LOCATE";
	public static String timeTag = " sendtm";
	// 内容变更监听器列表
	public static List<MyContentObserver> mcolist = new ArrayList<MyContentObserver>();
	// 聊天窗口状态
	public static boolean isClient = false;
	/**
	 * Set in onResume and cleared in onPause, these static fields record whether a chat screen is
	 * in the foreground and which friend it shows.
	 */
	public static String isFriend = null;

	// 界面控件
	private TextView titleText;
	private Button btsend;
	private EditText msgText;
	private ImageButton btnSpeak;
	/**
	 * Hold-to-record button shown in voice mode; its touch listener starts recording on press and
	 * sends or discards the recording on release.
	 */
	private Button btVioce;
	private ImageButton right_btn;
	private LinearLayout externalBtns;
	private Button externalBtn;
	// 底部
	private RelativeLayout bl_send;
	private ListView listview;

	/**
	 * pUSERID is the signed-in user (intent extra, else AppConstants.USERID); friend_user is the
	 * other side and keys every query, record and request; friend_name is the title and falls back
	 * to friend_user.
	 */
	private String pUSERID, friend_user, friend_name;

	/**
	 * Flipped by btnSpeak: while true a tap shows the text field and hides the voice button, while
	 * false a tap does the reverse.
	 */
	public boolean isVoice = true;

	/**
	 * mFileName is the path of the current or last recording; mRecorder is non-null only from a
	 * successful prepare in startVoice until stopVoice.
	 */
	private String mFileName = null;
	private MediaRecorder mRecorder = null;

	// 消息列表适配器
	private ChatMsgViewAdapter mAdapter;
	// 消息记录列表数据
	private List<Msg> listMsg = new ArrayList<Msg>();
	// 消息记录数据访问
	private MsgInfoDao msgdao;
	// 分类数据访问
	private SortDao sortdao;
	//文件发送列表
	public List<String> fileSend=new ArrayList<String>();
	
	/**
	 * sendover holds the key of the current upload, with "start" appended while its chunks are
	 * still going out; an empty value means no upload is pending, so back closes the screen
	 * directly. sendrnd holds the key of a text or location message whose reply has just arrived,
	 * and it is cleared once handler marks that message.
	 */
	public String sendover="";
	public String sendrnd="";
	/**
	 * Target file for the camera, set in handleBtns before launch, then replaced by the path
	 * Tool.getSmallBitmap returns.
	 */
	private String photoPath;
	/**
	 * Observer registered in onCreate and kept in mcolist until onDestroy unregisters it.
	 */
	public MyContentObserver mco;
	/**
	 * Most recently started upload thread; doMethod reads its position to tell a chunk reply from
	 * a final reply.
	 */
	private SendThread sendthread;
	
	// 接收信息Handler
	public Handler handler = new Handler() {
		// Runs on the thread that built the activity, so background threads and doMethod post here
		// to touch views. Each message first refreshes the adapter, then what selects the action:
		// 0 shows obj as a toast, 1 opens the friend's profile, 2 marks a send as failed, 3
		// reloads the list, and 4 marks a send as delivered and starts the next queued upload.
		@Override
		public void handleMessage(Message msg) {
			mAdapter.notifyDataSetChanged();
			switch (msg.what) {
				// 结果提示
				case 0:
					Toast.makeText(ChatActivity.this, ""+msg.obj, Toast.LENGTH_SHORT).show();
					break;
				// 进入用户资料
				case 1:
					if(AppConstants.Debug) Log.i(TAG, "无网络连接的状态进入个人资料");
					InfoXiaohei.type = "2";
					// 通讯录数据
					SortModel tmpsort = sortdao.querySort(AppConstants.USERID, friend_user);
					if(AppConstants.Debug) Log.i(TAG, "用户资料sort  "+tmpsort);
					// A friend missing from the local contacts still gets a profile screen, built
					// from only the user id and name.
					if (tmpsort == null) {
						tmpsort = new SortModel();
						tmpsort.setUser(friend_user);
						tmpsort.setName(friend_name);
					}

					Intent intent = new Intent(ChatActivity.this,
							InfoXiaohei.class);
					intent.putExtra("type", InfoXiaohei.type);
					
					intent.putExtra("user_name", tmpsort.getUser());
					intent.putExtra("user_nick", tmpsort.getNick());
					intent.putExtra("user_email", tmpsort.getEmail());
					intent.putExtra("user_phone", tmpsort.getPhone());
					intent.putExtra("user_memo", tmpsort.getMemo());
					intent.putExtra("user_org", tmpsort.getOrg());
					intent.putExtra("user_face", tmpsort.getUser_head());
					intent.putExtra("user_status", tmpsort.getStatus());
					startActivity(intent);
					break;
				case 2:
					if(AppConstants.Debug) Log.i(TAG, "无网络连接的状态发送消息");
					// obj is a record "key-user", possibly with "_FILESEND" after it; e.g. "TXT
					// sendtm1700000000000-friend1" gives sendrand "TXT sendtm1700000000000" and
					// touser "friend1". The split uses the first "-", and the key itself never
					// contains one.
					String msgrecord = msg.obj + "";
					String sendrand = msgrecord.substring(0,msgrecord.indexOf("-"));
					String touser = msgrecord.substring(msgrecord.indexOf("-") + "-".length());
					if(touser.contains("_FILESEND")){
						touser = touser.substring(0,touser.indexOf("_FILESEND"));
					}
					if (sendrand != null && !sendrand.equals("") && touser != null && !touser.equals("")) {
						// The stored row is found by its key and its froms gets "_ERROR" appended,
						// e.g. "OUT" becomes "OUT_ERROR"; the list reloads only when the failure
						// belongs to this conversation.
						Msg msgs = msgdao.queryMsg("type", sendrand, touser, AppConstants.USERID);
						msgs.setFroms(msgs.getFroms() + "_ERROR");
						msgdao.update(msgs, "type", sendrand, touser, AppConstants.USERID);
						if(touser.equals(friend_user)){
							refreshmsg();
						}
					}
					
					// Removes the first pending record with the same key, so that send is no
					// longer waiting for a reply.
					Iterator<String> sListIterators = AppConstants.msgSend.iterator();
					while(sListIterators.hasNext()){
						String msgrecords = sListIterators.next();
						String sendrnds=msgrecords.substring(0,msgrecords.indexOf("-"));
						if(sendrnds.equals(sendrand)){
							sListIterators.remove();
							break;
						}
					}
					//清空文件发送列表
					if(fileSend!=null && fileSend.size()>0){
						fileSend.clear();
						sendover="";
					}
					if(sendrnd!=null && !sendrnd.equals("")){
						sendrnd="";
					}
					Toast.makeText(ChatActivity.this, "网络连接不可用！", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					refreshmsg();
					break;
				case 4:
					if(AppConstants.Debug) Log.i(TAG, "执行检测发送消息回去");
					// Matches the reply against pending records. A text or location key in sendrnd
					// is tried before the upload key in sendover, and at most one record is
					// removed per reply.
					Iterator<String> sListIterator = AppConstants.msgSend.iterator();
					while(sListIterator.hasNext()){
						String msgrecords = sListIterator.next();
						String sendrnds=msgrecords.substring(0,msgrecords.indexOf("-"));
						String sendrndss="";
						//判断是不是文件发送
						if(sendrnd!=null && !sendrnd.equals("")){
							sendrndss=sendrnd;
						}else if(sendover!=null && !sendover.equals("")){
							sendrndss=sendover;
						}
						// The matched row gets "_OVER" appended to froms, e.g. "OUT" becomes
						// "OUT_OVER", and the record leaves msgSend.
						if(sendrnds.equals(sendrndss)){
							sListIterator.remove();
							String tousers = msgrecords.substring(msgrecords.indexOf("-") + "-".length());
							if(tousers.contains("_FILESEND")){
								tousers = tousers.substring(0,tousers.indexOf("_FILESEND"));
							}
							Msg msgs = msgdao.queryMsg("type", sendrnds, tousers, AppConstants.USERID);
							msgs.setFroms(msgs.getFroms() + "_OVER");
							msgdao.update(msgs, "type", sendrnds, tousers, AppConstants.USERID);
							if(AppConstants.Debug) Log.i(TAG, "获取信息回复并修改数据库");
							sendrnd="";
							break;
						}
					}
					
					// Removes the queued upload whose key equals sendover and starts the new head
					// of the queue. A key still carrying the "start" suffix never matches, so a
					// running upload stays queued. E.g. queue [A, B] with sendover "A": A is
					// removed, B starts, and sendover becomes B's key + "start".
					if(fileSend!=null && fileSend.size()>0){
						for (int i = 0; i < fileSend.size(); i++) {
							String type=fileSend.get(i).substring(0,fileSend.get(i).indexOf("<file_type>"));
							if(type.equals(sendover)){
								fileSend.remove(i);
								sendover="";
								if(fileSend.size()>=1){
									sendFile(fileSend.get(0));
									sendover=fileSend.get(0).substring(0,fileSend.get(0).indexOf("<file_type>"))+"start";
								}
							}
						}
					}
					refreshmsg();
					break;
			}
		}
	};

	// 数据窗体建立方法
	public void onCreate(Bundle savedInstanceState) {
		// Reads the user and friend from the intent, loads this conversation from the database,
		// registers the change observer and wires every button. The bottom bar is hidden when the
		// screen is opened with a fromSrv extra or when no login is stored.
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);  
		// 隐藏软键盘
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		// 加载窗体
		setContentView(R.layout.formclient);

		// 窗体指向生成
		ChatActivity.instance = this;
		// 获取用户ID
		pUSERID = getIntent().getStringExtra("USERID");

		// Falls back to the globally stored user id, and fills that global in when only the intent
		// carries one.
		if (pUSERID == null) {
			pUSERID = AppConstants.USERID;
		}

		if (AppConstants.USERID == null) {
			AppConstants.USERID = pUSERID;

		}
		
		// 获取朋友用户ID
		friend_user = getIntent().getStringExtra("friend_user");
		friend_name = getIntent().getStringExtra("friend_name");
		if (friend_name == null) {
			friend_name = friend_user;
		}
		if(AppConstants.Debug) Log.i(TAG, "pUSERID =" + pUSERID);
		if(AppConstants.Debug) Log.i(TAG, "friend_user=" + friend_user);
		if(AppConstants.Debug) Log.i(TAG, "friend_name=" + friend_name);


		// 创建数据库
		if (Main.instance != null) {
			// Reuses the main screen's data-access objects when that screen exists; otherwise this
			// screen opens its own.
			msgdao = Main.instance.msgdao;
			sortdao = Main.instance.sortdao;
		} else {
			msgdao = new MsgInfoDao(this);
			sortdao = new SortDao(this);
		}
		if(AppConstants.Debug) Log.i(TAG, "开始数据库--->" + pUSERID);
		msgdao.creat(friend_user, pUSERID);
		
		// 查询消息列表
		listMsg = msgdao.queryAll(friend_user, pUSERID);
		
		// 注册消息观察器
		mco = new MyContentObserver();
		// Any change under the message provider URI, including descendant URIs, reloads this
		// conversation through the observer.
		mcolist.add(mco);
		Uri uri = Uri.parse("content://com.welvelix.client.Msgprovider");
		getContentResolver().registerContentObserver(uri, true, mco);

		// 消息显示列表
		listview = (ListView) findViewById(R.id.formclient_listview);
		// Always scrolling to the bottom keeps the newest message in view as rows are added.
		listview.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mAdapter = new ChatMsgViewAdapter(this, listMsg, msgdao,sortdao);
		listview.setAdapter(mAdapter);

		//外部按钮
		externalBtns=(LinearLayout)findViewById(R.id.externalBtns);
		// The button toggles the extra buttons and switches its label between "-" and "+".
		externalBtns.setVisibility(View.GONE);
		externalBtn=(Button)findViewById(R.id.externalBtn);
		externalBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				if(externalBtns.getVisibility()==View.GONE){
					externalBtns.setVisibility(View.VISIBLE);
					externalBtn.setText("-");
				}else if(externalBtns.getVisibility()==View.VISIBLE){
					externalBtns.setVisibility(View.GONE);
					externalBtn.setText("+");
				}
			}
			
		});
		
		// 标题名显示
		titleText = (TextView) findViewById(R.id.tvTitleName);
		titleText.setText(friend_name);

		// 消息文字输入
		msgText = (EditText) findViewById(R.id.formclient_text);

		btnSpeak = (ImageButton) findViewById(R.id.btnSpeak);

		btVioce = (Button) findViewById(R.id.btn_voice);

		right_btn=(ImageButton)findViewById(R.id.right_btn);
		// Sends a profile-request command for the friend. sendMessages checks for a network only
		// on the send-message command, so this request skips that check. type becomes "1" when the
		// friend is not in the local contacts, else "2".
		right_btn.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				InfoXiaohei.type= "2";
			
				// 通讯录数据
				SortModel tmpsort = sortdao.querySort(AppConstants.USERID, friend_user);
				
				if(tmpsort==null){
					InfoXiaohei.type= "1";
				}
			    String message="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			    	+"<NorriNix>"
			    	+"<request>"
			    	+"<command>用户资料</command>"
			    	+"<user_friend>"+friend_user+"</user_friend>"
			    	+"<get_xml>1</get_xml>"
			    	+"<subsys_id>egim</subsys_id>"
			    	+"</request>"
			    	+"</NorriNix>";
			    sendMessages(message);
			}	
		});
		
		//判断跳转聊天窗口不需要显示用户资料按钮
		String fromsrv=getIntent().getStringExtra("fromSrv");
		// When opened with a non-empty fromSrv extra, the screen hides the profile button and the
		// whole bottom input bar, leaving the history read-only.
		if (fromsrv != null && !fromsrv.equals("")) {
			right_btn.setVisibility(View.INVISIBLE);
			bl_send = (RelativeLayout) findViewById(R.id.rl_bottom);
			bl_send.setVisibility(View.GONE);
		}
		//判断跳转聊天窗口时没有登陆状态不需要显示用户资料按钮
		if(AppConstants.USERID == null || AppConstants.PWD == null ){
			right_btn.setVisibility(View.INVISIBLE);
			bl_send = (RelativeLayout) findViewById(R.id.rl_bottom);
			bl_send.setVisibility(View.GONE);
		}
		
		// Switches between the text field and the hold-to-record button, changing the button image
		// to match.
		btnSpeak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isVoice) {
					isVoice = isVoice ? false : true;
					msgText.setVisibility(View.VISIBLE);
					btVioce.setVisibility(View.GONE);
					btnSpeak.setBackgroundResource(R.drawable.chatting_setmode_voice_btn_normal);
				} else {
					isVoice = isVoice ? false : true;
					msgText.setVisibility(View.GONE);
					btVioce.setVisibility(View.VISIBLE);
					btnSpeak.setBackgroundResource(R.drawable.chatting_setmode_keyboard_btn_normal);
				}
			}
		});
		
		// Returns false in every case, so the event is never consumed here.
		btVioce.setOnTouchListener(new View.OnTouchListener() {
			// 按下按钮的时间
			private long startMili = 0;

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// 按下按钮，开始录制音频
					case MotionEvent.ACTION_DOWN:
						startMili = System.currentTimeMillis();
						startVoice();
						break;
					// 松开按钮，录制完成
					case MotionEvent.ACTION_UP:
						// mRecorder is null when startVoice could not prepare the recorder, so
						// there is nothing to stop or send.
						if (mRecorder == null) {
							break;
						}
						long endMili = System.currentTimeMillis();
						// A press held over one second is sent, e.g. 1500 ms. A shorter press,
						// e.g. 400 ms, sleeps the remaining 600 ms on the UI thread before
						// stopping, and nothing is sent.
						if ((endMili - startMili) > 1000) {//时间长的就发送语音
							stopVoice();
	
							// Audio waits in fileSend like a file, so it starts only when no other
							// upload is running.
							String msg=audioTag+timeTag+System.currentTimeMillis();
							// Queue entries take the form
							// key<file_type>type<filepath>path<filesname>name, which
							// sendFile(String) and handler case 4 split on these markers.
							fileSend.add(msg+"<file_type>mp3<filepath>"+mFileName+"<filesname>"+FileUtils.getFileName(mFileName));
							listMsg.add(new Msg(pUSERID, mFileName, msg ,TimeRender.getNowDateStr(),"OUT"));
							msgdao.insert(new Msg(pUSERID,mFileName, msg, TimeRender.getNowDateStr(),"OUT"), friend_user, pUSERID);
							mAdapter.refresh(listMsg);
							String record = msg + "-" + friend_user+"_FILESEND";
							AppConstants.msgSend.add(record);
							sendFile("mp3", msg, mFileName, FileUtils.getFileName(mFileName));
						} else {
							try {
								Thread.sleep(1000 - (endMili - startMili));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							stopVoice();
						}
						break;
	
					default:
						break;
				}
				return false;
			}
		});

		// 消息发送按钮
		btsend = (Button) findViewById(R.id.formclient_btsend);

		// 消息发送函数
		btsend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String msg = msgText.getText().toString();
				if (msg.length() > 0) {
					// This key becomes both the stored row's key and the request's send_rand, so
					// the reply can be traced back to this row.
					String msgrand=txtTag+timeTag+System.currentTimeMillis();
					listMsg.add(new Msg(pUSERID, msg, msgrand, TimeRender.getNowDateStr(),"OUT"));
					// 插入消息记录
					msgdao.insert(new Msg(pUSERID, msg, msgrand, TimeRender.getNowDateStr(),"OUT"), friend_user, pUSERID);
					// 更新消息列表
					mAdapter.notifyDataSetChanged();

					 try {  
			             // Any "]]>" in the text is split across two CDATA sections so it cannot
			             // end the section early, e.g. "a]]>b" becomes "a]]]]><![CDATA[>b".
			             String message="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			            	+"<NorriNix>"
			            	+"<request>"
			            	+"<command>发送消息</command>"
			            	+"<file_type>txt</file_type>"
			            	+"<to_user>"+friend_user+"</to_user>"
			            	+"<content><![CDATA["+ msg.replace("]]>", "]]]]><![CDATA[>")+ "]]></content>"
			            	+"<send_rand>"+msgrand+"</send_rand>"
			            	+"<get_xml>1</get_xml>"
			            	+"<subsys_id>egim</subsys_id>"
			            	+"</request>"
			            	+"</NorriNix>";
			             // The pending record is added before the request goes out, so handler
			             // case 2 or 4 can find it.
			             String record = msgrand+"-"+friend_user;
			             AppConstants.msgSend.add(record);
			             sendMessages(message);
	        		 } catch (Exception e) {
				
	        			 e.printStackTrace();	
	        		 }
				}else{
	        		 Toast.makeText(getApplicationContext(), "不能发送空消息！", Toast.LENGTH_SHORT).show();
	        	 }
				msgText.setText("");
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// A file path picked on the FormFiles screen is queued and uploaded; a path without a
			// dot is refused with a toast.
			case RESULT_FILE:
				if (resultCode == RESULT_OK && data != null) {
					String filepath = data.getStringExtra("filepath");
					int index = filepath.lastIndexOf(".");
					if(index==-1){
						Message msgs = new Message();
						msgs.what = 0;
						msgs.obj ="请选择正确的文件！";
						handler.sendMessage(msgs);
						break;
					}
					// Extension and name come from the last dot and the last slash, e.g.
					// "/sdcard/doc/a.pdf" gives type "pdf" and name "a.pdf".
					String file_type = filepath.substring(index + (".".length()));
					String filesname = filepath.substring(filepath.lastIndexOf("/")+1);
					String msg=fileTag+timeTag+System.currentTimeMillis();
					// Marks the upload as running, so back asks for confirmation before leaving.
					sendover=msg+"start";
					String msag=msg+"<file_type>"+file_type+"<filepath>"+filepath+"<filesname>"+filesname;
					fileSend.add(msag);
					listMsg.add(new Msg(pUSERID, filepath, msg, TimeRender.getNowDateStr(),"OUT"));
					msgdao.insert(new Msg(pUSERID, filepath, msg, TimeRender.getNowDateStr(),"OUT"), friend_user, pUSERID);
					mAdapter.notifyDataSetChanged();
					String record = msg + "-" + friend_user+"_FILESEND";
        			AppConstants.msgSend.add(record);
					sendFile(file_type, msg, filepath, filesname);

				}
				break;
	
			// Returned from the Exit screen after back was pressed with an upload pending. A
			// "stopsend" answer trims the running suffix. Then every queued upload that still has
			// a pending record is marked "OUT_ERROR" and its record dropped, a reload is posted,
			// and the screen closes.
			case RESULT_FILESEND:
				if (resultCode == RESULT_OK && data != null) {
					String stopsend = data.getStringExtra("filesend");
					if(stopsend.equals("stopsend") && sendover.endsWith("start")){
						// Drops the 5-character "start" suffix, e.g. "FILE
						// sendtm1700000000000start" becomes "FILE sendtm1700000000000";
						// an upload that already ended has nothing to cut.
						sendover=sendover.substring(0, sendover.length()-5);
						mAdapter.notifyDataSetChanged();
					}
					for (int i = 0; i < fileSend.size(); i++) {
						String msgrnd = fileSend.get(i).substring(0, fileSend.get(i).indexOf("<file_type>"));
						Iterator<String> sListIterator = AppConstants.msgSend.iterator();
						while(sListIterator.hasNext()){
							String msgrecord = sListIterator.next();
							String sendrand = msgrecord.substring(0,msgrecord.indexOf("-"));
							
							if(msgrnd.equals(sendrand)){
								// The user is taken from between the first "-" and "_FILESEND",
								// which every upload record carries.
								String touser = msgrecord.substring(msgrecord.indexOf("-") + "-".length(),msgrecord.indexOf("_FILESEND"));
								Msg msgs = msgdao.queryMsg("type", sendrand, touser, AppConstants.USERID);
								msgs.setFroms("OUT_ERROR");
								msgdao.update(msgs, "type", sendrand, touser, AppConstants.USERID);
								sListIterator.remove();
							}
						}
					}
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
					finish();
				}
				break;
	
			// The picked image's content URI is resolved to a file path through the DATA column,
			// and the path Tool.getSmallBitmap returns is what gets uploaded.
			case RESULT_IMAGEALBUM:
				if (resultCode == RESULT_OK && data != null) {
					Uri originalUri = data.getData();  //获得图片的uri
					//获得图片
					String[] proj = {MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					int column_index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					photoPath = cursor.getString(column_index);
					photoPath=Tool.getSmallBitmap(photoPath);
					int index = photoPath.lastIndexOf(".");
					if(index==-1){
						Message msgs = new Message();
						msgs.what = 0;
						msgs.obj ="请选择正确的文件！";
						handler.sendMessage(msgs);
						break;
					}
					String file_type = photoPath.substring(index + (".".length()));
					String filesname = photoPath.substring(photoPath.lastIndexOf("/")+1);
					String msg=imageTag+timeTag+System.currentTimeMillis();
					sendover=msg+"start";
					String msag=msg+"<file_type>"+file_type+"<filepath>"+photoPath+"<filesname>"+filesname;
					fileSend.add(msag);
					listMsg.add(new Msg(pUSERID,photoPath, msg, TimeRender.getNowDateStr(),"OUT"));
					msgdao.insert(new Msg(pUSERID, photoPath, msg, TimeRender.getNowDateStr(),"OUT"), friend_user, pUSERID);
					mAdapter.notifyDataSetChanged();
					String record = msg + "-" + friend_user+"_FILESEND";
        			AppConstants.msgSend.add(record);
					sendFile(file_type, msg, photoPath, filesname);

				}
				
				break;
	
			// No result intent is needed, because the camera wrote to photoPath, which handleBtns
			// passed as EXTRA_OUTPUT. This key uses "SendTime" in place of timeTag, e.g.
			// "IMAGESendTime1700000000000". It still begins with IMAGE, so doMethod treats its
			// replies as an upload.
			case RESULT_IMAGETAKE:
				if (resultCode==RESULT_OK) {
					photoPath=Tool.getSmallBitmap(photoPath);
					int index = photoPath.lastIndexOf(".");
					if(index==-1){
						Message msgs = new Message();
						msgs.what = 0;
						msgs.obj ="请选择正确的文件！";
						handler.sendMessage(msgs);
						break;
					}
					String file_type = photoPath.substring(index + (".".length()));
					String filesname = photoPath.substring(photoPath.lastIndexOf("/")+1);
					String msg=imageTag+"SendTime"+System.currentTimeMillis();
					sendover=msg+"start";
					String msag=msg+"<file_type>"+file_type+"<filepath>"+photoPath+"<filesname>"+filesname;
					fileSend.add(msag);
					listMsg.add(new Msg(pUSERID,photoPath, msg, TimeRender.getNowDateStr(),"OUT"));
					msgdao.insert(new Msg(pUSERID, photoPath, msg, TimeRender.getNowDateStr(),"OUT"), friend_user, pUSERID);
					mAdapter.notifyDataSetChanged();
					String record = msg + "-" + friend_user+"_FILESEND";
        			AppConstants.msgSend.add(record);
					sendFile(file_type, msg, photoPath, filesname);
					
				}
				break;
	
			// A location message stores the place text followed by locate_x and locate_y tags
			// holding latitude and longitude, and the request sends the same values as separate
			// fields.
			case RESULT_GPS:
				if (resultCode == RESULT_OK && data != null) {
					String myPosition = data.getStringExtra("myPosition");
					String myLatitude = data.getStringExtra("myLatitude");
					String myLongitude=data.getStringExtra("myLongitude");
					String msg=myPosition+"<locate_x>"+myLatitude+"</locate_x>"+"<locate_y>"+myLongitude+"</locate_y>";
					String msgrand=gpsTag+timeTag+System.currentTimeMillis();
					listMsg.add(new Msg(pUSERID, msg, msgrand, TimeRender.getNowDateStr(),"OUT"));
					msgdao.insert(new Msg(pUSERID, msg, msgrand, TimeRender.getNowDateStr(),"OUT"), friend_user, pUSERID);
					String message="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				            	+"<NorriNix>"
				            	+"<request>"
				            	+"<command>发送消息</command>"
				            	+"<file_type>locate</file_type>"
				            	+"<to_user>"+friend_user+"</to_user>"
				            	+"<content>"+myPosition+"</content>"
				            	+"<send_rand>"+msgrand+"</send_rand>"
				            	+"<locate_x>"+myLatitude+"</locate_x>"
				            	+"<locate_y>"+myLongitude+"</locate_y>"
				            	+"<get_xml>1</get_xml>"
				            	+"<subsys_id>egim</subsys_id>"
				            	+"</request>"
				            	+"</NorriNix>";
					String record = msgrand + "-" + friend_user;
        			AppConstants.msgSend.add(record);
					sendMessages(message);
					
				}
				break;
			default:
				break;
		}	
	}

	public void sendFile(String file_type, String msg, String filepath, String filesname) {
		// A thread starts only when this file (or voice note) is the only one queued.
		// Later ones wait in fileSend until handler case 4 starts the head of the queue.
		if(fileSend.size()<=1){
			sendthread = new SendThread(file_type, msg, filepath, filesname);
			sendthread.start();
		}
	}
	/**
	 * Rebuilds the thread arguments from a queue entry and always starts a thread; handler case 4
	 * uses it for the new head of the queue. E.g. "FILE
	 * sendtm1<file_type>pdf<filepath>/sdcard/a.pdf<filesname>a.pdf" gives type "pdf", key "FILE
	 * sendtm1", path "/sdcard/a.pdf" and name "a.pdf".
	 */
	public void sendFile(String filesend) {
		String file_type=Tool.splitStringByKeyword(filesend, "<file_type>", "<filepath>");
		String msg=filesend.substring(0, filesend.indexOf("<file_type>"));
		String filepath=Tool.splitStringByKeyword(filesend, "<filepath>", "<filesname>");
		String filesname_sta="<filesname>";
		String filesname=filesend.substring(filesend.indexOf(filesname_sta)+filesname_sta.length());
		sendthread = new SendThread(file_type, msg, filepath, filesname);
		sendthread.start();
	}

	/**
	 * Opens the album picker, camera, file picker or map screen by view id; each result comes back
	 * to onActivityResult under its request code.
	 */
	public void handleBtns(View v) {
		switch (v.getId()) {
			case R.id.imgalbumBtn:
				Intent getImageByalbum=new Intent(Intent.ACTION_PICK,null);
				getImageByalbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(getImageByalbum,RESULT_IMAGEALBUM);
				break;
			case R.id.imgtakeBtn:
				try {
					Intent intents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// 指定调用相机拍照后的照片存储的路径
					photoPath=getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath();
					File file=new File(photoPath,Tool.getPhotoFileName());
					if(!file.exists()){
						file.createNewFile();
					}
					photoPath=file.getAbsolutePath();
					intents.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
					intents.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));  //这里需要传入的是Uri对象
					startActivityForResult(intents, RESULT_IMAGETAKE);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	
				break;
			case R.id.fileBtn:
	    		Intent f_intent = new Intent(ChatActivity.this, FormFiles.class);
	    		startActivityForResult(f_intent, RESULT_FILE);
				break;
			case R.id.gprsBtn:
				Intent gps_intent = new Intent(this, MyMapsActivity.class);
	    		this.startActivityForResult(gps_intent, RESULT_GPS);
				break;
		}
	}
	public void chat_back(View view) {
		// With no pending upload the screen just closes; otherwise the Exit screen asks first and
		// answers under RESULT_FILESEND.
		if (sendover.equals("")) {
			finish();
		} else {
			Intent intent = new Intent();
			intent.putExtra("filesend", "true");
			intent.setClass(ChatActivity.this, Exit.class);
			startActivityForResult(intent,RESULT_FILESEND);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first back event, as chat_back does, and returns false for every key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (sendover.equals("")) {
				finish();
			} else {
				Intent intent = new Intent();
				intent.putExtra("filesend", "true");
				intent.setClass(ChatActivity.this, Exit.class);
				
				startActivityForResult(intent,RESULT_FILESEND);
			}
		}
		return false;
	}

	public void refreshmsg() {
		
		if(AppConstants.Debug) Log.i(TAG, "刷新数据界面");
		// Replaces the list with a fresh query and hands it to the adapter.
		listMsg = msgdao.queryAll(friend_user, pUSERID);
		mAdapter
				.refresh(listMsg);
	}
	protected void onResume() {

		// Reloads so that messages stored while paused appear, and marks this friend's chat as
		// being in the foreground.
		refreshmsg();
		isClient = true;
		isFriend = friend_user;
		super.onResume();
	}
	protected void onPause() {
		isClient = false;
		isFriend = null;

		super.onPause();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters and forgets the observer, lets the main screen refresh its message list, and
		// asks the upload thread to stop at its next loop check.
		if (mco != null) {
			if(AppConstants.Debug) System.out.println("服务中的：mclssssas "+mcolist.size());
			getContentResolver().unregisterContentObserver(mco);
			mcolist.remove(mco);
			if(AppConstants.Debug) System.out.println("服务中的：mclsas "+mcolist.size());
			mco = null;

		}
		if (Main.instance != null) {
			Main.instance.refreshMessageAdapter();
		}
		if(sendthread!=null){
			sendthread.thread_Exit=true;
		}
	}

	private void startVoice() {
		Util.getInstance();
		// Each recording gets a random UUID name under the app's Record folder. An unmounted card
		// or a folder that cannot be made is only logged, and recording is still attempted.
		mFileName = AppConstants.appdir + "/Record/"
				+ UUID.randomUUID().toString() + ".mp3";
		String state = android.os.Environment.getExternalStorageState();
		if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			if(AppConstants.Debug) Log.i(TAG, "SD Card is not mounted,It is  " + state + ".");
		}
		File directory = new File(mFileName).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			if(AppConstants.Debug) Log.i(TAG, "Path to file could not be created");
		}
		Toast.makeText(getApplicationContext(), "开始录音", Toast.LENGTH_SHORT).show();
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

		// If prepare fails, the recorder is released and left null, which the release handler
		// checks.
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
			// 无法录音：不启动录音机，松开按钮时也不发送
			Toast.makeText(getApplicationContext(), "录音失败", Toast.LENGTH_SHORT).show();
			mRecorder.release();
			mRecorder = null;
			return;
		}

		mRecorder.start();
	}

	private void stopVoice() {
		// Needs a started recorder; the touch handler checks mRecorder before calling.
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;

	}

	// 消息发送
	public void sendMessages(final String content) {
		 if(AppConstants.Debug) Log.i(TAG, content);
        // The network send runs off the UI thread. Without a network a message send is marked failed
        // (handler case 2); other failures are only printed.
        new Thread(){  
            public void run() {  
                try {  
      
                		// Only requests with the send-message command, file chunks included, are
                		// checked for a network. The record rebuilt from send_rand and to_user is
                		// what handler case 2 expects.
                		String command = Tool.splitStringByKeyword(content, "<command>", "</command>");
                		if(command.equals("发送消息")){
                			String sendrnd = Tool.splitStringByKeyword(content, "<send_rand>", "</send_rand>");
                			String touser =Tool.splitStringByKeyword(content, "<to_user>", "</to_user>");
                			String record = sendrnd+"-"+touser;
                			// 无网络时交给 handler 标记发送失败
                			if(!AppConstants.isConnect(ChatActivity.this)){
                				handler.sendMessage(handler.obtainMessage(2, record));
                				return;
                			}
                		}
                        // Sends with the stored user id and password; exceptions are only printed.
                        AppConstants.sendWebMessage(content,AppConstants.USERID,AppConstants.PWD);
                } catch (Exception e) {  
                    e.printStackTrace();  
                }  
            };
        }.start();
	}

	//信息接收函数
	public void doMethod(String content) {
		// Called with a server reply. For each parsed response, send_rand is read from the raw
		// reply text. While an upload thread is still reading its file (position not -1), the
		// reply lets it send the next chunk; otherwise an IMAGE, FILE or AUDIO key becomes
		// sendover. TXT and LOCATE keys become sendrnd. Status 1 posts what 4 with the details,
		// any other status posts a toast, and parse errors are ignored.
		if(AppConstants.Debug) Log.i(TAG, "ChatActivity doMethod: "+content);
		try {
				InputStream inStream = new ByteArrayInputStream(content.getBytes());
				List<Response> responses = PullPersonService.getDatas(inStream);
	    			for (Response response : responses) {
	    				String sendrand=Tool.splitStringByKeyword(content, "<send_rand>", "</send_rand>");
	    				if(sendthread!=null && sendthread.position!=-1){
	    					sendthread.resend=true;
	    				}else if(sendrand.startsWith(imageTag) || sendrand.startsWith(fileTag) || (sendrand.startsWith(audioTag)) && !sendrand.equals("")){
	    					sendover=sendrand;
	    				}
	    				if((sendrand.startsWith(txtTag) || sendrand.startsWith(gpsTag)) && !sendrand.equals("")){
	    					sendrnd=sendrand;
	    				}
	    				if (response.getResstatus() == 1) {
	    					Message msg = new Message();
	    					msg.what = 4;
	    					msg.obj=response.getResdetails();
	    					handler.sendMessage(msg);
		    			} else{
		    				Message msg = new Message();
		    				msg.what = 0;
		    				msg.obj=response.getResdetails();
		    				handler.sendMessage(msg);
		    			}
	    			}
		    			
		}catch (Exception e) {
		}
	}

	/**
	 * 消息记录变更监听器
	 */
	private class MyContentObserver extends ContentObserver {

		/**
		 * The Handler is made on the constructing thread, the UI thread in onCreate, so onChange
		 * runs there and may update the adapter.
		 */
		public MyContentObserver() {
			super(new Handler());

		}

		@Override
		public void onChange(boolean selfChange) {
			if(AppConstants.Debug) System.out.println("ChatActivity：通过内容监听者数据库更新！");
			listMsg = msgdao.queryAll(friend_user, pUSERID);
			mAdapter
					.refresh(listMsg);
		}
	}

	/**
	 * Uploads one file in 5 KB chunks. Each chunk is Base64-encoded and sent as its own request,
	 * and the thread waits for a server reply (resend) before sending the next. thread_Exit stops
	 * it.
	 */
	public class SendThread extends Thread {
		volatile boolean thread_Exit;
		String file_type;
		String msg;
		String filesname;
		String filepath;
		/**
		 * Next byte to read; it becomes -1 once the file is fully read, which doMethod uses to
		 * recognise the final reply.
		 */
		int position;
		/**
		 * True when the next chunk may go out. It is cleared after each send and set again by
		 * doMethod on a reply, and it starts true so the first chunk is read at once.
		 */
		volatile boolean resend;
		public SendThread(String _file_type,String _msg,String _filepath,String _filesname) {
			file_type=_file_type;
			msg=_msg;
			filepath=_filepath;
			filesname=_filesname;
			thread_Exit=false;
			position=0;
			resend=true;
		}

		/**
		 * Reads one chunk ahead: each pass sends the chunk read on the previous pass and keeps the
		 * new one, so the last chunk is held until end of file and sent after the loop with isend.
		 * E.g. a 12 KB file reads 5120, 5120 and 2048 bytes: pass 1 sends nothing, pass 2 sends
		 * chunk 1 with isbegin, pass 3 sends chunk 2, pass 4 reaches end of file after chunk 2's
		 * reply, and then chunk 3 goes out with isend.
		 */
		public void run() {
		   try {
			   if(AppConstants.Debug) Log.i(TAG, "SendThread run");
			   try {
				   File file = new File(filepath);
				   if(file.exists()){
					   RandomAccessFile fileIn = new RandomAccessFile(file, "r");
					   boolean isbegin=true;
					   String str_send="";
					   // 分块读取文件，每块等待服务器回复后再发送下一块
					   while (position!=-1) {
						   // Checked on every pass, so onDestroy stops the upload before the next
						   // read.
						   if(thread_Exit==true){
							   fileIn.close();
							   return;
						   }
						   // While resend is false, the loop keeps spinning until a reply sets it.
						   if(resend){
							   fileIn.seek(position);
							   byte[] buffer = new byte[5 * 1024];
							   int len = fileIn.read(buffer);
							   if (len != -1) {
								   byte[] buffer_send = new byte[len];
								   System.arraycopy(buffer, 0, buffer_send, 0, len);
								   position = position + len;
								   // The first pass has nothing buffered yet, so it only reads and
								   // leaves resend true to read again at once.
								   if(!str_send.equals("")){
									   String str_isbegin="";
						        	   if(isbegin){
						        		   str_isbegin="<isbegin>1</isbegin>";
						        		   isbegin=false;
						        	   }
						        	   
									   String message="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							            	+"<NorriNix>"
							            	+"<request>"
							            	+"<batch_base64>1</batch_base64>"
							            	+str_isbegin
							            	+"<content>"+str_send+"</content>"
							            	+"<command>发送消息</command>"
							            	+"<file_type>"+file_type+"</file_type>"
							            	+"<to_user>"+friend_user+"</to_user>"
							            	+"<send_rand>"+msg+"</send_rand>"
							            	+"<send_source_file>"+filesname+"</send_source_file>"
							            	+"<get_xml>1</get_xml>"
							            	+"<subsys_id>egim</subsys_id>"
							            	+"</request>"
							            	+"</NorriNix>";
									   sendMessages(message);
									   resend=false;
								   }
								   str_send = Base64.encodeToString(buffer_send, Base64.DEFAULT);
							   }else{
								   // At end of file, position -1 ends the loop and marks the
								   // thread as finished for doMethod.
								   fileIn.close();
								   position=-1;
							   }
						   }
					   }
					   
					   // isbegin is still set only when the whole file fit in one chunk, so that
					   // chunk carries both flags. An empty file leaves str_send empty, and
					   // nothing is sent.
					   String str_isbegin="";
						if(isbegin){
							str_isbegin="<isbegin>1</isbegin>";
		        	   	}
						String str_isend="<isend>1</isend>";
						if(!str_send.equals("")){
							String message="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				            	+"<NorriNix>"
				            	+"<request>"
				            	+"<batch_base64>1</batch_base64>"
				            	+str_isbegin
				            	+str_isend
				            	+"<content>"+str_send+"</content>"
				            	+"<command>发送消息</command>"
				            	+"<file_type>"+file_type+"</file_type>"
				            	+"<to_user>"+friend_user+"</to_user>"
				            	+"<send_rand>"+msg+"</send_rand>"
				            	+"<send_source_file>"+filesname+"</send_source_file>"
				            	+"<get_xml>1</get_xml>"
				            	+"<subsys_id>egim</subsys_id>"
				            	+"</request>"
				            	+"</NorriNix>";
							sendMessages(message);
						}
				   }
			   } catch (Exception e) {
					e.printStackTrace();
					if(AppConstants.Debug) Log.i(TAG, "e="+e.getMessage());
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "文件无法上传...";
					handler.sendMessage(msg);
					// this.msg is the upload key, because the local msg hides the field; sendover
					// is set to that bare key without the running suffix.
					sendover = this.msg;
			   }
		   } catch (Exception e) {
				e.printStackTrace();
		   }
		}
	}
}
