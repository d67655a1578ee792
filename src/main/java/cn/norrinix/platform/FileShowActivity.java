/*
 * Shows one chat file's icon, name and size, and lets the user open it or, for a received file,
 * download it first. onCreate reads the intent extras in initView, loads the "file" preferences,
 * then IsFileExit uses the direction and the stored download record to decide whether the button
 * downloads or opens. Downloads run in FileDownService. Progress broadcasts reach MyReceiver on an
 * action built from the link's file name and become Messages for the handler, which moves the bar
 * and, when the download finishes, records the saved name. The record's key is the link's file
 * name plus "HttpFileName". Its value is the saved name, that name plus "downing", or nothing,
 * which is read as "No".
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.xcy.carstudy.R;
import com.welvelix.client.service.FileDownService;
import com.welvelix.client.tools.FileUtils;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.ExitApplication;

import java.io.File;
import java.text.DecimalFormat;

/**
 * <p>Description: 显示发送或接收的文件具体信息，并下载/打开文件</p>
 */
public class FileShowActivity extends Activity implements View.OnClickListener {

	private final static String TAG = "FileShowActivity";
	
	private ImageView ivShowType; 			//文件类型(ico)
	private TextView tvShowName;			//文件名称
	private TextView tvShowSize;			//文件大小
	private ProgressBar progressBar;		//进度条
	private Button btShowBack;				//返回
	private Button btShowOpen;				//打开/下载
	private String pathname;				//用于注册广播
	private String fileName;				//文件名称
	private String dir;  					//文件方向，OUT:自己发送，IN:接受
	private int fileType; 					//ICO图标
	/**
	 * For "OUT" this is the path extra itself; for "IN" it is appdir/Files/fileName.
	 */
	private String filePath ;				//文件存储路径 home/Files/----.arg
	public static FileShowActivity instance = null;
	
	private MyReceiver receiver;			//下载进度广播接收器
	private String path; 					//文件下载连接
	private SharedPreferences sp; 			//下载状态描述文件
	/**
	 * When true, the open button starts a download instead of opening filePath.
	 */
	private boolean isLoad = false;			//是否需要下载

