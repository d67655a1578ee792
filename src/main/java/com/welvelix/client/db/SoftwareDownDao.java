/*
 * Stores one row per downloadable app in the SoftwareDownInfo table, looked up by package name,
 * and tracks its state, total size and downloaded amount. Methods that may run first on a fresh
 * database (insert, delete, findAll) call creatTable, which checks sqlite_master and creates the
 * table only when it is absent. The update methods change one column on every row matching the
 * package and report whether any row changed. Most methods open a database from the shared helper
 * and close it before returning, so each call stands on its own.
 */
package com.welvelix.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.welvelix.client.entity.SoftwareInfo;
import com.welvelix.client.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * 软件下载信息数据操作类
 */
public class SoftwareDownDao {

	private DBOpenHelper helper;
	private Context ctx;
	private static final String TABLENAME = "SoftwareDownInfo";

	/**
	 * A new instance always has a null helper here, so each construction builds its own
	 * DBOpenHelper and keeps the context for the toast that insert shows.
	 */
	public SoftwareDownDao(Context context) {
		if (helper == null) {
			helper = new DBOpenHelper(context);
			ctx = context;
		}
	}

	/**
	 * 获取软件下载记录表的创建
	 */
	public void creatTable() {
		// A plain CREATE TABLE fails in SQLite when the table already exists, so the sqlite_master
		// check guards it.
		if (tabbleIsExist(TABLENAME)) {
			if(AppConstants.Debug)System.out.println(TABLENAME+"表:已经存在！"); 
			
		} else {
			// Every column except id is declared VARCHAR, yet size, state and current are written
			// as integers and read back with getInt and getLong, which convert the stored values
			// to numbers.
			String sql = "CREATE TABLE " + TABLENAME + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "icon VARCHAR(100), name VARCHAR(20), mpackage VARCHAR(20), download VARCHAR(100)," 
					+ " size VARCHAR(20), state VARCHAR(20), current VARCHAR(20))";
			helper.getWritableDatabase().execSQL(sql);
		}

	}

	/**
	 * 将软件信息插入数据库
	 * @param info：数据实例
	 */
	public void insert(SoftwareInfo info) {
		// Ensures the table exists before infoIsExist queries it, since that query would fail on a
		// fresh database.
		creatTable();
		// Duplicates are detected by package name only; a second insert for the same package shows
		// a short toast and writes nothing.
		if (infoIsExist(info.getSoftPackage())) {
			Toast.makeText(ctx, info.getSoftName() + "已经在下载列表了", Toast.LENGTH_SHORT).show();
		} else {
			ContentValues values = new ContentValues();
			values.put("icon", info.getSoftIcon());
			values.put("name", info.getSoftName());
			values.put("mpackage", info.getSoftPackage());
			values.put("download", info.getSoftDownloadAddress());
			values.put("size", info.getSoftSize());
			values.put("state", info.getState());
			// A new download starts with nothing received; updateCurrent advances this value, and
			// isDone compares it with size.
			values.put("current", 0);
			SQLiteDatabase db = helper.getWritableDatabase();
			long id = db.insert(TABLENAME, null, values);
			// SQLiteDatabase.insert returns -1 when the row could not be written, in which case
			// only the debug line is skipped.
			if (id != -1) {
				if(AppConstants.Debug)System.out.println("软件下载信息----->插入成功，id是: " +  id); 
			}
			db.close();
		}
	}
	
