/*
 * Downloads one URL into a local file using several threads. The constructor creates the save
 * directory and asks the server for the content length. download() pre-sizes the file, splits it
 * into contiguous byte ranges and starts one DownloadThread per range. It then polls every 200 ms,
 * reporting the shared downloadSize counter to the listener until all threads end. Each thread
 * writes at its own offset through its own RandomAccessFile, and the first error a thread records
 * is rethrown from download().
 */
package cn.norrinix.platform.network;

import android.content.Context;
import android.util.Log;

import com.welvelix.client.util.AppConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程下载：文件按字节段分给各线程，各自以 Range 请求取回，写入 saveDir/fileName 的对应位置
 */
public class FileDownloader {
	private static final String TAG = "FileDownloader";
	private String downloadUrl;
	private File saveFile;
	/**
	 * Must be at least 1, since it divides the file size into blocks.
	 */
	private int threadNum;
	// 文件大小，取不到时为0
	private int fileSize = 0;
	// 已下载的字节数
	private int downloadSize = 0;

	public FileDownloader(Context context, String downloadUrl, String fileName, File fileSaveDir, int threadNum) {
		this.downloadUrl = downloadUrl;
		this.threadNum = threadNum;
		if (!fileSaveDir.exists()) {
			fileSaveDir.mkdirs();
		}
		saveFile = new File(fileSaveDir, fileName);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			conn.setConnectTimeout(5000);
			// Any status other than 200, or any exception, leaves fileSize at 0; an unknown length
			// comes back as -1. download() rejects both.
			if (conn.getResponseCode() == 200) {
				fileSize = conn.getContentLength();
			}
			conn.disconnect();
		} catch (Exception e) {
			if (AppConstants.Debug) Log.e(TAG, "无法取得文件大小：" + downloadUrl);
		}
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Called from every download thread; synchronized so concurrent additions are not lost.
	 */
	private synchronized void append(int size) {
		downloadSize += size;
	}

	/**
	 * 开始下载，每隔一段时间把已下载的字节数交给 listener；完成时返回文件大小，失败时抛出异常
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		if (fileSize <= 0) {
			throw new IOException("无法取得文件大小");
		}
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		// Sizing the file up front lets each thread seek straight to its offset before the earlier
		// ranges have been written.
		raf.setLength(fileSize);
		raf.close();
		// Ceiling division so the ranges cover every byte. Example: fileSize 10, threadNum 3 gives
		// block 4 and ranges 0-3, 4-7, 8-9.
		int block = (fileSize + threadNum - 1) / threadNum;
		DownloadThread[] threads = new DownloadThread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			// The last range is clipped to fileSize-1. With more threads than bytes, trailing
			// ranges are empty: fileSize 2, threadNum 4 gives 0-0, 1-1, 2-1 and 3-1.
			threads[i] = new DownloadThread(i * block, Math.min(fileSize, (i + 1) * block) - 1);
			threads[i].start();
		}
		boolean running = true;
		while (running) {
			Thread.sleep(200);
			running = false;
			for (DownloadThread t : threads) {
				if (t.error != null) {
					throw t.error;
				}
				// The loop continues while any thread is alive; the listener runs once more after
				// the last one ends, so it receives the final count.
				running |= t.isAlive();
			}
			if (listener != null) {
				listener.onDownloadSize(downloadSize);
			}
		}
		// Catches a server that sent fewer bytes than were asked for, even when no thread raised
		// an error.
		if (downloadSize != fileSize) {
			throw new IOException("下载不完整");
		}
		return downloadSize;
	}

	/**
	 * 下载 start 到 end（含）的字节段
	 */
	private class DownloadThread extends Thread {
		private int start;
		private int end;
		/**
		 * volatile so the polling loop in download() sees an error stored by this thread.
		 */
		private volatile Exception error;

		DownloadThread(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public void run() {
			// Empty range, which the split produces when there are more threads than bytes.
			if (start > end) {
				return;
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(10000);
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				// A 200 reply would carry the whole file instead of this range, so only 206
				// Partial Content is accepted.
				if (conn.getResponseCode() != 206) {
					throw new IOException("服务器不支持分段下载");
				}
				InputStream in = conn.getInputStream();
				RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
				// Each thread seeks its own file handle, so writes from different threads never
				// share a file pointer.
				raf.seek(start);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					raf.write(buffer, 0, len);
					append(len);
				}
				raf.close();
				in.close();
				conn.disconnect();
			} catch (Exception e) {
				error = e;
			}
		}
	}
}
