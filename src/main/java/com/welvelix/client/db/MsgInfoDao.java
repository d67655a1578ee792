/*
 * Stores chat messages in SQLite, one table per conversation, named MsgInfo_ plus a key that
 * updateTabble builds from the two participants' ids. The writing and single-row query methods
 * first derive that name, call creat to make the table if it is absent, then open the database
 * through the shared DBOpenHelper, act, and close it. queryAll, isInsert and deleteTable skip
 * creat, so their table must already exist. getTableRecord scans sqlite_master for tables that
 * involve a given user and returns each one's last row. The index-based readers rely on the column
 * order id, userid, msg, type, date, froms, msgid.
 */
package com.welvelix.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.welvelix.client.entity.Msg;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class MsgInfoDao {
	private static final String Tag = "SortDao";
	/**
	 * helper is always null at this point in a new instance, so each MsgInfoDao gets its own
	 * DBOpenHelper.
	 */
	private DBOpenHelper helper;
	private Context context;

	/**
	 * Column names shared by createContentValues and createMsg; msgid exists only in the
	 * per-conversation tables.
	 */
	public static final String KEY_MSG = "msg";
	public static final String KEY_TYPE = "type";
	public static final String KEY_DATE = "date";
	public static final String KEY_FROMS = "froms";
	public static final String KEY_USERID = "userid";
	public static final String KEY_MSGID = "msgid";

	public MsgInfoDao(Context context) {
		if (helper == null) {
			helper = new DBOpenHelper(context);
		}
		this.context = context;
	}

	// 被聊天的用户的ID
	public long insert(ContentValues values) {
		// The values' userid is taken as the other party and AppConstants.USERID as the local user
		// when choosing the table; the returned id is -1 when SQLiteDatabase.insert fails.
		String userid = values.getAsString("userid");
		String myid = AppConstants.USERID;

		if (AppConstants.Debug)
			System.out.println("insert(ContentValues values)------------>myid:" + myid);
		if (AppConstants.Debug)
			System.out.println("insert(ContentValues values)------------>userid:" + userid);

		String tabbleName = updateTabble(userid, myid);

		creat(userid, myid);

		SQLiteDatabase db = helper.getWritableDatabase();

		// Table names are quoted because the ids they are built from can contain characters that
		// are not legal in a bare identifier.
		long id = db.insert(quoteIdentifier("MsgInfo_" + tabbleName), null, values);

		if (id != -1) {
			if (AppConstants.Debug)
				System.out.println("插入成功，id是: " + id);
		}

		db.close();

		return id;
	}

	/**
	 * Does the same work as the ContentValues overload, but builds all six columns from msg and
	 * discards the new row id.
	 */
	public void insert(Msg msg, String userid, String myid) {
		String tabbleName = updateTabble(userid, myid);
		if (AppConstants.Debug)
			System.out.println("insert()中的tabbleName:" + tabbleName);

		creat(userid, myid);

		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = createContentValues(msg);
		long id = db.insert(quoteIdentifier("MsgInfo_" + tabbleName), null, values);
		if (AppConstants.Debug)
			System.out.println("MsgInfoDao~~插入的记录的id是: " + id);

		db.close();
	}

	public void update(Msg msg, String keywrd, String keydetails, String userid, String myid) {
		String tabbleName = updateTabble(userid, myid);
		if (AppConstants.Debug)
			System.out.println("update()中的tabbleName:" + tabbleName + " " + keywrd + " " + keydetails);

		creat(userid, myid);

		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = createContentValues(msg);
		// keywrd is pasted into the WHERE clause as a column name and only keydetails is bound;
		// for example, ("msgid", "42") becomes msgid=? with "42". Every matching row gets all six
		// fields overwritten from msg.
		db.update(quoteIdentifier("MsgInfo_" + tabbleName), values, keywrd + "=?", new String[] { String.valueOf(keydetails) });
		db.close();
	}

	public Msg queryMsg(String keywrd, String keydetails, String userid, String myid) {
		// If no row matches, the caller gets this blank Msg back; otherwise only the first
		// matching row is copied into it.
		Msg msg = new Msg("", "", "", "", "");
		String tabbleName = updateTabble(userid, myid);
		if (AppConstants.Debug)
			System.out.println("query()中的tabbleName:" + tabbleName);

		creat(userid, myid);

		SQLiteDatabase db = helper.getWritableDatabase();
		if (AppConstants.Debug)
			System.out.println("keywrd " + keywrd + "    keydetails " + keydetails);

		Cursor mCursor = db.query(true, quoteIdentifier("MsgInfo_" + tabbleName), null, keywrd + "=?", new String[] { String.valueOf(keydetails) }, null, null, null, null);

		if (mCursor != null && mCursor.moveToFirst()) {
			if (AppConstants.Debug)
				Log.i(Tag, "mCursor.moveToFirst(); " + mCursor.getCount());
			createMsg(mCursor, msg);
		}

		mCursor.close();
		db.close();

		return msg;
	}

	/**
	 * Returns every row in the table's scan order, with no sorting.
	 */
	public List<Msg> queryAll(String userid, String myid) {
		String tabbleName = updateTabble(userid, myid);
		if (AppConstants.Debug)
			System.out.println("queryAll()中的tabbleName:" + tabbleName);

		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor c = db.query(quoteIdentifier("MsgInfo_" + tabbleName), null, null, null, null, null, null);

		List<Msg> listMsg = new ArrayList<Msg>();
		while (c.moveToNext()) {
			// Positional reads: column 0 is id and is skipped, 1 to 5 follow the Msg constructor
			// order, and 6 is msgid.
			Msg msg = new Msg(c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
			msg.setMsgId(c.getString(6));
			listMsg.add(msg);
		}
		c.close();
		db.close();

		return listMsg;
	}

	public void deleteTable(String userid, String myid) {
		String tabbleName = updateTabble(userid, myid);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Deletes every row but keeps the table, so later inserts reuse it without a new CREATE.
		int rows = db.delete(quoteIdentifier("MsgInfo_" + tabbleName), null, null);
		db.close();
		if (AppConstants.Debug)
			System.out.println("删除了" + rows + "行数据!");
	}

	// 清空所有聊天表中的数据
	public void deleteAll() {
		// 打开数据库
		SQLiteDatabase db = helper.getWritableDatabase();
		// 查询所有的表名
		Cursor c = db.rawQuery("select name from sqlite_master where name like ?", new String[] { "%MsgInfo_%" });
		// 遍历所有的表名
		while (c.moveToNext()) {
			String str = c.getString(0);
			if (AppConstants.Debug)
				System.out.println("deleteAll:中的单个表名-------->" + str);
			// Names come from the LIKE pattern %MsgInfo_%, in which _ matches any one character.
			// The plain MsgInfo table has nothing after the word and is left untouched, while
			// tables such as MsgInfo_aliceOUT_bob are emptied.
			int count = db.delete(quoteIdentifier(str), null, null);
			if (AppConstants.Debug)
				System.out.println("deleteAll:----" + str + "表中---->删除了" + count + "条数据");
		}
		c.close();
		// 关闭数据库
		db.close();
	}

	/**
	 * Returns true when no row equals msg on all six fields (userid, msg, type, date, froms,
	 * msgid), compared with TextUtils.equals so that two nulls count as equal. It scans the whole
	 * table and stops at the first full match.
	 */
	public boolean isInsert(Msg msg, String userid, String myid) {
		boolean isInsert = true;

		String tabbleName = updateTabble(userid, myid);
		if (AppConstants.Debug)
			System.out.println("isInsert()中的tabbleName:" + tabbleName);

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query(quoteIdentifier("MsgInfo_" + tabbleName), null, null, null, null, null, null);

		while (c.moveToNext()) {
			if (TextUtils.equals(c.getString(1), msg.getUserid()) && TextUtils.equals(c.getString(2), msg.getMsg()) && TextUtils.equals(c.getString(3), msg.getType()) && TextUtils.equals(c.getString(4), msg.getDate()) && TextUtils.equals(c.getString(5), msg.getFroms()) && TextUtils.equals(c.getString(6), msg.getMsgId())) {
				isInsert = false;
				break;
			}
		}
		c.close();
		db.close();

		return isInsert;
	}

	/**
	 * Checks first and creates only if the table is missing, so repeated calls before each insert,
	 * update or query are harmless.
	 */
	public void creat(String userid, String myid) {
		String tabbleName = updateTabble(userid, myid);
		if (AppConstants.Debug)
			System.out.println("creat()中的tabbleName:" + tabbleName);

		if (tabbleIsExist("MsgInfo_" + tabbleName)) {
			if (AppConstants.Debug)
				System.out.println("MsgInfo_" + tabbleName + ":已经存在！");

		} else {
			String sql = "CREATE TABLE " + quoteIdentifier("MsgInfo_" + tabbleName) + "(id INTEGER PRIMARY KEY AUTOINCREMENT," + "userid VARCHAR(20), " + "msg VARCHAR(100), " + "type VARCHAR(100), " + "date VARCHAR(20), "
					+ "froms VARCHAR(20), " + "msgid VARCHAR(20))";

			helper.getWritableDatabase().execSQL(sql);
		}
	}

	// 设置表名
	public String updateTabble(String userid, String myid) {
		String tabbleName = "";

		String userid_test = splitTest(userid);
		String myid_test = splitTest(myid);

		if (myid_test.equals(AppConstants.USERID)) {
			myid_test = myid_test + "OUT";
		} else if (userid_test.equals(AppConstants.USERID)) {
			userid_test = userid_test + "OUT";
		}

		if (userid_test.length() > myid_test.length()) {
			tabbleName = userid_test + "_" + myid_test;
		} else if (userid_test.length() == myid_test.length()) {
			if (userid_test.hashCode() > myid_test.hashCode())
				tabbleName = userid_test + "_" + myid_test;
			else
				tabbleName = myid_test + "_" + userid_test;
		} else {
			tabbleName = myid_test + "_" + userid_test;
		}

		return tabbleName;
	}

	/**
	 * Keeps the text before the first '@', or the whole string if there is none; "bob@x" gives
	 * "bob".
	 */
	public String splitTest(String userid) {
		String[] a = userid.split("@");
		if (AppConstants.Debug)
			System.out.println("splitTest(...):" + a[0]);
		return a[0];
	}

	// 判断某数据库中是否存在某个表
	public boolean tabbleIsExist(String tableName) {
		boolean result = false;
		if (tableName == null) {
			return false;
		}

		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
			Cursor cursor = db.rawQuery(sql, new String[] { tableName });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {

		}
		return result;
	}

	// 获取与该ID相关的各聊天表中的最后一条记录
	public List<Msg> getTableRecord(String id) {
		List<Msg> listMsg = new ArrayList<Msg>();

		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "select name from sqlite_master where type='table' order by name";
		Cursor cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			String name = cursor.getString(0);

			if (name.startsWith("MsgInfo_" + id + "OUT_") || name.endsWith("_" + id + "OUT")) {
				String quotedName = quoteIdentifier(name);
				// An offset of count minus 1 selects the last row in scan order, which is the most
				// recent insert.
				String sqls = "select * from " + quotedName + " limit 1 offset (select count(*) - 1  from " + quotedName + ")";
				Cursor cs = db.rawQuery(sqls, null);
				if (cs.moveToNext()) {
					String user = "";
					// The other party's name comes from the table name rather than from the row:
					// "MsgInfo_aliceOUT_bob" gives "bob". The other pattern is handed to
					// Tool.splitStringByKeyword.
					if (name.startsWith("MsgInfo_" + id + "OUT"))
						user = name.substring(name.indexOf("OUT_") + "OUT_".length());
					else
						user = Tool.splitStringByKeyword(name, "MsgInfo_", "_" + id);

					// Rows whose userid is empty are skipped, and the derived user fills the froms
					// slot of the returned Msg.
					if (cs.getString(1) != null && !cs.getString(1).equals("")) {
						Msg msg = new Msg(cs.getString(1), cs.getString(2), cs.getString(3), cs.getString(4), user);
						msg.setMsgId(cs.getString(6));

						listMsg.add(msg);
					}
				}
				cs.close();
			}
		}

		cursor.close();
		db.close();

		return listMsg;
	}

	/**
	 * Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Looks up columns by name, so it works regardless of column order, and it fills the Msg that
	 * is passed in.
	 */
	private Msg createMsg(Cursor mCursor, Msg msg) {
		msg.setDate(mCursor.getString(mCursor.getColumnIndex(KEY_DATE)));
		msg.setMsg(mCursor.getString(mCursor.getColumnIndex(KEY_MSG)));
		msg.setFroms(mCursor.getString(mCursor.getColumnIndex(KEY_FROMS)));
		msg.setMsgId(mCursor.getString(mCursor.getColumnIndex(KEY_MSGID)));
		msg.setUserid(mCursor.getString(mCursor.getColumnIndex(KEY_USERID)));
		msg.setType(mCursor.getString(mCursor.getColumnIndex(KEY_TYPE)));
		return msg;
	}

	private ContentValues createContentValues(Msg msg) {
		// id is left out so that SQLite's AUTOINCREMENT assigns it.
		ContentValues values = new ContentValues();
		values.put(KEY_DATE, msg.getDate());
		values.put(KEY_MSG, msg.getMsg());
		values.put(KEY_FROMS, msg.getFroms());
		values.put(KEY_MSGID, msg.getMsgId());
		values.put(KEY_TYPE, msg.getType());
		values.put(KEY_USERID, msg.getUserid());
		return values;
	}

}
