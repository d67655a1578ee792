/*
 * Keeps weak references to registered activities so that exit can finish every one still alive and
 * then clear the list. When exit is passed 0, it also terminates the process. getInstance hands
 * out the single instance through the private constructor.
 */
package com.welvelix.client.util;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * @desc 退出应用程序工具类
 */

public class ExitApplication extends Application {

    /**
     * Weak references let finished activities be collected, and exit skips the ones that come back
     * null; entries leave the list only when exit clears it.
     */
    private List<WeakReference<Activity>> activityList = new LinkedList<WeakReference<Activity>>();
    private static ExitApplication instance;

    private ExitApplication() {
    }

    //单例模式中获取唯一的ExitApplication实例
    public static synchronized ExitApplication getInstance() {
        if (null == instance) {
            instance = new ExitApplication();

        }
        return instance;

    }

    //添加Activity到容器中
    public void addActivity(Activity activity) {
        activityList.add(new WeakReference<Activity>(activity));

    }

    //遍历所有Activity并finished
    public void exit(int i) {
    	try {
    		for (WeakReference<Activity> ref : activityList) {
                    Activity activity = ref.get();
                    if (activity != null) {
                            activity.finish();
                    }
    		}
    		activityList.clear();
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		// This runs in finally, so the process ends on 0 even if finishing an activity threw;
    		// any other value only finishes the activities.
    		if (i == 0) {
            	System.exit(i);
            }
    	}
            
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	System.gc();
    }
}
