/*
 * Reads and writes product listing rows in t_gpayproduct, looked up by product id. open() must be
 * called before any other method, since db is only set there, and close() when done.
 * updateGPayProduct acts as an upsert, falling back to insertEntry when no row matches.
 * getGPayProductDBData returns the first row for an id, or null.
 */
package com.obtavo.zainaerne.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.obtavo.zainaerne.model.GPayProductData;

public class GPayProductDataDAO {
	private static final String TAG = "GPayProductDataDAO";
	
	// declares an instance of the Database Open Helper
	private DBopenHelper dbHelper;
	// object that manages the database
	public SQLiteDatabase db;
	static final int DATABASE_VERSION = 1;

	private final Context context;


	// constructor
	public GPayProductDataDAO(Context context) {
		this.context = context;
		dbHelper = new DBopenHelper(this.context);
	}

	// method for opening a connection to the database
	public GPayProductDataDAO open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		db.close();
	}

	public SQLiteDatabase getDatabaseInstance() {
		return db;
	}

	// method for inserting a row in the database
	public void insertEntry(String pid, String price, String currency, String title, String freeTrialPeriod, String description) {
		ContentValues newCourseValues = new ContentValues();
		newCourseValues.put("pid", pid);
		newCourseValues.put("price", price);
		newCourseValues.put("currency", currency);
		newCourseValues.put("title", title);
		// A null trial period is left out, so the column stays null in the new row.
		if (freeTrialPeriod != null) {
			newCourseValues.put("freeTrialPeriod", freeTrialPeriod);
		}
		newCourseValues.put("description", description);
		
		db.insert("t_gpayproduct", null, newCourseValues);
	}

	// method for deleting all rows from the table
	public void deleteAllEntry() {
		db.delete("t_gpayproduct", null, null);
	}
	
	public GPayProductData getGPayProductDBData(String pid) {
		GPayProductData gpprodData = null;
		Cursor cursor = null;	
		try {
			cursor = db.rawQuery("select pid, price, currency, title, freeTrialPeriod, description from t_gpayproduct where pid = ?", new String[] {pid});

			// moveToFirst is false on an empty result, leaving gpprodData null.
			if (cursor.moveToFirst())
			{
				gpprodData = new GPayProductData(cursor.getString(cursor.getColumnIndex("pid")), cursor.getString(cursor.getColumnIndex("price")),
												cursor.getString(cursor.getColumnIndex("currency")), cursor.getString(cursor.getColumnIndex("title")),
												cursor.getString(cursor.getColumnIndex("freeTrialPeriod")), cursor.getString(cursor.getColumnIndex("description")));
			}
			
		} catch (Exception e) {
			// intentional
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		// Null means either no row for this pid or an exception swallowed above; callers cannot
		// tell these apart.
		return gpprodData;
	}
	
	// updates the product row, inserting it when it does not exist yet
	public void updateGPayProduct(String pid, String price, String currency, String title, String freeTrialPeriod, String description) {
		ContentValues upproductValues = new ContentValues();
		upproductValues.put("price", price);
		upproductValues.put("currency", currency);
		upproductValues.put("title", title);
		// Leaving a null trial period out of the update keeps any stored value instead of clearing
		// it.
		if (freeTrialPeriod != null) {
			upproductValues.put("freeTrialPeriod", freeTrialPeriod);
		}
		upproductValues.put("description", description);
		// update returns the number of rows changed; zero means no row has this pid, so a full row
		// is inserted. With duplicate pids, every matching row is updated.
		if (db.update("t_gpayproduct", upproductValues, "pid = ?", new String[] {pid}) == 0)
		{
			insertEntry(pid, price, currency, title, freeTrialPeriod, description);
		}
	}
	
	public final static int NAME_COLUMN = 1;
}
