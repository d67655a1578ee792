/*
 * Static file helpers: extracting a name from a path, existence and size checks, a MIME type from
 * the extension, and reading a stream fully into memory.
 */
package com.welvelix.client.tools;

import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件名、大小、类型等文件工具
 */
public class FileUtils {

	/**
	 * 路径或地址最后一个 / 之后的部分
	 */
	public static String getFileName(String path) {
		// With no slash the whole string is returned; a trailing slash yields an empty string.
		return path.substring(path.lastIndexOf("/") + 1);
	}

	public static boolean isExist(String path) {
		return new File(path).exists();
	}

	public static long getFileSize(String path) {
		// File.length gives 0 for a missing file, so 0 cannot tell missing from empty.
		return new File(path).length();
	}

	/**
	 * 按扩展名取 MIME 类型，未知时为任意类型
	 */
	public static String getMIMEType(File f) {
		String name = f.getName();
		// With no dot the whole lower-cased name is taken as the extension.
		String end = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
		return type == null ? "*/*" : type;
	}

	public static byte[] readInstream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		// Closes the caller's stream once it has been read to the end.
		in.close();
		return out.toByteArray();
	}
}
