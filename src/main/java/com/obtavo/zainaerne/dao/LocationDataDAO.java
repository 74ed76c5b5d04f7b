/*
 * Stores and reads location records in a local SQLite database reached through DBopenHelper, using
 * three tables: the device owner's own history (t_myLocData), friends' locations
 * (t_grpmemberLocData) and the follow list (t_follow). Most methods fetch a writable database into
 * the shared db field before working, but getPrevious, getNext and setFUserNewLocation use db as
 * it already is, so open() or another method must have run first. Latitude and longitude are
 * stored as ints, and the readers treat a row with a zero latitude or longitude as no usable
 * location. Own rows carry a sync flag: getUnSync returns rows with sync 0, upSync sets it, and
 * several writers reset it to 0.
 */
package com.obtavo.zainaerne.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.model.MyLocationData;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * One instance holds one helper and one database handle; the cursor fields only point at the most
 * recent cursor each method produced, so a later call replaces the reference but not a cursor a
 * caller still holds.
 */
public class LocationDataDAO {
	
	private static final String TAG = "LocationDataDAO";
	/**
	 * Created once in the constructor; nearly every method calls getWritableDatabase on it, so db
	 * is refreshed per call rather than held from open().
	 */
	private DBopenHelper helper;
	private SQLiteDatabase db;
	/**
	 * Shared by getLatestLoc and getMultiLocation; each of them assigns it and closes it before
	 * returning.
	 */
	private Cursor findCursor = null;
	/**
	 * Last cursor handed out by getUnSync; the caller, not this class, closes it.
	 */
	private Cursor unSyncCursor = null;
	/**
	 * Last cursor handed out by getDelRecord; the caller closes it after deleting its ids.
	 */
	private Cursor delCursor = null;
	// Get current user name
	private String curUser = null;

	/**
	 * Kept so getCount can reach LocApplication for the current friend username.
	 */
	Context context;
	
	/**
	 * No connection is opened here; db stays null until open() or a method that calls
	 * getWritableDatabase runs.
	 */
	public LocationDataDAO(Context context) {
		this.context = context;
		helper = new DBopenHelper(this.context);
	}

	/**
	* open connection with db, call before the db operation 
	* @return
	* @throws SQLException
	*/ 
	public LocationDataDAO open() throws SQLException {
		// Returns this so a caller can chain open() with the first query; needed before
		// getPrevious, getNext or setFUserNewLocation, which do not fetch db themselves.
		db = helper.getWritableDatabase();
		return this;
	}

	/**
	 * Add one record to the DB, called at the first time we detect the user is 
	 * in one location
	 * @param location
	 */
	public void addNew(MyLocationData location) {
		// Inserts unconditionally, with no check for an existing row at the same coordinates;
		// endTime and tempend are not in the column list, so they take whatever the table defines
		// for them.
		db = helper.getWritableDatabase();

		db.execSQL("insert into t_myLocData (username, latitude, longitude, " +
				"source, startTime, tempstart, sync, timezone, detector)" +
				" values (?, ?, ?, ?, ?, ?, ?, ?, ?)", 
				new Object[]{location.getUsername(), location.getLatitude(), 
				location.getLongitude(), location.getSource(), 
				location.getStartTime(), location.getTempstart(),
				location.getSync(), location.getTimeZone(), 
				location.getDetector()});
	}
	
	/**
	 * Add one record to the DB, called when we detected user is in the same 
	 * location or in one new location
	 * @param location
	 */
	public void add(MyLocationData location) {
		// Deduplicates by exact latitude and longitude across all users: the first visit to a
		// coordinate pair inserts a row, later visits only extend it.
		db = helper.getWritableDatabase();
		// The parameters to query
		String[] args = {Integer.toString(location.getLatitude()),
				Integer.toString(location.getLongitude())};

		// Check the location has been captured
		Cursor existsCursor = db.rawQuery("select id from t_myLocData where " +
				"latitude = ? and longitude = ?", args);
		
		// if not, add it as a new record.
		if (existsCursor.getCount() == 0) {
			db.execSQL("insert into t_myLocData (username, latitude, longitude," +
					" source, startTime, tempstart, sync, timezone, detector) " +
					"values (?, ?, ?, ?, ?, ?, ?, ?, ?)", 
					new Object[]{location.getUsername(), location.getLatitude(), 
					location.getLongitude(), location.getSource(), 
					location.getStartTime(), location.getTempstart(),
					location.getSync(), location.getTimeZone(), 
					location.getDetector()});
		// if yes, update the end time of that record
		} else {
			// Every row with these coordinates, whoever owns it, gets the new record's startTime
			// as its endTime, and its username, source and sync are overwritten. For example, a
			// first fix at (100, 200) with startTime 1000 inserts a row, and a second fix there
			// with startTime 5000 sets that row's endTime to 5000.
			db.execSQL("update t_myLocData set username = ?, source = ?, " +
					"endTime = ?, sync = ? where latitude = ? and longitude = ?",
					new Object[]{location.getUsername(), 
					location.getSource(), location.getStartTime(), 
					location.getSync(), Integer.toString(location.getLatitude()), 
					Integer.toString(location.getLongitude())});
		}
		// Closed on both paths, after the branch has used its result.
		existsCursor.close();
	}
	
