/*
 * Holds app-wide static state and routes server replies to the screen that asked for them. Text
 * goes out either through a Messenger to a service (sendSocketMessage) or through a blocking
 * webservice call (sendWebMessage), whose XML reply is parsed into Response objects and dispatched
 * by command text to a screen's static instance via ActivityCallBridge. ReceiveWsMsg runs an
 * endless background poll that fetches pending messages in batches, stores and announces each one,
 * acknowledges it by msg_id, and posts the whole batch to mHandler. mHandler cuts incoming text
 * into complete frames ending in the closing root tag, keeps any partial tail in XmlData between
 * calls, and dispatches each frame the same way.
 */
package com.welvelix.client.util;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import cn.norrinix.platform.AddFriendActivity;
import cn.norrinix.platform.ChangeFriendNick;
import cn.norrinix.platform.ChatActivity;
import cn.norrinix.platform.Exit;
import cn.norrinix.platform.ExitFromSettings;
import cn.norrinix.platform.InfoEdit;
import cn.norrinix.platform.InfoXiaohei;
import cn.norrinix.platform.InfoXiaoheiHead;
import cn.norrinix.platform.Login;
import cn.norrinix.platform.Main;
import cn.norrinix.platform.Register;
import cn.norrinix.platform.SecuritySetting;
import cn.norrinix.platform.network.webservice;

