/*
 * Mutable holder for one group the user belongs to, built from its id, type, visibility, role,
 * nickname and times. myComment and myNameCard are set later through setters. The two display-name
 * methods pick the label shown for the group from the comment and the nickname.
 */
package com.obtavo.zainaerne.model;

/** A group the user belongs to; auth 2 owner, 1 admin, 0 member; times epoch ms. */
public class GroupInfo {
	private int groupID;
	private int type;
	private int visible;
	private int auth;
	private String nickname;
	private long createTime;
	private long validUntil;
	private long lastActive;
	private String myComment;
	private String myNameCard;

	/**
	 * myComment and myNameCard stay null here, so getDisplayNameSimple falls back to the nickname
	 * until setMyComment is called.
	 */
	public GroupInfo(int groupID, int type, int visible, int auth, String nickname, long createTime,
			long validUntil, long lastActive) {
		this.groupID = groupID;
		this.type = type;
		this.visible = visible;
		this.auth = auth;
		this.nickname = nickname;
		this.createTime = createTime;
		this.validUntil = validUntil;
		this.lastActive = lastActive;
	}

	/** My comment on the group if set, else its nickname. */
	public String getDisplayNameSimple() {
		// A null or empty comment counts as unset; e.g. comment "" with nickname "Home" gives
		// "Home".
		if (myComment != null && !myComment.equals(""))
			return myComment;
		// Never returns null: with no comment and a null nickname the result is "".
		return nickname == null ? "" : nickname;
	}

	/** The simple name followed by the group id, e.g. 温馨小家(12). */
	public String getDisplayName() {
		// With no comment and a null nickname, group 12 shows as "(12)".
		return getDisplayNameSimple() + "(" + groupID + ")";
	}

	public int getGroupID() { return groupID; }
	public void setType(int type) { this.type = type; }
	public int getVisible() { return visible; }
	public void setVisible(int visible) { this.visible = visible; }
	public int getAuth() { return auth; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public void setValidUntil(long validUntil) { this.validUntil = validUntil; }
	public void setLastActive(long lastActive) { this.lastActive = lastActive; }
	public String getMyComment() { return myComment; }
	public void setMyComment(String myComment) { this.myComment = myComment; }
	public String getMyNameCard() { return myNameCard; }
	public void setMyNameCard(String myNameCard) { this.myNameCard = myNameCard; }
}