	/**
	 * Delete all the rows in the corresponding table
	 * @param tableName
	 */
	public void deleteAllData(String tableName) {
		db = helper.getWritableDatabase();
		// With a null where clause every row of the named table is removed; the table name is
		// passed straight to the delete call.
		db.delete(tableName, null, null);
	} 
	
	/**
	 * delete all the rows which are not owned by anonymous
	 */
	public void delmyLocDataButAnonymousNull(String ownerName) {
		db = helper.getWritableDatabase();
		// Rows owned by any named user other than anonymous are removed; rows with a null username
		// or the name anonymous are kept.
		db.execSQL("delete from t_myLocData where username != ? and username is " +
				"not null", new String[]{"anonymous"});
		// The update has no where clause, so each surviving row is given ownerName and sync 0,
		// which makes all of them eligible for getUnSync again. For example, rows owned by
		// anonymous, null and another user become two rows owned by ownerName.
		db.execSQL("update t_myLocData set username = ?, sync = 0", 
				new String[]{ownerName});
	} 
	
	/**
	 * Add one friend to my friend list
	 * @param username
	 * @param alias
	 * @param myalias
	 * @param mygroup
	 * @param startTime
	 */
	public void addFollowsList(String username, 
										String alias,
										String myalias, 
										String mygroup, 
										Long startTime) {
		db = helper.getWritableDatabase();
		// Inserts without checking whether the name is already followed, so calling twice stores
		// two rows.
		db.execSQL("insert into t_follow (name, alias, myalias, mygroup, " +
				"lastActiveTime) values (?, ?, ?, ?, ?)", 
				new Object[]{username, alias, myalias, mygroup, startTime});
		
	}
	
	/**
	 * Add a marked friend (public, starred or interested)
	 * @param username: name of the marked friend
	 * @param mygroup: public, starred or interested
	 * @param maskalias: the markname set by the marked friend
	 * @param myalias: the markname set by me
	 */
	public void addFollow(String username, 
										String mygroup, 
										String maskalias,
										String myalias) {
		db = helper.getWritableDatabase();
		// Unlike addFollowsList, lastActiveTime is not written, so it takes the table default.
		db.execSQL("insert into t_follow (name, mygroup, alias, myalias) " +
				"values (?, ?, ?, ?)", 
				new Object[]{username, mygroup, maskalias, myalias});
		
	}
	
	/**
	 * Update the markname set by me
	 * @param username: name of the marked friend
	 * @param myalias: the markname set by me
	 */
	public void modFollow(String username, String myalias) {
		db = helper.getWritableDatabase();
		// Updates every t_follow row with that name; if none exists nothing changes and nothing is
		// reported.
		db.execSQL("update t_follow set myalias = ? where name = ?", 
				new Object[]{myalias, username});
		
	}
	
