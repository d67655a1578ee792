/*
 * Date-time helpers: formatting the current time and splitting a date string into six fields.
 */
package com.welvelix.client.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式：yyyy-MM-dd HH:mm:ss
 */
public class TimeRender {

	public static String getNowDateStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 拆分时间串为 年、月、日、时、分、秒，缺少的部分为空串
	 */
	public static String[] getDetails(String date) {
		String[] result = { "", "", "", "", "", "" };
		// Splits on runs of -, /, :, space or T; a date-only string fills three fields and leaves
		// hour, minute and second empty, and any parts past six are dropped.
		String[] parts = date.trim().split("[-/: T]+");
		for (int i = 0; i < parts.length && i < result.length; i++) {
			result[i] = parts[i];
		}
		return result;
	}
}
