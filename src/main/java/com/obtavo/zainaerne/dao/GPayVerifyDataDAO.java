/*
 * Stores purchase verification rows in t_gpayverifydata, keyed by purchased product id and holding
 * signed data, its signature and a verified flag as text. open() must run first to set db. The
 * four-argument updateGPayVerify upserts a whole row, while the two-argument one only changes the
 * flag of an existing row and logs the outcome. getGPayVerifyData fetches the first row whose flag
 * equals a given value.
 */
package com.obtavo.zainaerne.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obtavo.zainaerne.model.GPayVerifyData;

public class GPayVerifyDataDAO {
	private static final String TAG = "GPayVerifyDataDAO";
	
	// declares an instance of the Database Open Helper
	private DBopenHelper dbHelper;
	// object that manages the database
	public SQLiteDatabase db;
	static final int DATABASE_VERSION = 1;

	private final Context context;


	// constructor
	public GPayVerifyDataDAO(Context context) {
		this.context = context;
		dbHelper = new DBopenHelper(this.context);
	}

	// method for opening a connection to the database
	public GPayVerifyDataDAO open() throws SQLException {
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
	public void insertEntry(String purchasedProductID, String signatureData, String signature, String verified) {
		ContentValues newCourseValues = new ContentValues();
		newCourseValues.put("purchasedProductID", purchasedProductID);
		newCourseValues.put("signatureData", signatureData);
		newCourseValues.put("signature", signature);
		newCourseValues.put("verified", verified);
		
		db.insert("t_gpayverifydata", null, newCourseValues);
	}

	// method for deleting all rows from the table
	public void deleteAllEntry() {
		db.delete("t_gpayverifydata", null, null);
	}
	
	public GPayVerifyData getGPayVerifyData(String isverified) {
		GPayVerifyData gprodData = null;
		Cursor cursor = null;	
		try {
			// The flag is matched as exact text, so the caller must pass the same string used when
			// writing; the flag itself is not selected or returned.
			cursor = db.rawQuery("select purchasedProductID, signatureData, signature from t_gpayverifydata where verified = ?", new String[] {isverified});
			Log.i(TAG, "getGPayVerifyData: cursor.getCount() " + cursor.getCount());
			// Either check fails on an empty result, which leaves gprodData null.
			if ((cursor.getCount() > 0) && cursor.moveToFirst())
			{
				Log.i(TAG, "getGPayVerifyData " + cursor.getString(cursor.getColumnIndex("purchasedProductID")));
				gprodData = new GPayVerifyData(cursor.getString(cursor.getColumnIndex("purchasedProductID")), cursor.getString(cursor.getColumnIndex("signatureData")),
												cursor.getString(cursor.getColumnIndex("signature")));
			}
			
		} catch (Exception e) {
			// intentional
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		// Null means no row with this flag or an exception swallowed above.
		return gprodData;
	}
	
	// updates the verify row, inserting it when it does not exist yet
	public void updateGPayVerify(String purchasedProductID, String signatureData, String signature, String verified) {
		ContentValues upproductValues = new ContentValues();
		upproductValues.put("signatureData", signatureData);
		upproductValues.put("signature", signature);
		upproductValues.put("verified", verified);
		
		// Zero rows changed means this product id is new, so a full row is inserted.
		if (db.update("t_gpayverifydata", upproductValues, "purchasedProductID = ?", new String[] {purchasedProductID}) == 0)
		{
			insertEntry(purchasedProductID, signatureData, signature, verified);
		}
	}
	
	public void updateGPayVerify(String purchasedProductID, String verified) {
		ContentValues upproductValues = new ContentValues();
		upproductValues.put("verified", verified);
		
		// Unlike the four-argument form, an unknown product id inserts nothing; the miss is only
		// logged.
		if (db.update("t_gpayverifydata", upproductValues, "purchasedProductID = ?", new String[] {purchasedProductID}) == 0)
		{
			Log.i(TAG, "updateGPayVerify failed. purchasedProductID is " + purchasedProductID + " verified is " + verified);
		} else {
			Log.i(TAG, "updateGPayVerify success. purchasedProductID is " + purchasedProductID + " verified is " + verified);
		}
	}
	
	public final static int NAME_COLUMN = 1;
}