	/**
	 * Runs on the thread that created the activity, so the view updates posted by MyReceiver are
	 * safe to apply here; what 1 is progress and -1 is failure.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				progressBar.setMax(msg.getData().getInt("max"));
				progressBar.setProgress(msg.getData().getInt("progress"));
				// Example: progress 512 of max 2048 gives 0.25, shown as "25%".
				float num = (float) progressBar.getProgress() / (float) progressBar.getMax();
				int result = (int) (num * 100);
				tvShowSize.setText(result + "%");
				// The button is disabled only while progress is strictly between 0 and max.
				if (progressBar.getProgress() > 0 && progressBar.getProgress() < progressBar.getMax()) {
					btShowOpen.setText("下载中...");
					btShowOpen.setClickable(false);
				}
				// On completion the size is shown in whole KB by integer division, for example max
				// 5000 gives "4 KB". The stored record becomes the plain name, so the next
				// IsFileExit offers to open the file.
				if (progressBar.getProgress() == progressBar.getMax()) {
					tvShowSize.setText(progressBar.getMax() / 1024 + " KB");
					btShowOpen.setText("打开文件");
					btShowOpen.setClickable(true);
					isLoad = false; 		//下载完成
					Toast.makeText(FileShowActivity.this, "下载完成", Toast.LENGTH_LONG).show();
					String httpfile = FileUtils.getFileName(path);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(httpfile+"HttpFileName", fileName); //记录为下载完成
					editor.commit();
					tvShowName.setText(fileName);
				}
				break;
			case -1:
				// isLoad is still true here, so the next click starts the download again.
				btShowOpen.setClickable(true);
				Toast.makeText(FileShowActivity.this, "下载失败", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.file_show);
		instance = this;
		initView();
		// The app's "file" preferences (the same ones Main sees), so a chat opened from a
		// notification without Main can show its files too. sp must be set before IsFileExit,
		// which reads it.
		sp = getSharedPreferences("file", Context.MODE_PRIVATE);
		IsFileExit(); //判断文件状态，设置按钮
		//注册下载广播接收器
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		// The action is "android.intent.action" followed directly by pathname with no separator;
		// download passes the same pathname to the service as SIGN.
		filter.addAction("android.intent.action" + pathname);
		registerReceiver(receiver, filter);
	}

	/**
	 * 接收下载服务发来的进度信息
	 */
	private class MyReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Only code 1 carries progress and max; any other code is forwarded with empty data.
			int msgwhat = bundle.getInt("msg");
			Message msg = new Message();
			msg.what = msgwhat;
			if (msgwhat == 1) {
				int size = bundle.getInt("progress");
				int max = bundle.getInt("max");
				msg.getData().putInt("max", max);
				msg.getData().putInt("progress", size);
			}
			handler.sendMessage(msg);
		}
	}
	
	/** 
	 * 方法名 ：  onDestroy 
	 * 功     能 ： 销毁Activity
	 * 参     数 ： 无
	 * 返     回 ： void
	 */
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		super.onDestroy();
		//卸载接收器
		unregisterReceiver(receiver);
	}

	private void initView() {
		ivShowType = (ImageView) findViewById(R.id.iv_show_type);
		tvShowName = (TextView) findViewById(R.id.tv_show_name);
		tvShowSize = (TextView) findViewById(R.id.tv_show_size);	
		progressBar = (ProgressBar) findViewById(R.id.pb_show);
		btShowBack = (Button) findViewById(R.id.bt_show_back);
		btShowOpen = (Button) findViewById(R.id.bt_show_open);
		btShowBack.setOnClickListener(this);
		btShowOpen.setOnClickListener(this);
		//得到传递参数
		path = getIntent().getStringExtra("path");
		// The link's file name serves as the broadcast suffix and as the key prefix in the "file"
		// preferences.
		pathname = FileUtils.getFileName(path);
		if (AppConstants.Debug) {
			System.out.println("path:"+path);
		}
		fileName = getIntent().getStringExtra("fileName");
		if (fileName != null) {
			// Keeping only the last segment means the name appended to appdir/Files is a single
			// path component.
			fileName = baseName(fileName);
		}
		if (fileName==null || fileName.equals("")) {
			// Fallback: the text after the last "/" of path, for example ".../a/b.jpg" gives
			// "b.jpg".
			fileName = baseName(path.substring(path.lastIndexOf("/")+1));
		}
		if (AppConstants.Debug) {
			System.out.println("fileName:"+fileName);
		}
		tvShowName.setText(fileName);
		tvShowSize.setVisibility(View.GONE);
		dir = getIntent().getStringExtra("dir");		
		// fileType is a drawable resource id, and the generic icon is used when the extra is
		// absent.
		fileType = getIntent().getIntExtra("fileType", R.drawable.file_icon_other);
		ivShowType.setImageResource(fileType);		
	}
	
	/**
	 * 取文件名的最后一段，不含目录部分
	 */
	private static String baseName(String name) {
		// Example: "x/y.txt" gives "y.txt". "." and ".." give "", which makes initView fall back
		// to the name from path.
		String base = new File(name).getName();
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}
	
	/**
	 * 方法名 ：  IsFileExit 
	 * 功     能 ： 判定文件的存在情况，并设置界面状态
	 * 参     数 ： 无
	 * 返     回 ： void
	 */
	private void IsFileExit(){	
		//自己发的文件,自己的文件
		if (dir.equals("OUT")) {
			// A sent file is already local, so the path extra is opened as is and the label shows
			// the full path.
			filePath = path;
			tvShowName.setText(filePath);
			if (AppConstants.Debug) {
				Log.i(TAG, "Fileshowlocal filepath="+filePath+fileName);
			}
			if (FileUtils.isExist(filePath)) {
				btShowOpen.setText("打开文件");
				try {
					tvShowSize.setVisibility(View.VISIBLE);
					// Raw KB without rounding, for example 1536 bytes gives "1.5KB".
					tvShowSize.setText(FileUtils.getFileSize(filePath)/1024.0+"KB");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else{
				tvShowName.setText(filePath+" 文件不存在！");
				tvShowSize.setVisibility(View.GONE);
				btShowOpen.setVisibility(View.GONE);
			}
		} 
		//服务器接受文件
		if (dir.equals("IN")) {
			//获取到文件名
			String httpfile = FileUtils.getFileName(path);
			if (AppConstants.Debug) {
				Log.i(TAG, "httpfile "+ httpfile);
			}
			//isDown下载状态记录：No表示没有下载，以downing结尾表示下载中，文件名表示下载完成
			String isDown = sp.getString(httpfile+"HttpFileName", "");
			if (AppConstants.Debug) {
				Log.i(TAG, "isDown "+ isDown);
			}
			//文件地址
			filePath = AppConstants.appdir+"/Files"+"/"+fileName;
			// No record means the file has never been downloaded.
			if (isDown.equals("")) {
				isDown = "No";
			}
			if (isDown!=null && !isDown.equals("")) {
				//未下载过文件
				if (isDown.equals("No")) {
					//判定本地文件存在与否，同名文件，修改名字
					if (FileUtils.isExist(filePath)) {
						// A free "(n)" name is picked so the download does not overwrite an
						// existing file with the same name.
						fileName = setFileName(fileName);
						filePath = AppConstants.appdir+"/Files"+"/"+fileName;
					}
					isLoad = true; //未下载
					btShowOpen.setText("下载文件");
					//下载状态，上次没下载完
				} else if(isDown != null && isDown.endsWith("downing")) {
					// The record holds the name the download was started under, "(n)" and all.
					fileName = isDown.substring(0, isDown.length() - "downing".length());
					filePath = AppConstants.appdir+"/Files"+"/"+fileName;
					btShowOpen.setText("下载中...");
					tvShowSize.setVisibility(View.VISIBLE);
					// The button stays clickable, so a click starts FileDownService again under
					// this name.
					isLoad = true; //未下载
					//下载完毕
				} else {
					// The record holds the name the file was saved under, "(n)" and all.
					fileName = isDown;
					filePath = AppConstants.appdir+"/Files"+"/"+fileName;
					if (AppConstants.Debug) {
						Log.i(TAG, "文件->"+filePath);
					}
					//文件存在
					if (FileUtils.isExist(filePath)) {
						btShowOpen.setText("打开文件");
						try {
							tvShowSize.setVisibility(View.VISIBLE);
							tvShowSize.setText(GetFileSizeStr(filePath));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else{
						// The record says the download finished but the file is gone, so there is
						// nothing to open.
						tvShowName.setText("文件不存在！");
						tvShowSize.setVisibility(View.GONE);
						btShowOpen.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * 方法名 ：  GetFileSizeStr 
	 * 功     能 ： 处理文件大小格式
	 * 参     数 ： String sfile 文件路径
	 * 返     回 ： String 格式化后的文件大小
	 */
	private String GetFileSizeStr(String sfile){

		// Thresholds are 1024, 1024² and 1024³ bytes. For example, 1536 bytes gives "1.50KB" and
		// 3145728 gives "3.00MB". If reading the size throws, the default text is returned.
		String size = "未知大小";
		try{
			DecimalFormat df = new DecimalFormat("#.00");
			long filesize = FileUtils.getFileSize(sfile);
			if (filesize < 1024) {
				size = filesize+"B";
			} else if (filesize < 1048576) {
				size = df.format(filesize/1024.0)+"KB";
			} else if (filesize < 1073741824) {
				size = df.format(filesize/1048576.0)+"MB";				
			} else {
				size = df.format(filesize/1073741824.0)+"GB";
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return size;
	}
	
	/**
	 * 方法名 ：  setFileName 
	 * 功     能 ： 本地已有同名文件时，在文件名后追加序号
	 * 参     数 ： String fileName 文件名称 eg 103423.jpg
	 * 返     回 ： String fileName 未被占用的文件名 eg 103423(1).jpg
	 */
	private String setFileName(String fileName){
		// Example: if "103423.jpg" exists, it becomes "103423(1).jpg". If that exists too, the
		// second pass cuts at the last "(" and gives "103423(2).jpg". "abc" becomes "abc(1)".
		String file = AppConstants.appdir+"/Files"+"/"+fileName;
		int i = 1;
		while(FileUtils.isExist(file)){
			int index = fileName.lastIndexOf(".");
			String end = "";
			if (index < 0) {
				//没有扩展名
				index = fileName.length();
			} else {
				end = fileName.substring(index);
			}
			// After the first pass the name ends in "(n)" plus the extension, so it is cut at that
			// "(" to replace the number instead of stacking another one.
			if(i > 1){
				index = fileName.lastIndexOf("(");
			}
			fileName = fileName.substring(0, index) + "(" + i +")"+ end;
			file =  AppConstants.appdir+"/Files"+"/"+fileName;
			i++;
		}
		return fileName;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_show_back:
			finish();
			break;
		case R.id.bt_show_open: // 打开/保存
			if (AppConstants.Debug) {
				System.out.println(Environment.getExternalStorageState()+"------"+ Environment.MEDIA_MOUNTED);
			}
			// 未下载
			if (isLoad) {
				tvShowSize.setVisibility(View.VISIBLE); //文件大小显示
					// The download starts only when external storage is mounted; otherwise the
					// user is warned and nothing changes.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						tvShowName.setText(fileName);
						download(path);
					} else {
						Toast.makeText(FileShowActivity.this, "SDCard不存在或者写保护", Toast.LENGTH_LONG).show();
					} 
			} else {
				// Reached for sent files and for finished downloads, where filePath has already
				// been set by IsFileExit.
				File file = new File(filePath);
				if (AppConstants.Debug) {
					System.out.println("要打开的文件路径------------->>"+ filePath);
				}
				openFile(file);
			}
			break;
		}
	}

	/** 
	 * 方法名 ：  openFile 
	 * 功     能 ： 选择合适的程序打开文件，进行具体的打开动作
	 * 参     数 ： File f
	 * 返     回 ： void 
	 */
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = FileUtils.getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
	}
	/** 
	 * 方法名 ：  download 
	 * 功     能 ： 启动Service下载
	 * 参     数 ： String path 文件下载连接
	 * 返     回 ： void 
	 */
	private void download(String path) {
		if (AppConstants.Debug) {
			System.out.println("启动FileDownService");
		}
		Intent intent = new Intent(this, FileDownService.class);
		String httpfile = FileUtils.getFileName(path);
		SharedPreferences.Editor editor = sp.edit();
		// The record is written before the service starts, so reopening this screen shows the
		// download in progress and recovers the "(n)" name chosen for it.
		editor.putString(httpfile+"HttpFileName", fileName+"downing"); //下载状态
		editor.commit();
		// SIGN is the suffix of the broadcast action this activity listens for.
		intent.putExtra("SIGN", pathname);
		intent.putExtra("PATH", path);
		intent.putExtra("FILENAME", fileName);
		if (AppConstants.Debug) {
			System.out.println("启动FileDownService222");
		}
		startService(intent);
	}
}