	/**
	 * 根据软件包名更改数据库某条数据能的某个状态
	 * 
	 * @param mpackage:软件包名
	 * @param state:新的状态
	 * @return boolean：是否更新
	 */
	public boolean update(String mpackage, int state) {
		boolean flag = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("state", state);
			// Every row with this package gets the new state; raw counts the changed rows, so
			// false means no row matched or the database was not open.
			int raw = db.update(TABLENAME, values, "mpackage=?",
					new String[] { mpackage });
			if (raw > 0) {
				flag = true;
			}
			db.close();

		}
		return flag;
	}

	/**
	 * 根据软件包名来更新总大小字段
	 * 
	 * @param mpackage:软件包名
	 * @param size:总大小
	 * @return boolean:是否成功
	 */
	public boolean updateSize(String mpackage, int size) {
		boolean flag = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			// Same pattern as update, writing the total size that isDone later compares against
			// current.
			values.put("size", size);
			int raw = db.update(TABLENAME, values, "mpackage=?",
					new String[] { mpackage });
			if (raw > 0) {
				flag = true;
			}
			db.close();

		}
		return flag;
	}

	/**
	 * 根据软件包名来更新已经下载大小字段
	 * @param mpackage:软件包名
	 * @param current:已经下载的大小
	 * @return boolean:是否成功
	 */
	public boolean updateCurrent(String mpackage, int current) {
		boolean flag = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			// Stores the downloaded amount for the package; a package with no row leaves the table
			// unchanged and returns false.
			values.put("current", current);
			int raw = db.update(TABLENAME, values, "mpackage=?",
					new String[] { mpackage });
			if (raw > 0) {
				flag = true;
			}
			db.close();

		}
		return flag;
	}

	/**
	 * 根据软件包名来删除数据
	 * 
	 * @param mpackage:软件包名
	 * @return boolean：是否成功
	 */
	public boolean delete(String mpackage) {
		// Creating the table first lets delete run on a fresh database without a missing-table
		// error; it then returns false.
		creatTable();
		boolean flag = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			int raw = db.delete(TABLENAME, "mpackage=?",
					new String[] { mpackage });
			if (raw > 0) {
				flag = true;
			}
			db.close();
		}
		return flag;
	}

	/**
	 * 通过软件下载的软件包名判断该软件是否下载完成
	 * @param mpackage:软件包名，唯一标识符
	 * @return boolean:是否完成
	 */
	public boolean isDone(String mpackage) {
		boolean flag = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor curosr = db.query(TABLENAME, null, "mpackage=?",
					new String[] { mpackage }, null, null, null);
			// Only the first matching row is checked; with no row the result stays false.
			if (curosr.moveToFirst()) {
				long size = curosr
						.getLong(curosr.getColumnIndex("size"));
				long current = curosr.getLong(curosr
						.getColumnIndex("current"));
				// Done means an exact match, e.g. size 2048 and current 2048 gives true, while
				// current 2047 gives false.
				if(size == current){
					flag = true;
				}
			}

			curosr.close();
			db.close();

		}
		return flag;
	}

	/**
	 * 查询所有的软件信息
	 * @return List<SoftwareInfo>:返回所有的软件信息
	 */
	public List<SoftwareInfo> findAll() {
		// Ensures the table exists so the full-table query cannot fail on a fresh database.
		creatTable();
		List<SoftwareInfo> list = new ArrayList<SoftwareInfo>();
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db.isOpen()) {

			Cursor curosr = db.query(TABLENAME, null, null, null, null, null, null);

			// moveToNext from the position before the first row visits every row; an empty table
			// yields an empty list, never null.
			while (curosr.moveToNext()) {
				String icon = curosr.getString(curosr
						.getColumnIndex("icon"));
				String name = curosr.getString(curosr
						.getColumnIndex("name"));
				String mpackage = curosr.getString(curosr
						.getColumnIndex("mpackage"));
				String download = curosr.getString(curosr
						.getColumnIndex("download"));
				long size = curosr
						.getLong(curosr.getColumnIndex("size"));
				int state = curosr.getInt(curosr
						.getColumnIndex("state"));
				long current = curosr.getLong(curosr
						.getColumnIndex("current"));
				SoftwareInfo info = new SoftwareInfo(icon, name, mpackage,
						download, size, state, current);
				list.add(info);
			}
			curosr.close();
			db.close();
		}
		return list;

	}

	/**
	 * 判断软件信息是否存在数据库中
	 * 
	 * @param pkg
	 * @return boolean:是否存在
	 */
	public boolean infoIsExist(String pkg) {
		// Does not create the table, so callers such as insert call creatTable first.
		boolean flag = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor curosr = db.query(TABLENAME, null, "mpackage=?",
					new String[] { pkg }, null, null, null);
			if (curosr.moveToFirst()) {
				flag = true;
			}
			curosr.close();
			db.close();
		}
		return flag;
	}

	/**
	 * 判断相关数据表是否存在
	 * @param tableName:表名
	 * @return boolean:是否存在
	 */
	public boolean tabbleIsExist(String tableName) {
		boolean result = false;
		if(tableName == null){
			return false;
		}
		// Any exception, for example when the database cannot be opened, is swallowed and reported
		// as the table being absent.
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
			Cursor cursor = db.rawQuery(sql, new String[] { tableName });
			// count(*) returns exactly one row; a count above zero means a table with this exact
			// name exists.
			if(cursor.moveToNext()){
				int count = cursor.getInt(0);
				if(count>0){
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
		}
		return result;
	}
}
