/*
 * Stores message records in the t_messageCenter table and group-member rows in the t_groupMember
 * table, using a database obtained from DBopenHelper. Most methods fetch the writable database
 * themselves and keep it in the shared db field. getNewMsgCount and setUnNew do not, so open() or
 * another method must have run first. Every write uses bound arguments, and the upserts run a
 * select to check for an existing row before choosing insert or update.
 */
package com.obtavo.zainaerne.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class MessageCenterDAO {
	
	private static final String TAG = "MessageCenterDAO";


	private SQLiteDatabase db;
	private DBopenHelper helper;
	Context context;

	public MessageCenterDAO(Context context) {
		this.context = context;
		this.helper = new DBopenHelper(this.context);
	}

	public MessageCenterDAO open() throws SQLException {
		db = helper.getWritableDatabase();
		return this;
	}

	/**
	 * Upserts one message keyed by messagewebID. Every other column is overwritten with the
	 * arguments, so a second call with the same id replaces the earlier values, and the update
	 * leaves the new column as it was.
	 */
	public void addMessage(int messageweb,
			String initUser, String initAlias, String actionCode,
			String destUser, String destAlias,
			String requestComment,
			int groupid, String groupalias,
			Long createTime,
			String responseCode, Long responseTime, String responseComment) {
		db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"select initUser from t_messageCenter where messagewebID = ?",
				new String[] { Integer.toString(messageweb) });

		// Zero matching rows means the id is new; otherwise every row with that id is updated.
		if (cursor.getCount() == 0) {
			db.execSQL("insert into t_messageCenter (messagewebID, actionCode, initUser, initAlias, destUser, destAlias, groupID, groupAlias, createTime, requestComment, responseCode, responseComment, responseTime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { messageweb, actionCode, initUser, initAlias,
							destUser, destAlias, groupid, groupalias, createTime,
							requestComment, responseCode, responseComment,
							responseTime });
		} else {
			db.execSQL("update t_messageCenter set actionCode = ?, initUser = ?, initAlias = ?, destUser = ?, destAlias = ?, groupID = ?, groupAlias = ?, createTime = ?, requestComment = ?, responseCode = ?, responseComment = ?, responseTime = ? where messagewebID = ?",
					new Object[] { actionCode, initUser, initAlias, destUser,
							destAlias, groupid, groupalias, createTime,
							requestComment, responseCode, responseComment,
							responseTime, messageweb });
		}
		cursor.close();
	}
	
	/**
	 * Writes only the response fields of an existing message; if no row has this id, nothing is
	 * written and no row is added.
	 */
	public void updateMessage(int messageweb, String responseCode, Long responseTime){
		db = helper.getWritableDatabase();
		db.execSQL("update t_messageCenter set responseCode = ?, responseTime = ? where messagewebID = ?",
				new Object[] {responseCode, responseTime, messageweb});
	}
	
	/**
	 * Deletes every message whose initUser matches, leaving those where the user is only the
	 * destUser.
	 */
	public void delSentMessage(String username) {
		db = helper.getWritableDatabase();
		db.execSQL("delete from t_messageCenter where initUser = ?",
				new String[] { username });
	}

	public void delRecvMessage(String username) {
		db = helper.getWritableDatabase();
		db.execSQL("delete from t_messageCenter where destUser = ?",
				new String[] { username });
	}

	/**
	 * Upserts into t_groupMember, keyed by the pair (groupID, username): it creates the membership
	 * row with the comment when it is missing, and otherwise replaces only myComment.
	 */
	public void updateComments(int groupid, String username, String comment) {
		db = helper.getWritableDatabase();
		Cursor cursor = db
				.rawQuery(
						"select groupID from t_groupMember where groupID = ? and username = ?",
						new String[] { Integer.toString(groupid), username });

		if (cursor.getCount() == 0) {
			db.execSQL(
					"insert into t_groupMember (groupID, username, myComment) values (?, ?, ?)",
					new Object[] { groupid, username, comment});
		} else {
			db.execSQL(
					"update t_groupMember set myComment = ? where groupID = ? and username = ?",
					new Object[] { comment, groupid, username });
		}
		cursor.close();
	}

	/**
	 * Returns every message with the new column as it stood before the call, then clears that flag
	 * in the table. The caller owns the returned cursor and must close it.
	 */
	public Cursor getAllMsg() {
		db = helper.getWritableDatabase();
		Cursor cursor = db
				.rawQuery(
						"select messagewebID, actionCode, initUser, initAlias, destUser, destAlias, groupID, groupAlias, createTime, requestComment, responseCode, responseComment, responseTime, new from t_messageCenter", null);
		cursor.getCount();// fill the cursor's window before the rows are marked as read
		this.setUnNew(0);
		return cursor;
	}
	
	/**
	 * Counts rows whose new flag is 1. For example, after three unseen messages arrive and before
	 * getAllMsg resets them, it returns 3.
	 */
	public int getNewMsgCount(){
		Cursor cursor = db.rawQuery("select messagewebID from t_messageCenter where new = 1", null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Only rows with new = 1 are changed, so passing 0 marks all unread messages as read and
	 * passing 1 changes nothing.
	 */
	public void setUnNew(int newint){
		db.execSQL("update t_messageCenter set new = ? where new = 1",
				new String[] {Integer.toString(newint)});
	}

	public void delGroup(int groupid) {
		db = helper.getWritableDatabase();
		db.execSQL("delete from t_groupMember where groupID = ?",
				new String[] { Integer.toString(groupid) });
	}

	public void delUser(int groupid, String username) {
		db = helper.getWritableDatabase();
		db.execSQL(
				"delete from t_groupMember where groupID = ? and username = ?",
				new String[] { Integer.toString(groupid), username });
	}

	/**
	 * An auth value of 1 marks the member as admin and unsetUserAdmin writes 0; no row is created
	 * if the member is missing.
	 */
	public void setUserAdmin(int groupid, String username) {
		db = helper.getWritableDatabase();
		db.execSQL(
				"update t_groupMember set auth = ? where groupID = ? and username = ?",
				new Object[] { 1, groupid, username });
	}

	public void unsetUserAdmin(int groupid, String username) {
		db = helper.getWritableDatabase();
		db.execSQL(
				"update t_groupMember set auth = ? where groupID = ? and username = ?",
				new Object[] { 0, groupid, username });
	}

	/**
	 * Unlike updateComments, this never inserts, so a comment for a member without a row is
	 * dropped.
	 */
	public void setMyComment(int groupid, String username, String mycomment) {
		db = helper.getWritableDatabase();
		db.execSQL(
				"update t_groupMember set myComment = ? where groupID = ? and username = ?",
				new Object[] { mycomment, groupid, username });
	}

}
