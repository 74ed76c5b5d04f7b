/*
 * Mutable holder for one member of a group. The constructor sets its id, username, visibility,
 * alias, name card, role, times and timezone. My comment, phone and new-location count are set
 * afterwards through setters. getPrintname builds the member's shown label from the comment, name
 * card, alias and username.
 */
package com.obtavo.zainaerne.model;

/** A member of a group; myComment is my comment on the member; times epoch ms. */
public class GroupMemberInfo {
	private int groupID;
	private String username;
	private int visible;
	private String alias;
	private String nameCard;
	private int auth;
	private long lastActive;
	private long joinTime;
	private String timezone;
	private String myComment;
	private String phone;
	private int newLocCount;

	/**
	 * myComment and phone start null and newLocCount starts at 0 until their setters run.
	 */
	public GroupMemberInfo(int groupID, String username, int visible, String alias, String nameCard, int auth,
			long lastActive, long joinTime, String timezone) {
		this.groupID = groupID;
		this.username = username;
		this.visible = visible;
		this.alias = alias;
		this.nameCard = nameCard;
		this.auth = auth;
		this.lastActive = lastActive;
		this.joinTime = joinTime;
		this.timezone = timezone;
	}

	/** The name shown for the member: comment, name card or alias, with the username. */
	public String getPrintname() {
		// Tries the comment, then the name card, then the alias, treating null and empty alike;
		// the first non-empty one wins.
		String name = myComment;
		if (name == null || name.equals(""))
			name = nameCard;
		if (name == null || name.equals(""))
			name = alias;
		// The username is added in brackets unless no name was found or the name equals the
		// username. E.g. user "u7" with alias "Li" gives "Li(u7)", and with alias "u7" gives just
		// "u7". With no name and a null username the result is null.
		return (name == null || name.equals("") || name.equals(username)) ? username : name + "(" + username + ")";
	}

	public int getGroupID() { return groupID; }
	public String getUsername() { return username; }
	public void setVisible(int visible) { this.visible = visible; }
	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	public String getNameCard() { return nameCard; }
	public void setNameCard(String nameCard) { this.nameCard = nameCard; }
	public int getAuth() { return auth; }
	public void setAuth(int auth) { this.auth = auth; }
	public long getLastActive() { return lastActive; }
	public void setLastActive(long lastActive) { this.lastActive = lastActive; }
	public void setJoinTime(long joinTime) { this.joinTime = joinTime; }
	public String getTimezone() { return timezone; }
	public void setTimezone(String timezone) { this.timezone = timezone; }
	public String getMyComment() { return myComment; }
	public void setMyComment(String myComment) { this.myComment = myComment; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public int getNewLocCount() { return newLocCount; }
	public void setNewLocCount(int newLocCount) { this.newLocCount = newLocCount; }
}
