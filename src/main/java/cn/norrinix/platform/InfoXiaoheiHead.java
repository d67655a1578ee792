/*
 * Lets the user view a head image and, when allowed, replace it by taking a photo or picking one
 * from the gallery, cropping it and uploading it. onCreate shows the image whose URL arrives in
 * the "user_face" extra, downloading it into the app's head folder. changeHead starts the camera
 * (request 1) or the picker (request 0). onActivityResult shrinks the chosen file and sends it to
 * the cropper (request 2), and the returned bitmap becomes headBmp. photohandle base64-encodes
 * headBmp into an XML upload sent on a background thread; the reply reaches doMethod, which posts
 * to handler so the UI thread either returns the new URL to the caller or shows an error.
 */
package cn.norrinix.platform;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import java.io.File;
import java.io.InputStream;
import java.util.List;

public class InfoXiaoheiHead extends Activity implements ActivityCallBridge.OnMethodCallback {
	private static final String TAG = "InfoXiaoheiHead";
	/**
	 * Set to the newest activity in onCreate; the shown code never resets it to null.
	 */
	public static InfoXiaoheiHead instance = null;
	private LinearLayout photoBtns;// 选择从哪里获取头像按钮组
	private RelativeLayout handlePic;// 头像处理按钮组
	private ImageView centerImg;// 中间图像显示控件
	private Bitmap headBmp;
	private ProgressBar ihpb;// 上传进度条
	private String photoPath;
	private String user_face;
	private ImageDownloader mDownloader = null;
	/**
	 * Becomes true once an upload is sent and returns to false only on an error reply, so repeated
	 * taps on save send one request; on success the activity finishes instead.
	 */
	private boolean isSaving = false;// 图片正在保存
	/**
	 * Created with the field initialisers, so it runs on the UI thread; background work reports
	 * here with what 1 for a successful upload and what 2 for an error whose text is in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Either outcome ends the upload, so the progress bar is hidden before the message
			// type is checked.
			ihpb.setVisibility(View.GONE);
			switch (msg.what) {
			case 1: //--返回成功
				// The local photo file is no longer needed once the server has stored the image.
				ImageDownloader.deleteFile(photoPath, "");// 删除选择的图片
				/* 返回信息 */
				Intent intent = new Intent(InfoXiaoheiHead.this, InfoXiaohei.class);
				// user_face now holds the <file_url> that doMethod pulled from the reply, so the
				// caller receives the new image address.
				intent.putExtra("change", user_face);
				InfoXiaoheiHead.this.setResult(RESULT_OK, intent);
				InfoXiaoheiHead.this.finish();
				break;
			case 2://--弹出错信息提示
				// Clearing the flag lets the user press save again after a failure.
				isSaving = false;
				Toast.makeText(InfoXiaoheiHead.this, msg.obj + "", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.info_xiaohei_head);

		Intent intent = getIntent();
		user_face = intent.getStringExtra("user_face");

		photoBtns = (LinearLayout) findViewById(R.id.photo_btns);// 获取头像选择获取方式按钮组
		handlePic = (RelativeLayout) findViewById(R.id.handlepic);// 获取头像处理控制按钮组
		centerImg = (ImageView) findViewById(R.id.centerhead);// 获取中间头像图像显示控件
		ihpb = (ProgressBar) findViewById(R.id.InfoHeadPb);// 获取进度条控件
		ihpb.setVisibility(View.GONE);
		
		handlePic.setVisibility(View.GONE);
		// 是否可以更换头像
		if (!InfoXiaohei.type.equals("3")) {
			photoBtns.setVisibility(View.GONE);
		}

