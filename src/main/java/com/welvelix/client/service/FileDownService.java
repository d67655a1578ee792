/*
 * Runs file downloads requested through start intents. onStart reads the PATH, FILENAME and SIGN
 * extras and hands them to a new thread. That thread builds a FileDownloader that writes into the
 * Files folder under AppConstants.appdir and reports progress through broadcasts. The broadcast
 * action is "android.intent.action" followed by SIGN, so a receiver registered for it gets msg 1
 * with progress and max during the download, or msg -1 if download throws. Requests are refused
 * when Main.instance is null, the intent is null or AppConstants.USERID is empty.
 */
package com.welvelix.client.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.norrinix.platform.Main;
import cn.norrinix.platform.network.DownloadProgressListener;
import cn.norrinix.platform.network.FileDownloader;

import com.welvelix.client.util.AppConstants;

import java.io.File;

/**
 * 文件下载服务
 * 
 */
public class FileDownService extends Service {
	/**
	 * Assigned to the running service in onCreate.
	 */
	public static FileDownService instance = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and is driven only by start intents.
		return null;
	}

	@Override
	public void onCreate() {
		if (AppConstants.Debug)
			System.out.println("FileDownService 开启");
		super.onCreate();
		instance = this;
	}

	@Override
	public void onStart(Intent intent, final int startId) {
		super.onStart(intent, startId);
		if (Main.instance == null || intent == null
				|| "".equals(AppConstants.USERID)) {
			// The argument-free stopSelf stops the whole service, not just this one start.
			stopSelf();
			return;
		}
		
		final String path = intent.getStringExtra("PATH");
		final String filename = intent.getStringExtra("FILENAME");
		final String sign = intent.getStringExtra("SIGN");
		
		if (AppConstants.Debug)
			Log.i("FileService", "path="+path + " filename="+filename);
		
		new Thread() {
			public void run() {
				startDownload(path,filename,sign);
				if (AppConstants.Debug)
					Log.i("FileService", "下载download结束");
				// stopSelf(startId) stops the service only if this is the latest start, so an
				// earlier thread finishing does not end a later download.
				stopSelf(startId);
			};
		}.start();
	}

	/**
	 * @desc 获取网络，开始下载
	 */
	private void startDownload(String path,String filename,String sign) {
		File file = new File(AppConstants.appdir + "/Files");
		// 1.实例化FileDownloader类,创建一个FileDownloader类的实例downloader，实现文件的下载。
		// 2.调用download方法开始下载文件
		FileDownloader downloader = new FileDownloader(Main.instance, path, filename,file, 3);
		// The size is read once, before the download starts, and captured by the listener as the
		// fixed max value.
		final int filesize = downloader.getFileSize();
		if (AppConstants.Debug)
			Log.i("FileService", "开始download下载线程"
					+ downloader.getFileSize());

		try {
			downloader.download(new DownloadProgressListener() {
				/**
				 * onDownloadSize()是DownloadProgressListener接口中的一个未实现的方法
				 * 
				 * @param size
				 */
				@Override
				public void onDownloadSize(int size) {
					Intent i = new Intent();
					// No separator is added, so SIGN "abc" gives the action
					// "android.intent.actionabc", and the receiver must register that exact
					// string.
					i.setAction("android.intent.action" + sign);
					i.putExtra("msg", 1);
					i.putExtra("progress", size);// 已经完成的进度
					i.putExtra("max", filesize);// 最大完成的进度
					if (AppConstants.Debug)
						Log.i("FileService", "size:" + size + " filesize"
								+ filesize + "  " + sign);
					sendBroadcast(i);
					if (AppConstants.Debug)
						Log.i("FileService", "广播结束");
				}

			});
		} catch (Exception e) {
			// The failure broadcast uses the same action but carries only msg -1, with no progress
			// or max.
			Intent i = new Intent();
			i.setAction("android.intent.action" + sign);
			i.putExtra("msg", -1);
			sendBroadcast(i);
			e.printStackTrace();
		}
		if (AppConstants.Debug)
			Log.i("FileService", "广播结束且循环结束");
	}

	@Override
	public void onDestroy() {
		if (AppConstants.Debug)
			System.out.println("FileDownService 关闭");
		super.onDestroy();
	}

}
