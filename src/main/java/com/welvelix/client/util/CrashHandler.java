/*
 * Singleton that init installs as the default uncaught exception handler. On a crash it writes a
 * report file and then passes the exception to the handler that was installed before it, so the
 * usual crash behaviour still follows. init must run before any crash, because saveCrashInfo reads
 * the package name through the stored context.
 */
package com.welvelix.client.util;

import android.content.Context;
import android.os.Build;

import com.welvelix.client.tools.TimeRender;
import com.welvelix.client.tools.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理：把异常、时间和设备信息写入崩溃日志目录，再交给系统默认处理。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// 再次 init 时不把自己当作默认处理器，免得交回给自己
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			// Saved before replacing it so uncaughtException can chain to it; when none was set it
			// stays null and no further handler runs.
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfo(ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 写入 crash-时间.log，返回文件；写不了时返回 null
	 */
	public File saveCrashInfo(Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("time=" + TimeRender.getNowDateStr());
		pw.println("package=" + mContext.getPackageName());
		pw.println("brand=" + Build.BRAND);
		pw.println("model=" + Build.MODEL);
		pw.println("sdk=" + Build.VERSION.SDK_INT);
		pw.println("release=" + Build.VERSION.RELEASE);
		ex.printStackTrace(pw);
		pw.close();
		// File errors are caught and return null, so uncaughtException still hands the exception
		// on afterwards.
		try {
			File dir = new File(Util.getExtPath() + AppConstants.crashFile);
			dir.mkdirs();
			// Millisecond time in the name keeps reports from separate crashes in separate files.
			File file = new File(dir, "crash-" + System.currentTimeMillis() + ".log");
			FileWriter fw = new FileWriter(file);
			fw.write(sw.toString());
			fw.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
