/*
 * Callback with a single method that receives a download size as an int.
 */
package cn.norrinix.platform.network;

public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}
