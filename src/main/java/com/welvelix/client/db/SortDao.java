/*
 * Keeps each user's contacts in a separate table named Sort_ followed by that user's id, with one
 * row per contact matched on the userid column. Public methods first call createTable, which
 * creates the table when it is missing and returns whether it already existed, then use
 * testIsExist to choose between update and insert or to decide whether a lookup can run.
 * createSort turns rows into SortModel objects and createContentValues builds rows from them, so
 * both must list the same columns. Unlike insert, the delete, query and update paths leave their
 * database handles open, and close shuts the helper.
 */
package com.welvelix.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvelix.client.entity.SortModel;

import java.util.List;

/**
 * 联系人信息数据库操作类，每个用户一张表 Sort_用户id
 */
public class SortDao {
	
	/**
	 * Column names for every Sort_ table; createTable only builds missing tables, so renaming one
	 * here changes only tables created afterwards.
	 */
	public static final String KEY_ID = "userid";		//用户id
	public static final String KEY_NAME = "remark"; 	//用户备注名
	public static final String KEY_NICK = "nick"; 		//用户昵称
	public static final String KEY_EMAIL = "email";		//用户邮箱
	public static final String KEY_PHONE = "phone";		//用户手机号
	public static final String KEY_FACE = "face";		//用户头像
	public static final String KEY_MEMO = "memo";		//用户备注
	public static final String KEY_ORG = "org";			//用户组织
	public static final String KEY_LASTTM = "lasttm";	//最后时间
	public static final String Tag = "SortDao";
	private DBOpenHelper helper;
	@SuppressWarnings("unused")
	private Context ctx;
	
	/**
	 * 初始化SortDao
	 * @param context
	 */
	public SortDao(Context context) {
		// helper is always null at this point, so each SortDao gets its own DBOpenHelper.
		if (helper == null) {
			helper = new DBOpenHelper(context);
		}
		ctx = context;
	}
	
	/**
	 * 存在则更新，否则插入某条联系人信息
	 * @param mid：当前用户id
	 * @param sort：联系人信息
	 * @param oid：联系人id
	 */
	public void setTable(String mid, SortModel sort, String oid){
		// A false result means the table was just created and is empty, so the existence check is
		// skipped and the contact is inserted directly.
		if(createTable(mid)){
			if(testIsExist(mid, oid)){
				update(mid, oid, sort);
			}else{
				insert(mid, sort);
			}
		}else{
			insert(mid, sort);
		}
	}
	
