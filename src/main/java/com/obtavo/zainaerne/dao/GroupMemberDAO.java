/*
 * Maintains t_groupMember rows, each identified by the pair of groupID and username. Most methods
 * fetch a writable database themselves. updateMemLastPollLoc and getGroupID use the db field as it
 * stands, so open() or another method must have run first. addGroupMember and updateComments
 * upsert by the pair; the remaining setters and deletes act only on existing rows.
 * Cursor-returning methods leave closing to the caller.
 */
package com.obtavo.zainaerne.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class GroupMemberDAO {
	private static final String TAG = "GroupMemberDAO";
	private SQLiteDatabase db;
	private DBopenHelper helper;
	Context context;
	
	public GroupMemberDAO(Context context){
		this.context = context;
		helper = new DBopenHelper(this.context);
	}
	
	public GroupMemberDAO open() throws SQLException
	{
		db = helper.getWritableDatabase();
		return this;
	}
	
	/**
	 * add group member to group member table
	 * @param groupID
	 * @param username
	 * @param visible
	 * @param alias
	 * @param nameCard
	 * @param auth
	 * @param phone
	 * @param joinTime
	 * @param lastActiveLoc
	 * @param timezone
	 */
	public void addGroupMember(int groupID, String username, int visible, String alias, String nameCard, int auth, String phone, Long joinTime, Long lastActiveLoc, String timezone) {
		db = helper.getWritableDatabase();
		Cursor result = db.rawQuery("select groupID from t_groupMember where groupID = ? and username = ?",
				new String[] {Integer.toString(groupID), username});

		// Upsert on group and user. The update rewrites every field except myComment, which only
		// updateComments and setMyComment write.
		if (result.getCount() == 0) {
			db.execSQL("insert into t_groupMember (groupID, username, visible, alias, nameCard, auth, phone, joinTime, lastActiveLoc, timezone) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] {groupID, username, visible, alias, nameCard, auth, phone, joinTime, lastActiveLoc, timezone});
		} else {
			db.execSQL("update t_groupMember set visible = ?, alias = ?, nameCard = ?, auth = ?, phone = ?, joinTime = ?, lastActiveLoc = ?, timezone = ? where groupID = ? and username = ?",
					new Object[] {visible, alias, nameCard, auth, phone, joinTime, lastActiveLoc, timezone, groupID, username});
		}
		result.close();
	}	
	
	/**
	 * update group member comments
	 * @param groupID
	 * @param username
	 * @param myComment
	 */
	public void updateComments(int groupID, String username, String myComment) {
		db = helper.getWritableDatabase();	
		Cursor result = db.rawQuery("select groupID from t_groupMember where groupID = ? and username = ?",
				new String[] {Integer.toString(groupID), username});
		if (result.getCount() == 0) {
			// A member first seen here has only group, user and comment; other columns are null,
			// except lastActiveLoc, which takes its default of 0.
			db.execSQL("insert into t_groupMember (groupID, username, myComment) values (?, ?, ?)",
					new Object[] {groupID, username, myComment});
		} else {
			db.execSQL("update t_groupMember set myComment = ? where groupID = ? and username = ?",
					new Object[] {myComment, groupID, username});
		}
		result.close();
	}
	
	/**
	 * update last active location time and polled timezone of group member 
	 * @param groupID
	 * @param username
	 * @param lastActiveLoc
	 * @param timezone
	 */
	public void updateMemLastPollLoc(int groupID, String username, Long lastActiveLoc, String timezone) {
		// Needs db already set by open() or an earlier method; a missing member matches no row and
		// nothing changes.
		db.execSQL("update t_groupMember set lastActiveLoc = ?, timezone = ? where groupID = ? and username = ?",
				new Object[] {lastActiveLoc, timezone, groupID, username});
	}
	
	public Cursor getGroupMember() {
		db = helper.getWritableDatabase();
		// joinTime is listed twice, giving the cursor ten columns; visible and timezone are not
		// selected.
		return db.rawQuery("select groupID, username, alias, myComment, nameCard, auth, phone, lastActiveLoc, joinTime, joinTime from t_groupMember", null);
	}	
	
	public Cursor getGroupMember(int groupID) {
		db = helper.getWritableDatabase();
		return db.rawQuery("select username from t_groupMember where groupID = ?", new String[] {Integer.toString(groupID)});
	}
	
	public void delGroup(int groupID) {
		db = helper.getWritableDatabase();
		// Removes every member row of the group, while GroupDAO.delGroup removes the group's own
		// row; both are needed to drop a group fully.
		db.execSQL("delete from t_groupMember where groupID = ?", new String[] {Integer.toString(groupID)});
	}
	
	public void delUser(int groupID, String username) {
		db = helper.getWritableDatabase();
		db.execSQL("delete from t_groupMember where groupID = ? and username = ?", new String[] {Integer.toString(groupID), username});
	}
	
	public void setUserAdmin(int groupID, String username) {
		db = helper.getWritableDatabase();
		db.execSQL("update t_groupMember set auth = ? where groupID = ? and username = ?",
				new Object[] {1, groupID, username});//1 is administrator
	}
	
	public void unsetUserAdmin(int groupID, String username) {
		db = helper.getWritableDatabase();
		db.execSQL("update t_groupMember set auth = ? where groupID = ? and username = ?",
				new Object[] {0, groupID, username});//0 is member	
	}
	
	public void setMyComment(int groupID, String username, String myComment) {
		db = helper.getWritableDatabase();
		db.execSQL("update t_groupMember set myComment = ? where groupID = ? and username = ?",
				new Object[] {myComment, groupID, username});
	}
	
	public int getGroupID(String username) {
		int gid = 0;//assume there is only one group for each user
		Cursor cursor = null;
		try {
			// Needs db already set by open() or an earlier method.
			cursor = db.rawQuery("select groupID from t_groupMember where username = ?", new String[] {username});
			// With several groups only the first row's id is returned; with none the result stays
			// 0.
			if (cursor.getCount() >= 1) {
				cursor.moveToFirst();
				gid = cursor.getInt(cursor.getColumnIndex("groupID"));
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return gid;
	}
}
