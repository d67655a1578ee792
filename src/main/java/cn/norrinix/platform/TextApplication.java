/*
 * Process-wide setup: stores the application context for static access and points
 * AppConstants.appdir at a hidden folder under the external path. It then initializes the Baidu
 * map SDK and installs the crash handler.
 */
package cn.norrinix.platform;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.welvelix.client.tools.Util;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.util.CrashHandler;

public class TextApplication  extends Application {
	private static Context context;
    /** 
     * 初始化 
     */
	 @Override
	 public void onCreate() {
	     if (AppConstants.Debug){
	      Log.i("custom", "Car Application onCreate");
	     }
	     super.onCreate();
	     context = getApplicationContext();
	     AppConstants.appdir = Util.getExtPath() + "/.CarStudy";
	     SDKInitializer.initialize(this);
	     CrashHandler catchHandler = CrashHandler.getInstance();
	     catchHandler.init(getApplicationContext());
	  }
	 /**
	  * Returns null until onCreate has run.
	  */
	 public static Context getAppContext() {
	        return TextApplication.context;
	 }
}
