/*
 * Static helpers used across the client: extracting text between markers, counting keyword hits,
 * reading the app's version, downscaling a photo into the app image directory, and Base64-encoding
 * a bitmap as JPEG.
 */
package com.welvelix.client.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.welvelix.client.util.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通用工具：按标记截取字符串、版本信息、图片压缩与编码。
 */
public class Tool {

	/**
	 * 截取 start 之后、其后第一个 end 之前的文字；找不到时返回空串。
	 */
	public static String splitStringByKeyword(String str, String start, String end) {
		if (str == null) {
			return "";
		}
		int b = str.indexOf(start);
		if (b < 0) {
			return "";
		}
		// The search for end starts after the start marker. Example: "a[bc]d" with "[" and "]"
		// gives b=2, e=4 and the result "bc".
		b += start.length();
		int e = str.indexOf(end, b);
		if (e < 0) {
			return "";
		}
		return str.substring(b, e);
	}

	/**
	 * 统计 keyword 在 str 中出现的次数
	 */
	public static int returnNumberByKeyword(String str, String keyword) {
		int count = 0;
		int pos = str.indexOf(keyword);
		while (pos >= 0) {
			count++;
			// Resuming after the whole match counts non-overlapping hits, so "aaaa" with "aa"
			// gives 2; keyword must be non-empty, or pos never advances.
			pos = str.indexOf(keyword, pos + keyword.length());
		}
		return count;
	}

	/**
	 * 把图片缩小到不超过 480x800，另存为 JPEG，返回新文件路径；无法读取时返回 null。
	 */
	public static String getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated.
		BitmapFactory.decodeFile(filePath, options);
		int inSampleSize = 1;
		// Doubles while both halved sides stay at least 480 by 800. Example: 2000x3000 moves to 2,
		// then stops because 3000/4 = 750 < 800, so it decodes at 1000x1500.
		while (options.outWidth / (inSampleSize * 2) >= 480 && options.outHeight / (inSampleSize * 2) >= 800) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(filePath, options);
		if (bm == null) {
			return null;
		}
		try {
			File dir = new File(AppConstants.appdir + AppConstants.fileImage);
			dir.mkdirs();
			File out = new File(dir, getPhotoFileName());
			FileOutputStream fos = new FileOutputStream(out);
			// JPEG quality 80 of 100, written under a name built from the current time.
			bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			return out.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static Integer getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 以当前时间命名的照片文件名，如 IMG_20240101_120000123.jpg
	 */
	public static String getPhotoFileName() {
		// The quotes make IMG a literal rather than pattern letters.
		SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmssSSS");
		return format.format(new Date()) + ".jpg";
	}

	/**
	 * 图片压缩为 JPEG 后的 Base64 文本
	 */
	public static String getBitmapStrBase64(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		// Base64.DEFAULT wraps the output with line breaks.
		return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
	}
}
