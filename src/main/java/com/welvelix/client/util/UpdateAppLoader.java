/*
 * Takes an app update from a prompt, through the download, to the installer. showNoticeDialog asks
 * the user; on confirm, showDownloadDialog shows a progress dialog and starts a worker thread
 * running downloadApk. That thread streams the file to disk and reports through mHandler. The
 * handler updates the bar, launches the installer on success, or closes the dialog with a toast on
 * failure. The cancel button sets cancelUpdate, which the worker checks before each read.
 */
package com.welvelix.client.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.xcy.carstudy.R;
import com.welvelix.client.tools.FileUtils;
import com.welvelix.client.tools.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新：提示有新版本，确认后下载安装包到外部存储的 apk 目录并请系统安装。
 */
public class UpdateAppLoader {
	/**
	 * Message codes for mHandler; DOWNLOAD carries the percent done in arg1.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAIL = 3;

	private Context mContext;
	private String versionName;
	private String downloadUrl;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	private File apkFile;
	/**
	 * Set by the dialog's cancel button and read by the download thread between reads.
	 */
	private boolean cancelUpdate = false;

	/**
	 * Built with the no-argument Handler constructor, so this object must be created on a thread
	 * with a Looper, normally the UI thread, where these view updates then run.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(msg.arg1);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAIL:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public UpdateAppLoader(Context context, String versionName, String url) {
		this.mContext = context;
		this.versionName = versionName;
		this.downloadUrl = url;
	}

	public void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setTitle("软件更新").setMessage("发现新版本 " + versionName + "，是否更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", null).create().show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle("正在更新").setView(v)
				.setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				}).create();
		mDownloadDialog.show();
		new Thread() {
			public void run() {
				downloadApk();
			}
		}.start();
	}

	private void downloadApk() {
		try {
			File dir = new File(Util.getExtPath() + AppConstants.APKDOWN);
			dir.mkdirs();
			// The local name is the URL's last path segment, so any query string stays in the file
			// name.
			apkFile = new File(dir, FileUtils.getFileName(downloadUrl));
			HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			// Returns -1 when the server sends no length, and progress then stays at 0.
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apkFile);
			int count = 0;
			byte[] buf = new byte[4096];
			int numread;
			while (!cancelUpdate && (numread = is.read(buf)) > 0) {
				fos.write(buf, 0, numread);
				count += numread;
				// Computed in long so count*100 cannot overflow int. Example: 2,500,000 of
				// 10,000,000 bytes gives 25; one message is posted per read.
				mHandler.obtainMessage(DOWNLOAD, length > 0 ? (int) (count * 100L / length) : 0, 0).sendToTarget();
			}
			fos.close();
			is.close();
			// After a cancel the partial file is left on disk and no finish or fail message is
			// sent, since the button has already closed the dialog.
			if (!cancelUpdate) {
				mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
		}
	}

	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Points the viewer at the saved file with the package-archive MIME type so the system
		// installer handles it.
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}