import com.welvelix.client.db.MsgInfoDao;
import com.welvelix.client.entity.EgPreference;
import com.welvelix.client.entity.Msg;
import com.welvelix.client.entity.Response;
import com.welvelix.client.tools.Tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class AppConstants 
{
		
	/**
	 * Gates most log output and stack traces below; a few Log.e and printStackTrace calls run
	 * regardless.
	 */
	public static boolean Debug = false;
	
	/**
	 * USERID and PWD go with every webservice request; ReceiveWsMsg loads both from EgPreference
	 * when either is null.
	 */
	public static String USERID;
	public static String PWD;
	public static String TAG="EGIM_AppConstants";
	
	/**
	 * Re-fetched per response before use; setOnMethodCallback must come before invokeMethod so the
	 * XML reaches the chosen screen rather than the last one set.
	 */
	public static ActivityCallBridge mBridge;

    public static boolean open_car_child = false;
    public static boolean open_know_child = false;

    /**
     * mMessenger is set as replyTo on outgoing messages so the receiver can answer; SrvMessenger
     * must be assigned before sendSocketMessage runs, or the send fails inside its catch.
     */
    public static Messenger mMessenger;//消息接收
    public static Messenger SrvMessenger;//消息发送
    
    /**
     * Buffer shared across mHandler calls. It holds text received after the last "</NorriNix>" seen.
     */
    private static String XmlData="";
    /**
     * Scratch fields written per message in ReceiveWsMsg; being static, each keeps the last
     * message's value until overwritten, and locate_x/locate_y are only reassigned for GPS-tagged
     * messages.
     */
    private static String newdetails;
	private static String msg_id;
	private static String send_rand;
	private static String send_source_file;
	private static String locate_x;
	private static String locate_y;
	private static String friend_user;
	
	public static ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	public static final int SOCKET_PORT=4210;//NORRINIX_IM端口
	
	//发送消息列表
	public static List<String> msgSend=new ArrayList<String>();
	
	public static Boolean isLogin=false;
	public static String appdir="/.CarStudy";
	public static final String APKDOWN="/.CarStudy/apk"; 
	public static final String crashFile="/.CarStudy/crash"; 
	public static final String fileImage="/images"; 
	public static final String fileFile="/Files"; 
	public static final String fileHead="/head"; 
	public static final String fileRecord="/Record/"; 
	/**
	 * 用来区分退出时回调的activity，1表示ExitFromSettings
	 */
	public static int ReturnExitActivity;
	public static int ReturnLoginActivity;
	public static String StrLocalCity="上海";

	/**
	 * Download state codes, from not started (0) through done (3).
	 */
	public static final int NO_DOWN=0;
	public static final int LOADING=1;
	public static final int PAUSE=2;
	public static final int DONE=3;
	/**
	 * Holds only the dialog most recently created by showProgressDialog, which closeProgressDialog
	 * dismisses.
	 */
	private static ProgressDialog mpDialog = null;
	public static String server_VersionCode="";
	public static String server_VersionName="";//服务器上软件版本
	public static String appDownLoadAddress="";//app下载地址

    public static String SOCKET_IP ="203.0.113.10";
	public static Socket socket = null;

public static void openSocketConnection() throws Exception{
}

public static void closeSocketConnection(){
}

/**
 * True only when a ConnectivityManager exists, there is an active network, it reports connected
 * and its state is CONNECTED; any exception also yields false.
 */
public static boolean isConnect(Context context) {
	// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
	try {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// 获取网络连接管理的对象
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				// 判断当前网络是否已经连接
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
	} catch (Exception e) {
	}
	return false;
}

/**
 * Wraps the text in a Message with what 0 and posts it to SrvMessenger; failures are printed, not
 * thrown, so the caller gets no signal.
 */
public static void sendSocketMessage(String strmsg)
{
	if(Debug) Log.i(TAG,"发送给服务:"+strmsg);
	
	try {
		
		Message message = Message.obtain(null, 0);
		message.replyTo = AppConstants.mMessenger;
		message.obj = strmsg;
		AppConstants.SrvMessenger.send(message);
		
		} catch (Exception ex) {
		ex.printStackTrace();
		}
}

public static void resetConnectionSocket()
{
}
	
/**
 * Runs on the calling thread and blocks until the webservice answers; each parsed response picks a
 * target screen by command, but the whole reply string, not just that response, is handed to the
 * callback.
 */
public static void sendWebMessage(final String strmsg,String User,String Pwd)
{
	
	if(Debug) Log.i(TAG,"发送给Webservice服务:"+strmsg);

	String strwserviceResult = null;

	webservice egique=new webservice();
	
	strwserviceResult=egique.getWsData(User,Pwd,strmsg);
	if (Debug) Log.i(TAG,"webservice返回结果:"+strwserviceResult);
	InputStream inStream = new ByteArrayInputStream(strwserviceResult.getBytes());
	
	List<Response> responses = PullPersonService.getDatas(inStream);
	for (Response response : responses){
		String current_response = response.toString();
		int current_resstatus = response.getResstatus();
		String current_command = response.getCommand();
		String current_resdetails = response.getResdetails();
		if (Debug) Log.i(TAG,"response.toString():"+current_response);
		if(Debug) Log.i(TAG,"response.getResstatus():"+current_resstatus);
		if(Debug) Log.i(TAG,"response.getCommand():"+current_command);
		if(Debug) Log.i(TAG,"response.getResdetails():"+current_resdetails);
		
		// Same bridge object each time; only its callback target changes per branch.
		mBridge = ActivityCallBridge.getInstance();
		
		//注册
		if(current_command.equals("注册"))
		{
			mBridge.setOnMethodCallback(Register.instance);
			mBridge.invokeMethod(strwserviceResult);
		}//登录
		else if(current_command.equals("登录")){
			// A login reply arriving when no login screen exists is dropped.
			if (Login.instance != null)
			{                            
				mBridge.setOnMethodCallback(Login.instance);
				mBridge.invokeMethod(strwserviceResult);
			}
		}//好友组
		else if(current_command.equals("好友组"))
		{
			mBridge.setOnMethodCallback(Main.instance);
			mBridge.invokeMethod(strwserviceResult);
		}//删除好友
		else if(current_command.equals("删除好友") || 
				current_command.equals("用户资料") ||
				current_command.equals("好友更新") ||
				current_command.equals("版本信息")||
				current_command.equals("探索列表")){
			mBridge.setOnMethodCallback(Main.instance);
			mBridge.invokeMethod(strwserviceResult);
		}//好友备注
		else if(current_command.equals("好友备注"))
		{
			mBridge.setOnMethodCallback(ChangeFriendNick.instance);
			mBridge.invokeMethod(strwserviceResult);
		}//搜索联系人
		else if(current_command.equals("搜索联系人"))
		{
			mBridge.setOnMethodCallback(AddFriendActivity.instance);
			mBridge.invokeMethod(strwserviceResult);
		}//网络异常或服务器异常
		else if(current_command.equals("服务器异常或网络异常"))
		{
            // The network banner is shown only if the main screen exists.
            if (Main.instance != null) {
            	Main.instance.showNetworkHeader();
            }
		}//服务器信息
		else if(current_command.equals("服务器信息"))
		{
			//服务器信息
		}//密码修改
		else if(current_command.equals("密码修改"))
		{
			mBridge.setOnMethodCallback(SecuritySetting.instance);
			mBridge.invokeMethod(strwserviceResult);
		}//退出请求
		else if(current_command.equals("退出"))
		{
			// Any value other than 1, including the default 0, routes the exit reply to Exit.
			if(ReturnExitActivity==1){
				mBridge.setOnMethodCallback(ExitFromSettings.instance);
			}else{
				mBridge.setOnMethodCallback(Exit.instance);
			}
			mBridge.invokeMethod(strwserviceResult);
		}//上传头像
		else if(current_command.equals("上传头像"))
		{
			mBridge.setOnMethodCallback(InfoXiaoheiHead.instance);
			mBridge.invokeMethod(strwserviceResult);
		}//资料修改
		else if(current_command.equals("资料修改"))
		{
			mBridge.setOnMethodCallback(InfoEdit.instance);
			mBridge.invokeMethod(strwserviceResult);
		}//添加好友
		else if(current_command.equals("添加好友"))
		{
			mBridge.setOnMethodCallback(InfoXiaohei.instance);
			mBridge.invokeMethod(strwserviceResult);
		}//发送消息
		else if(current_command.equals("发送消息"))
		{
			mBridge.setOnMethodCallback(ChatActivity.instance);
			mBridge.invokeMethod(strwserviceResult);
		}//消息
		else if(current_command.equals("消息"))
		{
			mBridge.setOnMethodCallback(Main.instance);
			mBridge.invokeMethod(strwserviceResult);
		}//应用列表
		else if(current_command.equals("应用列表"))
		{
			if(Debug) Log.i(TAG,"应用列表");
		}
	  }
}

    /**
     * Spinner that the back key can cancel; each call creates a new dialog and replaces the
     * reference in mpDialog.
     */
    public static void showProgressDialog(Context context,String msg)
    {
    	mpDialog = new ProgressDialog(context);
    	mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mpDialog.setMessage(msg);
    	mpDialog.setIndeterminate(false);//设置进度条是否为不明确
    	mpDialog.setCancelable(true);//设置进度条是否可以按退回键取消
    	mpDialog.show();
    	
    }
    
    public static void closeProgressDialog()
    {
    	if(mpDialog!=null)
    	   mpDialog.dismiss();
    }

    /**
     * Starts an endless thread: wait 20 s, then request batches until the server reports no more,
     * pausing 3 s between batches. An exception anywhere in a batch is caught outside the inner
     * loop, so the remaining batches are abandoned and the thread waits 20 s before polling again.
     */
    public static void ReceiveWsMsg(final Context ctx)
    {
    	//直接使用Webservice通道收消息
    	new Thread(){
    		public void run() {
    			while(true)
    			{
        			try {
        				// Interrupting the sleep is only logged; the poll proceeds at once.
        				sleep(20000);
        			} catch (Exception e1) {
						if(Debug) e1.printStackTrace();
					}
    			
	        		try{
	        			if(Debug) Log.i(TAG,"Webservice方式收到消息");
	        			
	        			//是否有更多数据还没取，实现分段
        				String have_more_msg="1";
	        			
	        			// have_more_msg starts as "1" so the first request of each round is always
	        			// sent.
	        			while(!have_more_msg.equals(""))
	        			{
		    				// Credentials are loaded lazily so polling works even if the statics
		    				// were never set in this process.
		    				if(USERID==null || PWD==null)
		    				{
		    			        EgPreference pf= EgPreference.getInstance(ctx);
		    			        USERID=pf.getLoginName();
		    			        PWD=pf.getPassword();
		    				}
				        	
				        	webservice ws=new webservice();
				        	//通过have_more_msg控制是否再次提交请求
							String request_xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request><command>我的消息</command><subsys_id>egim</subsys_id><get_xml>1</get_xml></request></NorriNix>";
				    		String backstring=ws.getWsData(USERID,PWD,request_xml);
				    		// Messages are processed only when the status text equals "1";
				    		// otherwise only have_more_msg is read from the reply.
				    		String res_status=Tool.splitStringByKeyword(backstring, "<ResStatus>", "</ResStatus>");
				    		if (res_status.equals("1")){
				    			// Renaming the command makes the batch look like a "消息" push,
				    			// which mHandler later routes to Main.
				    			backstring=backstring.replace("<command>我的消息</command>", "<command>消息</command>");
							    InputStream inStream = new ByteArrayInputStream(backstring.getBytes());
							    List<Response> responses = PullPersonService.getDatas(inStream);
								// Each message's own fields are cut from its own <response> block.
								String[] response_xml = backstring.split("<response>");
								for (Response response : responses){
									// Splitting on "<response>" leaves the text before the first
									// block at index 0, so response k pairs with piece k+1; for
									// "<a><response>X<response>Y" the pieces are "<a>", "X", "Y"
									// and response 0 reads "X".
									String current_xml = response_xml[responses.indexOf(response) + 1];
									String current_response = response.toString();
									int current_resstatus = response.getResstatus();
									String current_command = response.getCommand();
									String current_resdetails = response.getResdetails();
									if (Debug) Log.i(TAG,"response.toString():"+current_response);
									if(Debug) Log.i(TAG,"response.getResstatus():"+current_resstatus);
									if(Debug) Log.i(TAG,"response.getCommand():"+current_command);
									if(Debug) Log.i(TAG,"response.getResdetails():"+current_resdetails);
									
										newdetails="";
										send_source_file =	
										Tool.splitStringByKeyword(current_xml, "<send_source_file>", "</send_source_file>");
										send_rand = 
										Tool.splitStringByKeyword(current_xml, "<send_rand>", "</send_rand>");
										//获取msg_id
										msg_id =
										Tool.splitStringByKeyword(current_xml, "<msg_id>", "</msg_id>");
										
										String file_type = 
												Tool.splitStringByKeyword(current_xml, "<file_type>",
												        "</file_type>");
										
										newdetails="";
										// For news messages, getNewsStr gathers the detail blocks
										// that are appended to the content below.
										if (file_type != null && !file_type.equals("") && file_type.contains("news")) {
											newdetails = getNewsStr(current_xml).toString();
										}
										// Coordinates are read only for GPS-tagged messages and
										// used only in the non-system branch.
										if (send_rand.contains(ChatActivity.gpsTag)) {
											//判断GPS
												locate_x = Tool.splitStringByKeyword(current_xml, "<locate_x>",
												        "</locate_x>");
												locate_y = Tool.splitStringByKeyword(current_xml, "<locate_y>",
												        "</locate_y>");
										}
										String msgtype="";
										String msg=response.getContent();
										String friend_user=response.getSend_user();
										
										// System messages (issys 1) become text or news, are
										// stored without a msg_id, and are announced with the "1"
										// flag; ChatActivity is not refreshed for them.
										if(response.getIssys()==1){
											msgtype=ChatActivity.txtTag;
											if(newdetails!=null && !newdetails.equals("")){
												msg+=newdetails;
												msgtype=ChatActivity.newsTag;
											}
											Msg mmsg=new Msg(friend_user, msg, msgtype, response.getSend_time(), "IN");
											insert(mmsg);
								            if (Main.instance != null) {
								            	Main.instance.showMsgNotify("1",mmsg,"","",msgtype);
								            }
										}else{
											msgtype=ChatActivity.txtTag;
											// The first tag found wins, checked audio, file,
											// image, then GPS; a news payload later overrides any
											// of these types.
											if(send_rand.contains(ChatActivity.audioTag)){
												msgtype=ChatActivity.audioTag;
											}else if(send_rand.contains(ChatActivity.fileTag)){
												msgtype=ChatActivity.fileTag;
											}else if(send_rand.contains(ChatActivity.imageTag)){
												msgtype=ChatActivity.imageTag;
											}else if(send_rand.contains(ChatActivity.gpsTag)){
												// GPS content and type are used only when both
												// coordinates are non-empty; otherwise the message
												// stays plain text.
												if(locate_y!=null &&  locate_x!=null &&!locate_y.equals("")&&!locate_x.equals("")){
													msg = response.getContent()+"<locate_x>" +locate_x+"</locate_x>"+ "<locate_y>" + locate_y+"</locate_y>";
													msgtype=ChatActivity.gpsTag;
												}
											}
											
											if(newdetails!=null && !newdetails.equals("")){
												msg+=newdetails;
												msgtype=ChatActivity.newsTag;
											}
											
									        Msg mmsg=new Msg(friend_user, msg, msgtype, response.getSend_time(), "IN");
											mmsg.setMsgId(msg_id);
									        insert(mmsg);
								            if (Main.instance != null) {
								            	Main.instance.showMsgNotify("",mmsg,USERID,friend_user,msgtype);
								            }
								            //调用refresh（在界面线程）
							            	try {
							            		if(ChatActivity.instance!=null){
							            			// What 3 asks ChatActivity's handler to refresh on
							            			// the UI thread; any failure here is ignored.
							            			ChatActivity.instance.handler.sendEmptyMessage(3);
							            		}
							            	}catch (Exception ex) {
							            	}
										}
										
										//回复
										String message_send = ""
												+ "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request><command>消息回复</command><msg_id>"
												+ msg_id
												+ "</msg_id><get_xml>1</get_xml><subsys_id>egim</subsys_id></request></NorriNix>";
								
								    	// Each processed message is acknowledged by msg_id;
								    	// sendWebMessage blocks this thread and dispatches the
								    	// acknowledgement's own reply.
								    	AppConstants.sendWebMessage(message_send,USERID,PWD);
										
								} 
				    			
				    			// The renamed batch is also posted to mHandler, so Main receives
				    			// it on the handler's thread after the per-message work.
				    			Message msg = new Message(); 
				                msg.what = 0; 
				                msg.obj=backstring;
				                
				                AppConstants.mHandler.sendMessage(msg);
								
				    		}
				    		// Read whether or not the status was "1"; an empty value ends the
				    		// inner loop for this round.
				    		have_more_msg=Tool.splitStringByKeyword(backstring, "<have_more_msg>", "</have_more_msg>");
				    		// Three-second pause between batches of the same round.
				    		sleep(3000);
	        			
	        		}
	        			
				}catch (Exception e) {
					e.printStackTrace();
				}
    			
    			}
    		}
    	}.start();

    }
    
    /**
     * Created when the class loads; a Handler built this way binds to that thread's Looper, so the
     * class must first be touched on a thread that has one, normally the UI thread.
     */
    public static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
              
            // Only what 0 is handled; other codes are ignored.
            switch (msg.what) {
                case 0:
                    String strxml =String.valueOf(msg.obj);
                    Integer Epos;
                    if(Debug) Log.e(TAG,"收到消息-->"+strxml);
                    
                    // Splits the text into complete frames, each ending in "</NorriNix>"; the 11 added
                    // to Epos is the length of that closing tag, so each cut keeps the tag. For
                    // example, with "<NorriNix>a</NorriNix><EG", one frame is dispatched and "<EG" is
                    // left over.
                    Epos = strxml.indexOf("</NorriNix>");
                    while (Epos >= 0) {
                        // Any tail kept from the previous call is prefixed, so a frame split
                        // across two messages is rebuilt before parsing.
                        XmlData = XmlData + strxml.substring(0, Epos + 11);
                        if(Debug) Log.e(TAG,"XmlData-->"+XmlData);
                        strxml = strxml.substring(Epos + 11);
                        if(Debug) Log.e(TAG,"strxml-->"+strxml);
                        
						InputStream inStream = new ByteArrayInputStream(XmlData.getBytes());
						List<Response> responses = null;
						responses = PullPersonService.getDatas(inStream);
						// A null parse result skips dispatch, but the frame is still discarded
						// below.
						if (responses != null) {
							for (Response response : responses){
								
								String current_response = response.toString();
								int current_resstatus = response.getResstatus();
								String current_command = response.getCommand();
								String current_resdetails = response.getResdetails();
								if (Debug) Log.i(TAG,"response.toString():"+current_response);
								if(Debug) Log.i(TAG,"response.getResstatus():"+current_resstatus);
								if(Debug) Log.i(TAG,"response.getCommand():"+current_command);
								if(Debug) Log.i(TAG,"response.getResdetails():"+current_resdetails);
								
								mBridge = ActivityCallBridge.getInstance();
								
								//网络异常或服务器异常
								if(current_command.equals("服务器异常或网络异常"))
								{
						            if (Main.instance != null) {
						            	Main.instance.showNetworkHeader();
						            }
								}else
								{
									if (Main.instance != null) {
										Log.e(TAG,"服务器已正常...............");
										Main.instance.hideNetwrokHeader();
									}
								}
								
								//注册
								if(current_command.equals("注册"))
								{
									// From here on the branches mirror sendWebMessage, except that
									// login replies are not dispatched and only this frame's text
									// is passed on.
									mBridge.setOnMethodCallback(Register.instance);
									mBridge.invokeMethod(XmlData);
								}//登录
								else if(current_command.equals("登录")){
									//登录在此不做回调
								}//好友组
								else if(current_command.equals("好友组") || 
										current_command.equals("删除好友") || 
										current_command.equals("用户资料") ||
										current_command.equals("好友更新") ||
										current_command.equals("版本信息")||
										current_command.equals("探索列表")){
									mBridge.setOnMethodCallback(Main.instance);
									mBridge.invokeMethod(XmlData);
								}//好友备注
								else if(current_command.equals("好友备注"))
								{
									mBridge.setOnMethodCallback(ChangeFriendNick.instance);
									mBridge.invokeMethod(XmlData);
								}//搜索联系人
								else if(current_command.equals("搜索联系人"))
								{
									mBridge.setOnMethodCallback(AddFriendActivity.instance);
									mBridge.invokeMethod(XmlData);
								}//网络异常或服务器异常
								else if(current_command.equals("服务器异常或网络异常"))
								{
                                    if (Main.instance != null) {
                                    	Main.instance.showNetworkHeader();
                                    }
								}//服务器信息
								else if(current_command.equals("服务器信息"))
								{
									//服务器信息
								}//密码修改
								else if(current_command.equals("密码修改"))
								{
									mBridge.setOnMethodCallback(SecuritySetting.instance);
									mBridge.invokeMethod(XmlData);
								}//退出请求
								else if(current_command.equals("退出"))
								{
									if(ReturnExitActivity==1){
										mBridge.setOnMethodCallback(ExitFromSettings.instance);
									}else{
										mBridge.setOnMethodCallback(Exit.instance);
									}
									mBridge.invokeMethod(XmlData);
								}//上传头像
								else if(current_command.equals("上传头像"))
								{
									mBridge.setOnMethodCallback(InfoXiaoheiHead.instance);
									mBridge.invokeMethod(XmlData);
								}//资料修改
								else if(current_command.equals("资料修改"))
								{
									mBridge.setOnMethodCallback(InfoEdit.instance);
									mBridge.invokeMethod(XmlData);
								}//添加好友
								else if(current_command.equals("添加好友"))
								{
									mBridge.setOnMethodCallback(InfoXiaohei.instance);
									mBridge.invokeMethod(XmlData);
								}//发送消息
								else if(current_command.equals("发送消息"))
								{
									mBridge.setOnMethodCallback(ChatActivity.instance);
									mBridge.invokeMethod(XmlData);
								}//消息
								else if(current_command.equals("消息"))
								{
									mBridge.setOnMethodCallback(Main.instance);
									mBridge.invokeMethod(XmlData);
								}//应用列表
								else if(current_command.equals("应用列表"))
								{
									if(Debug) Log.i(TAG,"应用列表");
								}

								// Cleared after each response so a later frame is never parsed
								// together with this one.
								XmlData = "";
							}
						}
						//清空数据
						XmlData = "";
						
                        Epos = strxml.indexOf("</NorriNix>");
                    }
                    // Text after the last closing tag is kept for the next call; with no closing
                    // tag at all, the whole input is kept.
                    XmlData = XmlData + strxml;
                    break;
            }
        }
    };
    
    /**
     * Posted what 1 shows the network banner and what 2 hides it, each only if the main screen
     * exists.
     */
    public static Handler handler = new Handler() {
        // 重写接受消息，跟新界面
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 网络异常
            case 1:
                if(Debug) Log.i(TAG,"服务器异常或网络异常");
                //服务器或网络异常
                if (Main.instance != null) {
                	Main.instance.showNetworkHeader();
                }
                break;
            // 恢复正常
            case 2:
                if(Debug) Log.i(TAG,"服务器或网络恢复正常");
                //正常
                if (Main.instance != null) {
                	Main.instance.hideNetwrokHeader();
                }
                break;
            }
        };
    };

	/**
	 * Counts closing detail tags, then per pass copies the first detail block's content and cuts
	 * the string past its closing tag so the next pass sees the next block;
	 * "<detail>a</detail>x<detail>b</detail>" gives a count of 2 and returns
	 * "<detail>a</detail><detail>b</detail>", dropping the text between blocks.
	 */
	public static StringBuffer getNewsStr(String str) {
		StringBuffer newsdetails = new StringBuffer();
		String temp;
		int detaillength = Tool.returnNumberByKeyword(str, "</detail>");
		for (int index = 0; index < detaillength; index++) {
			temp = Tool.splitStringByKeyword(str, "<detail>", "</detail>");
			newsdetails.append("<detail>");
			newsdetails.append(temp);
			newsdetails.append("</detail>");
			str = str.substring(str.indexOf("</detail>") + "</detail>".length());
		}
		if(Debug) Log.i(TAG,"newsdetails " + newsdetails);
		return newsdetails;
	}
	/**
	 * Saves only while the main screen exists, since it is used as the database context; otherwise
	 * the message is not stored and no error is raised.
	 */
	private static void insert(Msg msg) {
		if(Main.instance!=null){
			MsgInfoDao msgdb=new MsgInfoDao(Main.instance);
			
			ContentValues values=new ContentValues();
			values.put("userid", msg.getUserid());
			values.put("msg", msg.getMsg());
			values.put("type", msg.getType());
			values.put("date", msg.getDate());
			values.put("froms", msg.getFroms());
			values.put("msgid", msg.getMsgId());
			long index=msgdb.insert(values);
			if(Debug) Log.d(TAG, "保存消息->ID:"+index);
		}
	}

}
