/*
 * Supplies the SQLite database that MsgInfoDao reads and writes, and creates the base message
 * table the first time the database file is made.
 */
package com.welvelix.client.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvelix.client.util.AppConstants;

/**
 * 数据库操作管理类
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	/**
	 * Opens norrinix.db at version 2. onCreate makes only MsgInfo; MsgInfoDao creates the
	 * per-conversation tables later.
	 */
	public DBOpenHelper(Context context) {
		// 参数3 为游标工厂，一般传null
		// 参数4 数据库的版本，>=1
		super(context, "norrinix.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if ( AppConstants.Debug )
			System.out.println("onCreate");
		// Unlike the per-conversation tables built in MsgInfoDao.creat, this table has no msgid
		// column.
		String sql = "CREATE TABLE MsgInfo"
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "userid VARCHAR(20), " + "msg VARCHAR(100), "
				+ "type VARCHAR(100), " + "date VARCHAR(20), "
				+ "froms VARCHAR(20))";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if ( AppConstants.Debug )
			System.out.println("onUpgrade");
	}

}