	// Store friends' location to DB -t_grpmemberLocData
	public void addtoGrpMemLoc(MyLocationData location) {
		// A friend's stay is identified by username plus exact startTime, so a repeated report of
		// the same stay extends it instead of adding a row.
		db = helper.getWritableDatabase();
		
		// The parameters to query
		String[] args = {location.getUsername(),
				Long.toString(location.getStartTime())};

		// Check whether the location has been captured
		Cursor aCursor = db.rawQuery("select id, latitude, longitude from " +
				"t_grpmemberLocData where username = ? and startTime = ?", args);
		
		// If no row can be found, just insert this coordinate
		// Sometimes the coordinate is "0.0", ignore this type of coordinates
		if (!(aCursor.moveToFirst() && 
				!(aCursor.getInt(aCursor.getColumnIndex("latitude")) == 0 ||
				aCursor.getInt(aCursor.getColumnIndex("longitude")) == 0))) {
			// Reached when no row matches, or when the matching row has a zero latitude or
			// longitude; in both cases a new row is inserted. For example, a match at (0, 350)
			// leads to an insert, while a match at (120, 350) leads to the endTime update below.
			db.execSQL("insert into t_grpmemberLocData (username, latitude, " +
					"longitude, source, startTime, endTime, timezone, " +
					"detector) values (?, ?, ?, ?, ?, ?, ?, ?)", 
					new Object[]{location.getUsername(), location.getLatitude(), 
					location.getLongitude(), location.getSource(), 
					location.getStartTime(), location.getEndTime(),
					location.getTimeZone(), 
					location.getDetector()});
			
		// If can, just update the end time of this coordinate
		} else {
			// Only the first matching row, by its id, gets the new endTime; latitude, longitude
			// and source of that row stay as first stored.
			db.execSQL("update t_grpmemberLocData set endTime = ? where id = ?", 
					new Object[]{location.getEndTime(), 
					aCursor.getInt(aCursor.getColumnIndex("id"))});
		}
		aCursor.close();

	}
	
	/**
	 * Get the previous coordinate, searched from the public table
	 * @param curUser
	 * @param name
	 * @param startTime
	 * @return MyLocationData
	 */
	public MyLocationData getPrevious(String curUser, 
									  String name, 
									  Long startTime) {
		Boolean isFriend = false;
		Cursor prevCursor;
		
		// A null curUser or a name equal to it means the owner's own history, which is searched
		// without any username filter; any other name searches only that friend's rows.
		if (curUser == null || curUser.equals(name)) {
			// get MyLoc
			prevCursor = db.rawQuery("select * from t_myLocData where startTime" +
					" < ? ORDER BY startTime DESC limit 0,1", 
					new String[]{Long.toString(startTime)});

		} else {
			isFriend = true;
			// get public Loc
			prevCursor = db.rawQuery("select * from t_grpmemberLocData where " +
					"username = ? and startTime < ? ORDER BY startTime DESC " +
					"limit 0,1", new String[]{name, Long.toString(startTime)});

		}
		
		Log.i(TAG, "getPrevious, " + startTime + 
				", count " + prevCursor.getCount());

		// Only the single closest earlier row is examined; if it has a zero coordinate the method
		// returns null and does not look further back.
		if (prevCursor.moveToFirst() && 
			!(prevCursor.getInt(prevCursor.getColumnIndex("latitude")) == 0 ||
			prevCursor.getInt(prevCursor.getColumnIndex("longitude")) == 0)) {

			// The sync argument is fixed at 0 because the caller gets a display copy, not a row to
			// upload.
			MyLocationData previous = new MyLocationData(prevCursor
					.getString(prevCursor.getColumnIndex("username")), prevCursor
					.getInt(prevCursor.getColumnIndex("latitude")), prevCursor
					.getInt(prevCursor.getColumnIndex("longitude")), prevCursor
					.getString(prevCursor.getColumnIndex("source")), prevCursor
					.getLong(prevCursor.getColumnIndex("startTime")), prevCursor
					.getLong(prevCursor.getColumnIndex("endTime")), 0,
					prevCursor.getString(prevCursor.getColumnIndex("timezone")),
					prevCursor.getString(prevCursor.getColumnIndex("detector")));

			Log.i(TAG, "getPrevious, isFriend " + isFriend);
			
			// Only friend rows whose new column is 1 are cleared, and the clear applies to every
			// row of that friend at the same coordinates, not just this one.
			if (isFriend && 1 == prevCursor
					.getInt(prevCursor.getColumnIndex("new"))) {
				// system display new friend location
				// set new to 0, it's not new any more
				setFUserNewLocation(0, name, prevCursor
						.getInt(prevCursor.getColumnIndex("latitude")),
						prevCursor.getInt(prevCursor.getColumnIndex("longitude")));
			}

			Log.i(TAG, "getPrevious, OK.");
			
			prevCursor.close();

			return previous;
		}
		Log.i(TAG, "getPrevious, return NULL!!!");
		prevCursor.close();
		
		return null;
	}
	