		// 中心头像显示控件使用TAG设置成头像地址
		if (user_face != null && !user_face.equals("")) {
			centerImg.setTag(user_face);
			// 下载头像并缓存到应用目录
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			if (mDownloader != null) {
				mDownloader.imageDownload(user_face, centerImg, AppConstants.appdir + "/head", this, false, new OnImageDownload() {
					public void onDownloadSucc(Bitmap image, String url, ImageView headImaage) {
						if (headImaage == null) {
							return;
						}
						// The downloaded image also becomes headBmp, so headBmp holds a bitmap
						// even before a new photo is chosen.
						headBmp = image;
						headImaage.setImageBitmap(image);
					}
				});
			}
		} else {
			// With no URL a bundled drawable is shown, and headBmp stays null until a crop result
			// arrives.
			centerImg.setImageResource(R.drawable.upgrade_notification_icon);
		}
	}

	//--选择头像获取方式
	public void changeHead(View v) {
		switch (v.getId()) {
		case R.id.takePichture:// 用拍照的方式获取头像
			try {
				Intent intents = new Intent("android.media.action.IMAGE_CAPTURE");
				// The camera writes into a new file under the app's external DCIM directory;
				// photoPath is replaced by that file's absolute path and read again when request 1
				// returns.
				photoPath = getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath();
				File f = new File(photoPath, Tool.getPhotoFileName());
				if (!f.exists()) {
					f.createNewFile();
				}
				photoPath = f.getAbsolutePath();
				intents.putExtra("orientation", 0);
				intents.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				// 开启一个带有返回值的Activity，请求码为1
				startActivityForResult(intents, 1);
			} catch (Exception e) {
				// If the directory is unavailable or the file cannot be created, the exception is
				// only printed and no camera is started.
				e.printStackTrace();
			}
			break;
		case R.id.photoAlbum:// 用相册的方式获取头像
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			// 开启一个带有返回值的Activity，请求码为0
			InfoXiaoheiHead.this.startActivityForResult(intent, 0);
			break;
		case R.id.backHead://--返回    
			// Only the source buttons are hidden; with handlePic also hidden, the next touch
			// finishes the activity.
			photoBtns.setVisibility(View.GONE);
			break;
		}
	}

	//--修改头像
	public void photohandle(View v) {
		switch (v.getId()) {
		case R.id.photoback:
			// The result is never set on this path, so the caller gets the default
			// RESULT_CANCELED.
			ImageDownloader.deleteFile(photoPath, "");// 删除选择的图片
			finish();
			break;
		case R.id.photosave://--保存修改
			if (!isSaving) {
				ihpb.setVisibility(View.VISIBLE);
				// headBmp is the cropped bitmap from request 2, or the downloaded image if no crop
				// happened.
				String photo = Tool.getBitmapStrBase64(headBmp);                                
				// The whole image goes in a single part: isbegin and isend are both 1.
				String str_data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request><command>上传头像</command><file_type>jpg</file_type><content>" 
						+ photo + "</content><isbegin>1</isbegin><isend>1</isend><get_xml>1</get_xml><subsys_id>egim</subsys_id></request></NorriNix>";
				// sendMessages returns at once; the server reply arrives later through doMethod.
				sendMessages(str_data);
				isSaving = true;
			}
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 点击空白区域退出Activity
		if (photoBtns.getVisibility() == View.GONE && handlePic.getVisibility() == View.GONE) 
			finish();
		return true;
	}

	/**
	 * 选择照片/裁剪照片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For a gallery pick, the content Uri is resolved to a file path through the media store's
		// DATA column.
		if (resultCode == RESULT_OK && requestCode == 0) {
			photoBtns.setVisibility(View.GONE);
			handlePic.setVisibility(View.VISIBLE);
			Uri originalUri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			photoPath = cursor.getString(column_index);
			if (AppConstants.Debug) {
				Log.i(TAG, "photoPath = " + photoPath);
			}
			// A null result from Tool.getSmallBitmap counts as a missing photo: the source buttons
			// return and a toast is shown; otherwise the path goes to the cropper.
			photoPath = Tool.getSmallBitmap(photoPath);
			if (photoPath == null) {
				photoBtns.setVisibility(View.VISIBLE);
				handlePic.setVisibility(View.GONE);
				headBmp = BitmapFactory.decodeFile(photoPath);
				Toast.makeText(this, "所选照片不存在", Toast.LENGTH_SHORT).show();
			} else {
				startPhotoZoom(photoPath);
			}
		} else if (requestCode == 1 && resultCode == RESULT_OK) {// 相机拍照后马上裁剪
			photoBtns.setVisibility(View.GONE);
			handlePic.setVisibility(View.VISIBLE);
			photoPath = Tool.getSmallBitmap(photoPath);
			if (photoPath == null) {
				photoBtns.setVisibility(View.VISIBLE);
				handlePic.setVisibility(View.GONE);
				headBmp = BitmapFactory.decodeFile(photoPath);
				Toast.makeText(this, "所选照片不存在", Toast.LENGTH_SHORT).show();
			} else {
				startPhotoZoom(photoPath);
			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {// 裁剪返回的数据
				photoBtns.setVisibility(View.GONE);
				handlePic.setVisibility(View.VISIBLE);
				// Because return-data was requested, the cropped bitmap comes back in the "data"
				// extra, and photosave uploads it.
				headBmp = data.getParcelableExtra("data");
				centerImg.setImageBitmap(headBmp);
			} else {
				photoBtns.setVisibility(View.VISIBLE);
				handlePic.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 裁剪用户头像
	 */
	public void startPhotoZoom(String filepath) {
		// 获取图片的宽高
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decode fills outWidth and outHeight; the bitmap it returns is not kept.
		BitmapFactory.decodeFile(filepath, options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		// Each side is capped at 150 separately: a 400x300 image asks for 150x150, while a 120x400
		// image asks for 120x150.
		if (imageHeight > 150){
			imageHeight = 150;
		}
		if(imageWidth > 150){
			imageWidth = 150;
		}

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(new File(filepath)), "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例，这里设置1:1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高，最大150
		intent.putExtra("outputX", imageWidth);
		intent.putExtra("outputY", imageHeight);
		// return-data makes the cropper hand the bitmap back in the result intent; EXTRA_OUTPUT
		// names the same file that was shrunk.
		intent.putExtra("return-data", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filepath)));
		intent.putExtra("outputFormat", "JPEG");
		startActivityForResult(intent, 2);
	}

	@Override
	public void sendMessages(String str_data) {
		if (AppConstants.Debug) {
			Log.i(TAG, str_data);
		}
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					AppConstants.sendWebMessage(str_data, AppConstants.USERID,
							AppConstants.PWD);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 2;
					msg.obj = e.toString();
					handler.sendMessage(msg);
				}
			}
		};
		thread.start();
	}

	@Override
	public void doMethod(String backValue) {
		if (AppConstants.Debug) {
			Log.i(TAG, "InfoXiaoheiHead doMethod: " + backValue);
		}
		try {
			InputStream inStream = new ByteArrayInputStream(
					backValue.getBytes());
			List<Response> personList = PullPersonService
					.getDatas(inStream);

			for (Response response : personList) {
				if (response.getResstatus().shortValue() == 1) {
					String file_url = Tool.splitStringByKeyword(backValue,
							"<file_url>", "</file_url>");
					Message msg = new Message();
					msg.what = 1;
					// user_face is set before the message is posted, so the handler, running later
					// on the UI thread, returns the new URL.
					user_face = file_url;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = response.getResdetails();
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = e.toString();
			handler.sendMessage(msg);
		}
	}
}
