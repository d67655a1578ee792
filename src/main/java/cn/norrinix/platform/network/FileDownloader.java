package cn.norrinix.platform.network;

import android.content.Context;

import java.io.File;

public class FileDownloader {
	public FileDownloader(Context context, String downloadUrl, String fileName, File fileSaveDir, int threadNum) {
	}

	public int getFileSize() {
		return 0;
	}

	public int download(DownloadProgressListener listener) throws Exception {
		return 0;
	}
}