	/**
	 * Sets new for all of one user's t_grpmemberLocData rows at the given coordinates; it relies
	 * on db being set earlier.
	 */
	public void setFUserNewLocation(int _new, String whos, int latitude,
			int longitude) {
		Log.i(TAG, "setFUserNewLocation, new " + _new);

		db.execSQL("update t_grpmemberLocData set new = ? where username = " +
				"? and latitude = ? and longitude = ?", new Object[] { _new,
				whos, latitude, longitude });
	}
	
	/**
	 * Get the next coordinate, searched from public table
	 * @param curUser
	 * @param name
	 * @param startTime
	 * @return MyLocationData
	 */
	public MyLocationData getNext(String curUser, 
									String name, 
									Long startTime) {

		Boolean isFriend = false;
		Cursor nextCursor;
		// Mirrors getPrevious with the comparison and ordering reversed: the earliest row whose
		// startTime is strictly greater than the given one.
		if (curUser == null || curUser.equals(name)) {
			nextCursor = db.rawQuery("select * from t_myLocData where startTime" +
					" > ? ORDER BY startTime ASC limit 0,1", 
					new String[]{Long.toString(startTime)});

		} else {
			isFriend = true;
			nextCursor = db.rawQuery("select * from t_grpmemberLocData where " +
					"username = ? and startTime > ? ORDER BY startTime ASC " +
					"limit 0,1", new String[]{name, Long.toString(startTime)});

		}
		
		Log.i(TAG, "getNext, " + startTime + 
				", count " + nextCursor.getCount());

		// As in getPrevious, a zero coordinate on the nearest later row makes the result null even
		// if later rows are usable.
		if (nextCursor.moveToFirst() && 
				!(nextCursor.getInt(nextCursor.getColumnIndex("latitude")) == 0 || 
				nextCursor.getInt(nextCursor.getColumnIndex("longitude")) == 0)) {

			MyLocationData next = new MyLocationData(nextCursor
					.getString(nextCursor.getColumnIndex("username")), nextCursor
					.getInt(nextCursor.getColumnIndex("latitude")), nextCursor
					.getInt(nextCursor.getColumnIndex("longitude")), nextCursor
					.getString(nextCursor.getColumnIndex("source")), nextCursor
					.getLong(nextCursor.getColumnIndex("startTime")), nextCursor
					.getLong(nextCursor.getColumnIndex("endTime")), 0,
					nextCursor.getString(nextCursor.getColumnIndex("timezone")),
					nextCursor.getString(nextCursor.getColumnIndex("detector")));

			Log.i(TAG, "getNext, isFriend " + isFriend);
			
			if (isFriend && 1 == nextCursor
					.getInt(nextCursor.getColumnIndex("new"))) {
				// system display new friend location
				// set new to 0, it's not new any more
				setFUserNewLocation(0, name, nextCursor
						.getInt(nextCursor.getColumnIndex("latitude")),
						nextCursor.getInt(nextCursor.getColumnIndex("longitude")));
			}

			nextCursor.close();

			return next;
		}
		nextCursor.close();
		
		return null;
	}
	
	/**
	 * Get unsynced records from db
	 * @return Cursor
	 */
	public Cursor getUnSync(int limit) {
		
		db = helper.getWritableDatabase();
		
		Log.i(TAG, "getUnSync");
		
		// limit caps the batch size. The cursor is returned open, and the caller must close it.
		unSyncCursor = db.rawQuery("select id, username, latitude, longitude, " +
				"source, startTime, endTime from t_myLocData where sync = 0 " +
				"limit ?", new String[]{Integer.toString(limit)});
	
		return unSyncCursor;
	} 
	
	/**
	 * Get the records that need to be deleted from db
	 * @param days
	 * @param limit
	 * @return Cursor
	 */
	public Cursor getDelRecord(int days, int limit) {
		
		db = helper.getWritableDatabase();
		
		// The long literals keep the multiplication in long arithmetic; in int it would pass 2^31
		// once days reached 25. For days = 7 the offset is 604,800,000 ms, so rows that started
		// more than a week ago are selected.
		Long deleteBeyondTime = System.currentTimeMillis() - days*24L*3600L*1000L;
		// The cursor is returned open and holds at most limit ids. The caller is expected to delete
		// each id with delRecord and close the cursor.
		delCursor = db.rawQuery("select id from t_myLocData where startTime < ? limit ?", 
				new String[]{Long.toString(deleteBeyondTime), Integer.toString(limit)});
		
		Log.i(TAG, "getDelRecord less than " + Long.toString(deleteBeyondTime) 
				+ ", current " + System.currentTimeMillis() + ", records: " 
				+ delCursor.getCount());
		
		return delCursor;
	} 
	
