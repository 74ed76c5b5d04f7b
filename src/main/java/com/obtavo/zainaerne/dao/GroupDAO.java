/*
 * Maintains the local t_group table, which has no key; one row per groupID is kept only by the
 * check-then-write logic in the upsert methods. Each method fetches a writable database from the
 * helper itself, so calling open() first is not required. addGroup and updateGroupComments insert
 * when no row has the id and update otherwise. The setters only update, changing nothing for an
 * absent group. getGroup returns an open cursor the caller must close.
 */
package com.obtavo.zainaerne.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class GroupDAO {
	private static final String TAG = "GroupDAO";
	private SQLiteDatabase db;
	private DBopenHelper helper;
	Context context;
	
	public GroupDAO(Context context){
		this.context = context;
		helper = new DBopenHelper(this.context);
	}
	
	public GroupDAO open() throws SQLException
	{
		db = helper.getWritableDatabase();
		return this;
	}
	
	/**
	 * add group to group table
	 * @param groupID
	 * @param auth
	 * @param visible
	 * @param joinTime
	 * @param type
	 * @param nickname
	 * @param createTime
	 * @param validUntil
	 * @param lastActive
	 */
	public void addGroup(int groupID, int auth, int visible, Long joinTime, int type, String nickname, Long createTime, Long validUntil, Long lastActive) {
		db = helper.getWritableDatabase();
		// The id is bound as a string; groupID's integer affinity converts it, so 5 and "5" match.
		Cursor result = db.rawQuery("select groupID from t_group where groupID = ?",
				new String[] {Integer.toString(groupID)});
		// No row yet: insert. Otherwise every field but type is updated, so type is only set when
		// the row is first created.
		if (result.getCount() == 0) {
			db.execSQL("insert into t_group (groupID, auth, visible, type, joinTime, nickname, createtime, validUntil, lastActive) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] {groupID, auth, visible, type, joinTime, nickname, createTime, validUntil, lastActive});
		} else {
			db.execSQL("update t_group set auth = ?, visible = ?, joinTime = ?, nickname = ?, createtime = ?, validUntil = ?, lastActive = ? where groupID = ?",
					new Object[] {auth, visible, joinTime, nickname, createTime, validUntil, lastActive, groupID});
		}
		result.close();
	}
	
	/**
	 * delete group for a user i.e. from group table
	 * @param groupID
	 */
	public void delGroup(int groupID) {
		db = helper.getWritableDatabase();
		db.execSQL("delete from t_group where groupID = ?",
				new String[] {Integer.toString(groupID)});
	}
	
	/**
	 * update group comments and namecard
	 * @param groupID
	 * @param myComment
	 * @param myNamecard
	 */
	public void updateGroupComments(int groupID, String myComment, String myNamecard) {
		db = helper.getWritableDatabase();
		Cursor result = db.rawQuery("select groupID from t_group where groupID = ?",
				new String[] {Integer.toString(groupID)});
		if (result.getCount() == 0) {
			// A row created here has only the id and comment fields; the rest stay null until
			// addGroup fills them.
			db.execSQL("insert into t_group (groupID, myComment, myNameCard) values (?, ?, ?)",
					new Object[] {groupID, myComment, myNamecard});
		} else {
			db.execSQL("update t_group set myComment = ?, myNameCard = ? where groupID = ?",
					new Object[] {myComment, myNamecard, groupID});
		}
		result.close();
	}
	
	public Cursor getGroup() {
		db = helper.getWritableDatabase();
		// The caller owns the returned cursor and must close it; visible is not among the selected
		// columns.
		return db.rawQuery("select groupID, auth, nickname, type, myComment, myNameCard, createTime, validUntil, lastActive, joinTime from t_group", null);
	}
	
	public void setNamecard(int groupID, String myNamecard) {
		db = helper.getWritableDatabase();
		db.execSQL("update t_group set myNameCard = ? where groupID = ?",
				new Object[] {myNamecard, groupID});
	}
	
	public void setNickname(int groupID, String nickname) {
		db = helper.getWritableDatabase();
		db.execSQL("update t_group set nickname = ? where groupID = ?",
				new Object[] {nickname, groupID});
	}
	
	public void setMyComment(int groupID, String myComment) {
		db = helper.getWritableDatabase();
		db.execSQL("update t_group set myComment = ? where groupID = ?",
				new Object[] {myComment, groupID});
	}
	
	public void setVisible(int groupID, int visible) {
		db = helper.getWritableDatabase();
		db.execSQL("update t_group set visible = ? where groupID = ?",
				new Object[] {visible, groupID});
	}
}
