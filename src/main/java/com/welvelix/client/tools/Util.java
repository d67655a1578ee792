/*
 * Lazily created singleton whose constructor creates the image, file, head and record
 * subdirectories under AppConstants.appdir. It also supplies the external storage root and the
 * local file name used to store an image downloaded from a URL.
 */
package com.welvelix.client.tools;

import android.os.Environment;

import com.welvelix.client.util.AppConstants;

import java.io.File;

/**
 * 存储路径工具：getInstance 时建好应用目录下的子目录。
 */
public class Util {
	private static Util util;

	private Util() {
		String[] dirs = { AppConstants.fileImage, AppConstants.fileFile, AppConstants.fileHead, AppConstants.fileRecord };
		for (String d : dirs) {
			new File(AppConstants.appdir + d).mkdirs();
		}
	}

	public static synchronized Util getInstance() {
		if (util == null) {
			util = new Util();
		}
		return util;
	}

	/**
	 * 外部存储根目录
	 */
	public static String getExtPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * 图片地址对应的本地文件名：地址最后一段，去掉查询串
	 */
	public String getImageName(String url) {
		// Example: "x/a/b.png?s=1" gives "b.png", so URLs that end in the same file name share one
		// local file.
		String name = url.substring(url.lastIndexOf("/") + 1);
		int q = name.indexOf("?");
		if (q >= 0) {
			name = name.substring(0, q);
		}
		return name;
	}
}