	/**
	 * Delete one record
	 * @param id
	 */
	public void delRecord(int id) {
		
		db = helper.getWritableDatabase();
		
		// Deletes by primary id, so calling it with an id already removed just affects no rows.
		db.execSQL("delete from t_myLocData where id = ?", 
				new String[]{Integer.toString(id)});
	} 
	
	/**
	 * Give the time of midnight(00:00), corresponding to the given day's zero hour
	 * @param day
	 * @return
	 */
	public static Long startOfDay(Long day) {
		 // Uses the device's default time zone, so midnight is local midnight for the given
		 // instant.
		 Calendar cal = Calendar.getInstance();
		 cal.setTimeInMillis(day);
		 cal.set(Calendar.HOUR_OF_DAY, 0);
		 cal.set(Calendar.MINUTE, 0);
		 cal.set(Calendar.SECOND, 0);
		 Log.i("Time", cal.getTime().toString());
		 
		 return cal.getTimeInMillis();
	}
	
	/**
	 * Find out latest MyLocationData
	 * @param curUser
	 * @return
	 */
	public MyLocationData getLatestLoc(String curUser, String name, String timeRange) {
		Boolean isFriend = false;
		db = helper.getWritableDatabase();
		
		Log.i(TAG, "getLatestLoc of user: " + name + ", username: " + curUser);
		
		// The same own-versus-friend rule as getPrevious decides which table is read.
		if (curUser == null || curUser.equals(name)) {
			if (timeRange == null) {
				// SQLite returns the other bare columns from the row holding MAX(startTime), so
				// this yields the whole latest row; the aggregate produces one row even when no
				// rows match.
				findCursor = db.rawQuery("select username, latitude, longitude, source, " +
						"MAX(startTime), endTime, timezone, detector from " +
						"t_myLocData", null);
				
				Log.i(TAG, "getLatestLoc of user: " + name + ", lastest, " + findCursor.getCount());
			} else if (timeRange == "today") {
				// The today window runs from local midnight to now, with both bounds strict.
				Long today = startOfDay(System.currentTimeMillis());
				findCursor = db.rawQuery(
						"select username, latitude, longitude, source, "
								+ "MAX(startTime), endTime, timezone, detector from "
								+ "t_myLocData where startTime > ? and startTime < ?", 
						new String[]{Long.toString(today), Long.toString(System.currentTimeMillis())});
			} else if (timeRange == "yday") {
				Long today = startOfDay(System.currentTimeMillis());
				// The yday window is the 24 hours before today's midnight: with midnight at T it
				// covers startTime greater than T minus 86,400,000 and less than T, so a row
				// starting exactly at T falls in neither day.
				Long yesterday = today - 86400000;
				findCursor = db.rawQuery(
						"select username, latitude, longitude, source, "
								+ "MAX(startTime), endTime, timezone, detector from "
								+ "t_myLocData where startTime > ? and startTime < ?", 
						new String[]{Long.toString(yesterday), Long.toString(today)});
			} else if (timeRange == "byday") {
				Long today = startOfDay(System.currentTimeMillis());
				Long yesterday = today - 86400000;
				// The byday window is the day before yesterday, from T minus 172,800,000 to T
				// minus 86,400,000, again with strict bounds.
				Long bydyesterday = today - 172800000;
				findCursor = db.rawQuery(
						"select username, latitude, longitude, source, "
								+ "MAX(startTime), endTime, timezone, detector from "
								+ "t_myLocData where startTime > ? and startTime < ?", 
						new String[]{Long.toString(bydyesterday), Long.toString(yesterday)});
			}
		} else {
			isFriend = true;
			if (timeRange == null) {
				findCursor = db.rawQuery(
						"select username, latitude, longitude, source, "
								+ "MAX(startTime), endTime, timezone, detector from "
								+ "t_grpmemberLocData where username = ?", 
						new String[]{name});
			} else if (timeRange == "today") {
				Long today = startOfDay(System.currentTimeMillis());
				findCursor = db.rawQuery(
						"select username, latitude, longitude, source, "
								+ "MAX(startTime), endTime, timezone, detector from "
								+ "t_grpmemberLocData where username = ? and startTime > ? and startTime < ?", 
						new String[]{name, Long.toString(today), 
									 Long.toString(System.currentTimeMillis())});
			} else if (timeRange == "yday") {
				Long today = startOfDay(System.currentTimeMillis());
				Long yesterday = today - 86400000;
				findCursor = db.rawQuery(
						"select username, latitude, longitude, source, "
								+ "MAX(startTime), endTime, timezone, detector from "
								+ "t_grpmemberLocData where username = ? and startTime > ? and startTime < ?", 
						new String[]{name, Long.toString(yesterday), 
									 Long.toString(today)});
			} else if (timeRange == "byday") {
				Long today = startOfDay(System.currentTimeMillis());
				Long yesterday = today - 86400000;
				Long bydyesterday = today - 172800000;
				findCursor = db.rawQuery(
						"select username, latitude, longitude, source, "
								+ "MAX(startTime), endTime, timezone, detector from "
								+ "t_grpmemberLocData where username = ? and startTime > ? and startTime < ?", 
						new String[]{name, Long.toString(bydyesterday), 
									 Long.toString(yesterday)});
			}
		}
		
		
		// moveToFirst succeeding does not by itself prove a match, because the aggregate query
		// always returns a row; the coordinate check decides whether a location is returned.
		if (findCursor.moveToFirst()
				&& !(findCursor.getInt(findCursor.getColumnIndex("latitude")) == 0 || findCursor
						.getInt(findCursor.getColumnIndex("longitude")) == 0)) {

			String username = findCursor.getString(findCursor.getColumnIndex("username"));
			
			// Unlike getPrevious and getNext, the new flag is cleared here without first checking
			// that it is 1.
			if (isFriend) {
				// system display new friend location
				// set new to 0, it's not new any more
				setFUserNewLocation(0, name, findCursor.getInt(findCursor.getColumnIndex("latitude")), 
						findCursor.getInt(findCursor.getColumnIndex("longitude")));
			}

			// The start time is read under the column name MAX(startTime), since the query gives
			// that column no alias.
			MyLocationData latest = new MyLocationData(username,
					findCursor.getInt(findCursor.getColumnIndex("latitude")),
					findCursor.getInt(findCursor.getColumnIndex("longitude")),
					findCursor.getString(findCursor.getColumnIndex("source")),
					findCursor.getLong(findCursor.getColumnIndex("MAX(startTime)")),
					findCursor.getLong(findCursor.getColumnIndex("endTime")), 0,
					findCursor.getString(findCursor.getColumnIndex("timezone")),
					findCursor.getString(findCursor.getColumnIndex("detector")));

			findCursor.close();

			return latest;

		}

		findCursor.close();

		return null;
	}
	
