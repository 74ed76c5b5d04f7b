/*
 * Keeps the signed-in user's record in the t_login table: credentials, profile fields, the
 * auto-login flag, login time and paid-account fields. open() must be called first, since every
 * other method uses the db field it sets, and close() releases that database. Profile writes skip
 * a null alias, mobile or email so the stored values are kept, and the seven-argument updateEntry
 * falls back to an insert when no row matches. getLoginInfo reads the first row into a
 * MyLoginData, and getSinlgeEntry looks up one user's password.
 */
package com.obtavo.zainaerne.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obtavo.zainaerne.model.MyLoginData;

public class MyLoginDataDAO {

	private static final String TAG = "MyLoginDataDA0";
	static final int DATABASE_VERSION = 1;
	public static final int NAME_COLUMN = 1;

	/**
	 * Public and also returned by getDatabaseInstance, so callers share this connection; it is
	 * null until open() runs.
	 */
	public SQLiteDatabase db;
	private final Context context;

	private DBopenHelper dbHelper;

	public MyLoginDataDAO(Context _context) {
		this.context = _context;
		dbHelper = new DBopenHelper(this.context);
	}

	public MyLoginDataDAO open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		db.close();
	}

	public SQLiteDatabase getDatabaseInstance() {
		return db;
	}
	
	public void insertEntry(String username, String pass) {
		ContentValues newValues = new ContentValues();

		newValues.put("username", username);
		newValues.put("pass", pass);

		db.insert("t_login", null, newValues);
	}
	
	/**
	 * Builds a full row. A null alias, mobile or email is left out of the values, so those columns
	 * get their table defaults.
	 */
	public void insertEntry(String username, String pass, String alias, String mobile, String email, Long logintime, int autologin) {
		ContentValues newValues = new ContentValues();

		newValues.put("username", username);
		newValues.put("pass", pass);
		if (alias != null){
			newValues.put("alias", alias);
		}
		if (mobile != null){
			newValues.put("mobile", mobile);
		}
		if (email != null){
			newValues.put("email", email);
		}
		newValues.put("autologin", autologin);
		newValues.put("logintime", logintime);

		db.insert("t_login", null, newValues);
	}

	public int deleteEntry(String UserName) {
		String where = "username=?";
		return db.delete("t_login", where, new String[]{UserName});
	}
	
	public void deleteAllEntry(){
		db.delete("t_login", null, null);
	}

	/**
	 * Returns the pass column of the first row with this username, or null when no such row
	 * exists. The finally block closes the cursor on both return paths.
	 */
	public String getSinlgeEntry(String userName) {
		Cursor cursor = null;
		try {
			cursor = db.query("t_login", null, " username=?", new String[] { userName }, null, null,
					null);
			if (cursor.getCount() < 1) {// UserName Not Exist
				return null;
			}
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex("pass"));
		} finally {
			if (cursor != null)
				cursor.close();
		}

	}
	
	/**
	 * Reads only the first row of t_login, whatever its username, and returns null when the table
	 * is empty. Any exception is swallowed, so the caller gets whatever loginData held when it was
	 * thrown, which is null if it came before construction.
	 */
	public MyLoginData getLoginInfo(){
		String username;
		String pass;
		String alias;
		String mobile;
		String email;
		int autologin;
		Long logintime;
		MyLoginData loginData = null;
		
		Cursor cursor = null;

		try {
			cursor = db.rawQuery(
						"select username, pass, alias, mobile, email, autologin, logintime, userType, expireTime, paidChannel, paidProduct from t_login",
						null);
			if (cursor.moveToFirst()){
				
				username = cursor.getString(cursor.getColumnIndex("username"));
				pass = cursor.getString(cursor.getColumnIndex("pass"));
				alias = cursor.getString(cursor.getColumnIndex("alias"));
				mobile = cursor.getString(cursor.getColumnIndex("mobile"));
				email = cursor.getString(cursor.getColumnIndex("email"));
				autologin = cursor.getInt(cursor.getColumnIndex("autologin"));
				logintime = cursor.getLong(cursor.getColumnIndex("logintime"));
				
				loginData = new MyLoginData(username, pass, alias, mobile, email, autologin, logintime);
				loginData.setUserType(cursor.getString(cursor.getColumnIndex("userType")));
				loginData.setExpireTime(cursor.getLong(cursor.getColumnIndex("expireTime")));
				loginData.setPaidChannel(cursor.getString(cursor.getColumnIndex("paidChannel")));
				loginData.setPaidProduct(cursor.getString(cursor.getColumnIndex("paidProduct")));
				
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null)
				cursor.close();
		}

		return loginData;
		
		
	}
	
	/**
	 * Updates or inserts by username. If the update affects zero rows, for example on the first
	 * login of "ann", the same arguments go to insertEntry to create the row. On update, a null
	 * profile field leaves the stored value unchanged.
	 */
	public void updateEntry(String username, String pass, String alias, String mobile, String email, Long logintime, int autologin) {
		ContentValues updatedValues = new ContentValues();

		updatedValues.put("username", username);
		updatedValues.put("pass", pass);
		if (alias != null){
			updatedValues.put("alias", alias);
		}
		if (email != null){
			updatedValues.put("email", email);
		}
		if (mobile != null){
			updatedValues.put("mobile", mobile);
		}
		updatedValues.put("autologin", autologin);
		updatedValues.put("logintime", logintime);
		Log.i(TAG, "logintime " + logintime);
		

		if (db.update("t_login", updatedValues,
				"USERNAME = ?",
				new String[] { username }) == 0){
			insertEntry(username, pass, alias, mobile, email, logintime, autologin);
		}
	}
	
	/**
	 * Changes only the non-null profile fields and never inserts, so an unknown username still has
	 * no row afterwards.
	 */
	public void updateEntry(String username, String alias, String mobile, String email) {
		ContentValues updatedValues = new ContentValues();

		if (alias != null){
			updatedValues.put("alias", alias);
		}
		if (email != null){
			updatedValues.put("email", email);
		}
		if (mobile != null){
			updatedValues.put("mobile", mobile);
		}

		db.update("t_login", updatedValues, "USERNAME = ?",
				new String[] { username });
	}
	
	/**
	 * These single-column setters each update only an existing row for the username and never
	 * insert.
	 */
	public void updateUserType(String username, String userType) {
		ContentValues updatedValues = new ContentValues();

		updatedValues.put("userType", userType);

		db.update("t_login", updatedValues, "USERNAME = ?",
				new String[] { username });
	}
	
	public void updateExpireTime(String username, int expireTime) {
		ContentValues updatedValues = new ContentValues();

		updatedValues.put("expireTime", expireTime);

		db.update("t_login", updatedValues, "USERNAME = ?",
				new String[] { username });
	}

	public void updatePaidProduct(String username, String paidProduct) {
		ContentValues updatedValues = new ContentValues();

		updatedValues.put("paidProduct", paidProduct);

		db.update("t_login", updatedValues, "USERNAME = ?",
				new String[] { username });
	}
	public void updatePaidChannel(String username, String paidChannel) {
		ContentValues updatedValues = new ContentValues();

		updatedValues.put("paidChannel", paidChannel);

		db.update("t_login", updatedValues, "USERNAME = ?",
				new String[] { username });
	}
}
