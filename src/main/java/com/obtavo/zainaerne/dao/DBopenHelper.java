/*
 * Creates and migrates the app's SQLite database file at schema version DBVERSION. A fresh install
 * runs onCreate, which builds every current table including the payment tables. An existing
 * database at a lower version runs onUpgrade instead, whose cumulative blocks bring any older
 * version up to the same schema. Each DAO shown builds its own helper over this file.
 */
package com.obtavo.zainaerne.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

//sqlite database helper
public class DBopenHelper extends SQLiteOpenHelper{

	private static final String TAG = "DBopenHelper";

	private static final String DBNAME = "zainaer.data";//database name
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so onCreate and
	 * onUpgrade must be changed together to end at the same schema.
	 */
	private static final int DBVERSION = 4;//database version
	
	//constructor
	public DBopenHelper(Context context){
		super(context, DBNAME, null, DBVERSION);
	}
	
	//create tables
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Database created: version " + DBVERSION);
		db.execSQL("create table t_login(id integer primary key autoincrement, username text, pass text, alias text, mobile text, email text,"//basic information 
				+ " autologin int, logintime Long, userType text, expireTime Long, paidChannel text, paidProduct text)");//login information
		// COLLATE NOCASE makes username comparisons on this column ignore letter case; endTime
		// starts at 0 when not given.
		db.execSQL("create table t_myLocData(id integer primary key autoincrement, username text COLLATE NOCASE, latitude int, longitude int," 
				+ " source text, startTime Long, endTime Long default 0, tempstart Timestamp, tempend Timestamp, sync smallint, timezone text, detector text)");//user location
		db.execSQL("create table t_group(groupID int, auth smallint, visible int, nickname text, type smallint, myComment text, myNameCard text,"//group information
				+ " createTime Long, validUntil Long, lastActive Long, joinTime Long, createTimeTmp Timestamp, validUntilTmp Timestamp, lastActiveTmp Timestamp)");
		db.execSQL("create table t_groupMember(groupID int, username text, visible int, alias text, myComment text, nameCard text, auth smallint,"
				+ " phone text, joinTime Long, lastActiveLoc Long default 0, timezone text)");//group member information
		// The new flag defaults to 1 on insert, which GrpmemberLocDataDAO counts as unseen
		// locations.
		db.execSQL("create table t_grpmemberLocData(id integer primary key autoincrement, username text COLLATE NOCASE, latitude int, longitude int," 
				+ " source text, startTime Long, endTime Long default 0, tempstart Timestamp, tempend Timestamp, timezone text, new int default 1, detector text)");//group member location
		db.execSQL("create table t_messageCenter(messagewebID int, actionCode text, initUser text, initAlias text, destUser text, destAlias text, groupID int, groupAlias text,"//message center
				+ " createTime Long, requestComment text, responseCode text, responseComment text, responseTime Long, new int default 1)");
		db.execSQL("create table t_sysconfig(name text, valueis text)");//system information
		// The same helper is called from onUpgrade, so fresh and upgraded databases get identical
		// payment tables.
		createGPayTables(db);
	}

	// payment tables, added in version 4
	private void createGPayTables(SQLiteDatabase db) {
		db.execSQL("create table t_gpayproduct(pid text, price text, currency text, title text, freeTrialPeriod text, description text)");
		db.execSQL("create table t_gpayverifydata(purchasedProductID text, signatureData text, signature text, verified text)");
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade from " + oldVersion + ", to " + newVersion);

		// The blocks are not exclusive: an upgrade from 1 runs all three, from 2 the last two,
		// from 3 only the table creation. Only version 1 lacks email and mobile.
		if (oldVersion == 1) {
			Log.d(TAG, "alter table t_login add email text null");
			// SQLite's ALTER TABLE adds one column per statement, hence one call per column.
			db.execSQL("alter table t_login add email text");
			db.execSQL("alter table t_login add mobile text");
		}

		// versions 1 and 2 both lack the payment columns
		if (oldVersion <= 2) {
			Log.d(TAG, "alter table t_login add userType expireTime paidChannel paidProduct");
			db.execSQL("alter table t_login add userType text");
			db.execSQL("alter table t_login add expireTime Long");
			db.execSQL("alter table t_login add paidChannel text");
			db.execSQL("alter table t_login add paidProduct text");
		}

		// versions 1 to 3 lack the payment tables
		if (oldVersion <= 3) {
			createGPayTables(db);
		}
	}
}