	/**
	 * 将某个信息插入数据表里
	 * @param mid：当前用户id
	 * @param sort：联系人信息
	 */
	public void insert(String mid, SortModel sort) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = createContentValues(sort);
		// mid is joined into the table name rather than bound as an argument, so it must form a
		// valid SQL identifier; insert also assumes the table already exists, as setTable ensures.
		db.insert("Sort_"+mid, null, values);
		db.close();
	}
	
	/**
	 * 删除某个表里的某条数据
	 * @param mid：当前用户id
	 * @param oid：联系人id
	 */
	public void delete(String mid, String oid) {
		// Deletes only when the table already existed and the contact is found; a table created by
		// this call is left empty.
		if(createTable(mid)){
			if(testIsExist(mid, oid)){
				SQLiteDatabase db = helper.getReadableDatabase();
				db.delete("Sort_"+mid, KEY_ID + "=?", new String[] { oid });
			}
		}
	}
	
	/**
	 * 通过id查询联系人信息
	 * @param mid：当前用户id
	 * @param oid：联系人id
	 * @return
	 */
	public SortModel querySort(String mid, String oid) {
		SortModel sort = null;
		if(createTable(mid)){
			if(testIsExist(mid, oid)){
				SQLiteDatabase db = helper.getReadableDatabase();
				// testIsExist has already found a matching row, so moveToFirst lands on it; when
				// several rows share the userid, only the first is returned.
				Cursor mCursor = db.query(true, "Sort_"+mid, null, KEY_ID + "=?", 
						new String[] { oid }, null, null, null, null);
				if(mCursor != null ){
					mCursor.moveToFirst();
					sort = createSort(mCursor);
				}
				mCursor.close();
			}else{
				sort = null;
			}
		}else{
			sort = null;
		}
		return sort;
	}
	
	/**
	 * 查询所有联系人信息，表不存在时返回null
	 * @param mid：当前用户id
	 * @param tmpList:List集合
	 * @return
	 */
	public List<SortModel> queryAllSort(String mid, List<SortModel> tmpList) {
		// The caller's list is cleared and refilled in place; when the table did not exist
		// beforehand the method returns null and the list stays empty.
		tmpList.clear();
		if(createTable(mid)){
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor mCursor = db.query("Sort_" + mid, null,
					null, null, null, null, null);	
			if(mCursor != null ){
				mCursor.moveToFirst();
				while(!mCursor.isAfterLast()){
					SortModel sort = createSort(mCursor);
					// Skips the current user's own row and the fixed system administrator entry,
					// so neither appears among the contacts.
					if(!sort.getUser().equals(mid)&&!sort.getUser().equals("系统管理员")){
						tmpList.add(sort);
					}
					mCursor.moveToNext();
				}
				mCursor.close();
			}			
		}else{
			tmpList = null;
		}
		return tmpList;
	}
	
	/**
	 * 修改某条联系人信息
	 * @param mid：当前用户id
	 * @param oid：联系人id
	 * @param sort
	 */
	public void update(String mid, String oid, SortModel sort) {
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues updateValues = createContentValues(sort);
		// Overwrites every column, including userid, from sort on rows matching oid; a null field
		// in sort is written as NULL.
		db.update("Sort_"+mid, updateValues, KEY_ID + "=?", new String[] { oid });
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		if (helper != null) {
			helper.close();
		}
	}
	
	/**
	 * 判断是否存在该联系人表，不存在则创建
	 * @param id：用户id
	 * @return 表原本是否已存在
	 */
	public boolean createTable(String id){
		String tabbleName = "Sort_"+id;
		// Returns true when the table was already there; false means it was created just now and
		// holds no rows.
		if(tabbleIsExist(tabbleName)){
        	return true;
		}else{
			String sql = "CREATE TABLE " +tabbleName 
			+ "(id INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ KEY_ID + " VARCHAR(20), " 
			+ KEY_NAME + " VARCHAR(100), " 
			+ KEY_NICK + " VARCHAR(100), " 
			+ KEY_EMAIL + " VARCHAR(100), " 
			+ KEY_PHONE + " VARCHAR(20), " 
			+ KEY_FACE + " VARCHAR(100), " 
			+ KEY_MEMO + " VARCHAR(100), " 
			+ KEY_ORG + " VARCHAR(100), " 
			+ KEY_LASTTM + " VARCHAR(100))";
			
			helper.getWritableDatabase().execSQL(sql);
			return false;
		}
	}

	/**
	 * 测试此条联系人是否存在
	 * @param mid：当前用户id
	 * @param id：联系人id
	 */
	public boolean testIsExist(String mid,String id){
		SQLiteDatabase db = helper.getReadableDatabase();
		// All columns are selected, so column 0 is the autoincrement id, which starts at 1; any
		// matching row therefore gives a value above zero.
		Cursor mCursor = db.query(true, "Sort_"+mid, null, KEY_ID + "=?", 
				new String[] { id }, null, null, null, null);
		if(mCursor.moveToNext()){
			int count = mCursor.getInt(0);
			if(count>0){
				mCursor.close();
				return true;
			}
		}
        mCursor.close();
        return false;
	}
	
	
	/**
	 * 测试用户的联系人表是否存在且有数据
	 * @param mid：当前用户id
	 * @return 第一条记录的id，否则-1
	 */
	public int testDetailsIsExit( String mid){
		SQLiteDatabase db = helper.getReadableDatabase();
		int result=-1;
		// Returns -1 when the table is missing or empty, otherwise column 0 of the first row
		// returned, e.g. 3 when that row's autoincrement id is 3.
		if(!tabbleIsExist("Sort_"+mid)){
			return result;
		}else{
			Cursor mCursor = db.query("Sort_"+mid,null,null,null,null, null, null);
			if(mCursor.moveToNext()){
				result = mCursor.getInt(0);
				if(result>0){
					mCursor.close();
					return result;
				}else{
					mCursor.close();
					return -1;
				}
			}else{
				mCursor.close();
				return result;
			}
		}
	}
	
	/**
	 * 判断表是否存在
	 * @param tableName：表名
	 * @return
	 */
	public boolean tabbleIsExist(String tableName){
        // Same sqlite_master check as in SoftwareDownDao; exceptions are swallowed and yield
        // false, and the database handle is left open.
        boolean result = false;
        if(tableName == null){
            return false;
        }
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
            Cursor cursor = db.rawQuery(sql, new String[] { tableName });
            if(cursor.moveToNext()){
                int count = cursor.getInt(0);
                if(count>0){
                    result = true;
                    cursor.close();
                    return result;
                }
            }
            cursor.close();
        } catch (Exception e) {
        }
        return result;
    }
	
	/**
	 * 通过游标对象将所得值封装到联系人信息对象中
	 * @param cur：游标
	 * @return
	 */
	private SortModel createSort(Cursor cur){
		SortModel sort = new SortModel();
		// getColumnIndex looks columns up by name, so the cursor must come from a query that
		// selects all columns.
		sort.setUser(cur.getString(
				cur.getColumnIndex(KEY_ID)));
		sort.setName(cur.getString(
				cur.getColumnIndex(KEY_NAME)));
		sort.setNick(cur.getString(
				cur.getColumnIndex(KEY_NICK)));
		sort.setEmail(cur.getString(
				cur.getColumnIndex(KEY_EMAIL)));
		sort.setPhone(cur.getString(
				cur.getColumnIndex(KEY_PHONE)));
		sort.setUser_head(cur.getString(
				cur.getColumnIndex(KEY_FACE)));
		sort.setMemo(cur.getString(
				cur.getColumnIndex(KEY_MEMO)));
		sort.setOrg(cur.getString(
				cur.getColumnIndex(KEY_ORG)));
		sort.setLtm(cur.getString(
				cur.getColumnIndex(KEY_LASTTM)));
		
		return sort;
	}
	
	/**
	 * 将联系人信息封装起来
	 * @param sort：联系人信息
	 * @return
	 */
	private ContentValues createContentValues(SortModel sort) {
        ContentValues values = new ContentValues();
        // userid comes from getUser, the value that testIsExist, update and delete later match
        // against oid.
        values.put(KEY_ID, sort.getUser());
        values.put(KEY_NAME, sort.getName());
        values.put(KEY_NICK, sort.getNick());
        values.put(KEY_EMAIL, sort.getEmail());
        values.put(KEY_PHONE, sort.getPhone());
        values.put(KEY_FACE, sort.getUser_head());
        values.put(KEY_MEMO, sort.getMemo());
        values.put(KEY_ORG, sort.getOrg());
        values.put(KEY_LASTTM, sort.getLtm());
        
        return values;
    }
}