	/**
	 * Find out the MyLocationData records in the given time range
	 * @param curUser
	 * @return JSON string
	 */
	public String getMultiLocation(String curUser, String name, String timeRange) {
		int j = 0;

		Boolean isFriend = false;
		db = helper.getWritableDatabase();
		
		Log.i(TAG, "getMultiLocation of user: " + name + ", username: " + curUser);
		
		if (curUser == null || curUser.equals(name)) {
			if (timeRange == null) {
				// Same table choice and time windows as getLatestLoc, but every matching row is
				// returned instead of only the latest.
				findCursor = db.rawQuery("select username, latitude, longitude, " +
						"source, startTime, endTime, timezone, detector from " +
						"t_myLocData", null);
			} else if (timeRange == "today") {
				Long today = startOfDay(System.currentTimeMillis());
				findCursor = db.rawQuery("select username, latitude, longitude, " +
						"source, startTime, endTime, timezone, detector from " +
						"t_myLocData where startTime > ? and startTime < ?", 
						new String[]{Long.toString(today), Long.toString(System.currentTimeMillis())});
			} else if (timeRange == "yday") {
				Long today = startOfDay(System.currentTimeMillis());
				Long yesterday = today - 86400000;
				findCursor = db.rawQuery("select username, latitude, longitude, " +
						"source, startTime, endTime, timezone, detector from " +
						"t_myLocData where startTime > ? and startTime < ?", 
						new String[]{Long.toString(yesterday), Long.toString(today)});
			} else if (timeRange == "byday") {
				Long today = startOfDay(System.currentTimeMillis());
				Long yesterday = today - 86400000;
				Long bydyesterday = today - 172800000;
				findCursor = db.rawQuery("select username, latitude, longitude, " +
						"source, startTime, endTime, timezone, detector from " +
						"t_myLocData where startTime > ? and startTime < ?", 
						new String[]{Long.toString(bydyesterday), Long.toString(yesterday)});
			}
		} else {
			isFriend = true;
			if (timeRange == null) {
				findCursor = db.rawQuery("select username, latitude, longitude, " +
						"source, startTime, endTime, timezone, detector from " +
						"t_grpmemberLocData where username = ?", 
						new String[]{name});
			} else if (timeRange == "today") {
				Long today = startOfDay(System.currentTimeMillis());
				findCursor = db.rawQuery("select username, latitude, longitude, " +
						"source, startTime, endTime, timezone, detector from " +
						"t_grpmemberLocData where username = ? and startTime > ? and startTime < ?", 
						new String[]{name, Long.toString(today), 
									 Long.toString(System.currentTimeMillis())});
			} else if (timeRange == "yday") {
				Long today = startOfDay(System.currentTimeMillis());
				Long yesterday = today - 86400000;
				findCursor = db.rawQuery("select username, latitude, longitude, " +
						"source, startTime, endTime, timezone, detector from " +
						"t_grpmemberLocData where username = ? and startTime > ? and startTime < ?", 
						new String[]{name, Long.toString(yesterday), 
									 Long.toString(today)});
			} else if (timeRange == "byday") {
				Long today = startOfDay(System.currentTimeMillis());
				Long yesterday = today - 86400000;
				Long bydyesterday = today - 172800000;
				findCursor = db.rawQuery("select username, latitude, longitude, " +
						"source, startTime, endTime, timezone, detector from " +
						"t_grpmemberLocData where username = ? and startTime > ? and startTime < ?", 
						new String[]{name, Long.toString(bydyesterday), 
									 Long.toString(yesterday)});
			}
		}

		// An empty result gives null rather than a JSON document with an empty array.
		if (findCursor.getCount() == 0) {
			findCursor.close();
			return null;
		}
		// package the result
		JSONObject json = new JSONObject();
		json.put("retcode", "OK");

		JSONArray jsonArraylocdatas = new JSONArray();

		// A fresh cursor sits before the first row, so moveToNext starts at row one and visits
		// each row once.
		while (findCursor.moveToNext()) {

			JSONObject jsonfields = new JSONObject();
			jsonfields.put("username", findCursor.getString(findCursor
					.getColumnIndex("username")));
			jsonfields.put("latitude", findCursor.getInt(findCursor
					.getColumnIndex("latitude")));
			jsonfields.put("longitude", findCursor.getInt(findCursor
					.getColumnIndex("longitude")));
			jsonfields.put("source", findCursor.getString(findCursor
					.getColumnIndex("source")));
			jsonfields.put("startTime", findCursor.getLong(findCursor
					.getColumnIndex("startTime")));
			jsonfields.put("endTime", findCursor.getLong(findCursor
					.getColumnIndex("endTime")));
			jsonfields.put("timezone", findCursor.getString(findCursor
					.getColumnIndex("timezone")));
			jsonfields.put("detector", findCursor.getString(findCursor
					.getColumnIndex("detector")));

			JSONObject jsonlocdata = new JSONObject();
			jsonlocdata.put("fields", jsonfields);

			// j always equals the current array size, so each record is appended at the end in
			// cursor order.
			jsonArraylocdatas.add(j, jsonlocdata);

			j++;
		}
		// The resulting text has the form {"retcode":"OK","locdatas":[{"fields":{...}}, ...]}, one
		// fields object per row.
		json.put("locdatas", jsonArraylocdatas);

		String locationjson = json.toString();

		Log.i(TAG, "getMultiLocation return: " + locationjson);

		findCursor.close();

		return locationjson;
	}
	
