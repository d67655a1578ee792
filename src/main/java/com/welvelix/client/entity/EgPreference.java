/*
 * Persists the login name, password, save-password flag, first-launch flag and message sound and
 * vibration settings in a private SharedPreferences file named after the app package plus
 * "_preferences". getInstance builds one shared object lazily. Each getter reads one key and falls
 * back to a default when the key is missing. Each setter opens an editor, writes one key and
 * commits synchronously before it returns. The constructor also records the file name in the
 * static packageName field.
 */
package com.welvelix.client.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @desc 设置用户数据的持久化存儲類
 */

public class EgPreference {
	private static final String LOGIN_NAME = "loginName";
	private static final String PASSWORD = "password";
	private static final String IS_SAVE_PWD = "isSavePwd";
	private static final String IS_FIRST_IN = "isFirstIn";
	/**
	 * Holds the Context passed on the first getInstance call; later calls ignore their Context and
	 * return this same object.
	 */
	private static EgPreference preference = null;

	/**
	 * Stays empty until the first instance is built, and every construction overwrites it with the
	 * file name.
	 */
	public static String packageName = "";

	private SharedPreferences sharedPreferences = null;

	/**
	 * The constructor is public, so direct construction gives a separate object backed by the same
	 * preferences file.
	 */
	public EgPreference(Context c) {
		String str = c.getPackageName() + "_preferences";
		packageName = str;
		sharedPreferences = c.getSharedPreferences(str, Context.MODE_PRIVATE);
	}

	public static synchronized EgPreference getInstance(Context c) {
		// The check runs under the class lock, so concurrent first calls still create only one
		// instance.
		if (preference == null) {
			preference = new EgPreference(c);
		}
		return preference;
	}

	public String getLoginName() {
		return sharedPreferences.getString(LOGIN_NAME, "");
	}

	public void SetLoginName(String loginName) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(LOGIN_NAME, loginName);
		// commit blocks until the value is written, and its success result is ignored.
		editor.commit();
	}

	public String getPassword() {
		return sharedPreferences.getString(PASSWORD, "");
	}

	public void SetPassword(String password) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PASSWORD, password);
		editor.commit();
	}
	
	public String getMsgHint() {
		// The sound and vibration settings are stored as strings under literal keys and default to
		// "1", while the sound type defaults to "0".
		return sharedPreferences.getString("msg_hint_sound", "1");
	}
	
	public void SetMsgHint(String str) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("msg_hint_sound", str);
		editor.commit();
	}
	
	public String getMsgHintType() {
		return sharedPreferences.getString("msg_hint_soundtype", "0");//提示声
	}
	
	public void SetMsgHintType(String strType) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("msg_hint_soundtype", strType);
		editor.commit();
	}
	
	public String getMsgVerb() {
		return sharedPreferences.getString("msg_hint_verb", "1");//提示振动
	}
	
	public void setMsgVerb(String strValue) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("msg_hint_verb", strValue);
		editor.commit();
	}
	
	public boolean getIsSavePwd() {
		return sharedPreferences.getBoolean(IS_SAVE_PWD, false);
	}

	public void SetIsSavePwd(boolean isSavePwd) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(IS_SAVE_PWD, isSavePwd);
		editor.commit();
	}

	public boolean getIsFisrtIn() {
		// Defaults to true until SetIsFisrtIn(false) has been stored.
		return sharedPreferences.getBoolean(IS_FIRST_IN, true);
	}

	public void SetIsFisrtIn(boolean IsFisrtIn) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(IS_FIRST_IN, IsFisrtIn);
		editor.commit();
	}
}
