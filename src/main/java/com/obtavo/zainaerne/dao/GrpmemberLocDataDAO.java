package com.obtavo.zainaerne.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class GrpmemberLocDataDAO {
	private static final String TAG = "GrpmemberLocDataDAO";
	private SQLiteDatabase db;
	private DBopenHelper helper;
	Context context;
	
	public GrpmemberLocDataDAO(Context context){
		this.context = context;
		helper = new DBopenHelper(this.context);
	}
	
	public GrpmemberLocDataDAO open() throws SQLException
	{
		db = helper.getWritableDatabase();
		return this;
	}
	
	/**
	 * delete all location data of a user
	 * @param username
	 */
	public void delUser(String username) {
		db = helper.getWritableDatabase();
		db.execSQL("delete from t_grpmemberLocData where username = ?",
				new String[] {username});
	}
	
	/**
	 * get current new location count of a user
	 * @param username
	 * @return number of new locations within the last 12 hours
	 */
	public int getNewLocCount(String username) {
		// 3,600,000 ms is one hour; times 24 and divided by 2 gives 43,200,000 ms, so the window
		// starts 12 hours ago.
		Long windowStart = System.currentTimeMillis() - (3600000L * 24L * 1L / 2L);//half a day
		Cursor result = null;
		try {
			result = db.rawQuery("select id from t_grpmemberLocData where username = ? and new = 1 and startTime > ?",
					new String[] {username, Long.toString(windowStart)});
			return result.getCount();
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}
}