	public MyLocationData getLocById(Integer id) {
		Cursor cursor = null;
		db = helper.getWritableDatabase();
		// The finally block closes the cursor on every exit, including the early return inside the
		// if; null is returned when no row has that id.
		try{
			cursor = db.rawQuery("select username, latitude, longitude, " +
					"source, startTime, endTime, timezone, detector from " +
					"t_myLocData where id = ?", new String[]{id.toString()});
		
			if (cursor.moveToNext()) {	
				MyLocationData lastLoc = new MyLocationData(cursor.getString(cursor
						.getColumnIndex("username")), cursor.getInt(cursor
						.getColumnIndex("latitude")), cursor.getInt(cursor
						.getColumnIndex("longitude")), cursor.getString(cursor
						.getColumnIndex("source")), cursor.getLong(cursor
						.getColumnIndex("startTime")), cursor.getLong(cursor
						.getColumnIndex("endTime")), 0, cursor.getString(cursor
						.getColumnIndex("timezone")), cursor.getString(cursor
						.getColumnIndex("detector")));
				return lastLoc;
		}
			
		}finally {
			if (cursor != null) {
				cursor.close(); //Cursor cannot be used after close.
			}
		}
			return null;
	}
	
	/**
	 * Update sync of the location record
	 * @param whose
	 * @param sync
	 * @param id
	 */
	public void upSync(String whose, int sync, int id) {
		db = helper.getWritableDatabase();
		// Besides the sync value, the row's owner is overwritten with whose.
		db.execSQL("update t_myLocData set username = ?, sync = ? where id = ?", 
				new Object[]{whose, sync, id});
	} 
	
