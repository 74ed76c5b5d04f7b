/*
 * Keeps string settings as name/value pairs in the t_sysconfig table. setConfigValue writes a
 * value under a name, inserting the pair when the name is absent and replacing the value
 * otherwise. getConfigValue reads the value back.
 */
package com.obtavo.zainaerne.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SysConfigDAO {

	private static final String TAG = "SysConfigDAO";

	private SQLiteDatabase db;
	private DBopenHelper helper;
	Context context;

	public SysConfigDAO(Context context) {
		this.context = context;
		this.helper = new DBopenHelper(this.context);
	}

	public SysConfigDAO open() throws SQLException {
		db = helper.getWritableDatabase();
		return this;
	}

	public void setConfigValue(String name, String value) {
		db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"select valueis from t_sysconfig where name = ?",
				new String[] { name });

		if (cursor.getCount() == 0) {
			db.execSQL("insert into t_sysconfig (valueis, name) values (?, ?)",
					new Object[] { value, name });
		} else {
			db.execSQL(
					"update t_sysconfig set valueis =? where name = ?",
					new Object[] { value, name });
		}
		cursor.close();
	}
	
	/**
	 * Returns null both when the name is missing and when its stored value is null, so the caller
	 * cannot tell the two cases apart. The cursor is closed in finally on every path.
	 */
	public String getConfigValue(String name){
		db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"select valueis from t_sysconfig where name = ?",
				new String[] { name });
		try {
			if (cursor.getCount() == 0){
				return null;
			} else{
				if (cursor.moveToFirst()){
					return cursor.getString(cursor.getColumnIndex
							("valueis"));
				} else{
					return null;
				}
			}
		} finally {
			cursor.close();
		}
	}
}