	/**
	 * Update endTime of the latest-timed record
	 * @param loc
	 */
	public void upLocationTime(MyLocationData loc) {
		db = helper.getWritableDatabase();
		
		// This query only decides whether the table is empty.
		Cursor cursor = db.rawQuery("select id from t_myLocData", null);
		if (0 == cursor.getCount()) {
			// An empty table gets the record inserted with endTime and tempend set to 0.
			db.execSQL("insert into t_myLocData (username, latitude, longitude, " +
					"source, startTime, tempstart, endTime, tempend, sync, " +
					"timezone, detector) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 
					new Object[] { loc.getUsername(),
							loc.getLatitude(), loc.getLongitude(),
							loc.getSource(), loc.getStartTime(),
							loc.getTempstart(), 0, 0,
							loc.getSync(), loc.getTimeZone(),
							loc.getDetector() });

		} else {
		// Otherwise every row sharing the greatest startTime gets the new endTime, a Timestamp
		// copy in tempend, and sync 0 so the extended stay is uploaded again.
		db.execSQL("update t_myLocData set sync = 0, endTime = ?, tempend = ? " +
				"where startTime = (select max(startTime) from t_myLocData)", 
				new Object[]{loc.getEndTime(), new Timestamp(loc.getEndTime())});
		}
		cursor.close();
	}
	
	/**
	 * Get the latest time-slot of DB
	 * @return Long
	 */
	public Long findLatestLocTime() {
		Long starttime = 0l, endtime = 0l;
				
		db = helper.getWritableDatabase();
		Cursor cursor = null;
		
		try {
			// As in getLatestLoc, endTime comes from the row with the greatest startTime.
			cursor = db.rawQuery("select source, endTime, MAX(startTime) from " +
					"t_myLocData", null);
			if (cursor.moveToFirst()) {
				starttime = cursor.getLong(cursor.getColumnIndex("MAX(startTime)"));
				endtime = cursor.getLong(cursor.getColumnIndex("endTime"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// The end of the latest stay is preferred when set: a latest row with startTime 1000 and
		// endTime 5000 gives 5000, and one with endTime 0 gives 1000.
		if (endtime != 0) {
			return endtime;
		} else {
			return starttime;
		}
	}
	
	/**
	 * Get the total number of the DB
	 * @return Integer
	 */
	public int getCount(String who) {
		// The current friend username is read from the application on each call and kept in
		// curUser.
		curUser = ((LocApplication) context.getApplicationContext())
				.getCurFUsername();

		int counts = 0;
		
		db = helper.getWritableDatabase();
		Cursor cursor = null;
		
		try{
			// A null who or one equal to that username counts the owner's own rows; anything else
			// counts that friend's rows, and count(startTime) skips rows whose startTime is null.
			if (who == null || who.equals(curUser)) {
				cursor = db.rawQuery("select count(startTime) from t_myLocData", null);
			} else {
				cursor = db.rawQuery("select count(startTime) from " +
						"t_grpmemberLocData where username = ?", new String[]{who});
			}
			if (cursor.moveToNext()) {
				counts = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close(); //Cursor cannot be used after close.
			}
		}
		
		return counts;
	}
	
	/**
	 * close connection with db
	 */
	public void close() {
		// Only the handle in db is closed; most methods fetch a new one from the helper, so the
		// instance can still be used afterwards.
		db.close();
	}
	
}
