/*
 * Mutable holder for one message-center entry: who started which action for whom, in which group,
 * and the request comment. It also holds the response's code, time and comment. The *UI getters
 * build display labels from names and aliases. The setters update the creation time, the response
 * fields and the new-message flag after construction.
 */
package com.obtavo.zainaerne.model;

/** One message-center message (inviteuser, joingroup, ...); times are epoch ms. */
public class MCMessageInfo {
	private int webID;
	private String initUser;
	private String initAlias;
	private String actionCode;
	private String destUser;
	private String destAlias;
	private String requestComment;
	private int groupID;
	private String groupAlias;
	/**
	 * createTime and responseTime are boxed Long and may be null; unboxing a null one into a long
	 * throws NullPointerException.
	 */
	private Long createTime;
	private String responseCode;
	private Long responseTime;
	private String responseComment;
	/**
	 * Not set by the constructor, so it is 0 until setNewMsg is called.
	 */
	private int newMsg;

	public MCMessageInfo(int webID, String initUser, String initAlias, String actionCode, String destUser,
			String destAlias, String requestComment, int groupID, String groupAlias, Long createTime,
			String responseCode, Long responseTime, String responseComment) {
		this.webID = webID;
		this.initUser = initUser;
		this.initAlias = initAlias;
		this.actionCode = actionCode;
		this.destUser = destUser;
		this.destAlias = destAlias;
		this.requestComment = requestComment;
		this.groupID = groupID;
		this.groupAlias = groupAlias;
		this.createTime = createTime;
		this.responseCode = responseCode;
		this.responseTime = responseTime;
		this.responseComment = responseComment;
	}

	private static String userUI(String user, String alias) {
		// A null or empty alias shows the bare user; otherwise it shows alias(user), e.g. "Ann"
		// and "u3" give "Ann(u3)".
		return (alias == null || alias.equals("")) ? user : alias + "(" + user + ")";
	}

	public int getWebID() { return webID; }
	public String getActionCode() { return actionCode; }
	public String getInitUserUI() { return userUI(initUser, initAlias); }
	public String getDestUserUI() { return userUI(destUser, destAlias); }
	/**
	 * A null group alias becomes empty, so group 5 without an alias shows as "(5)".
	 */
	public String getGroupUI() { return (groupAlias == null ? "" : groupAlias) + "(" + groupID + ")"; }
	public Long getCreateTime() { return createTime; }
	public void setCreateTime(Long createTime) { this.createTime = createTime; }
	public String getResponseCode() { return responseCode; }
	public void setResponseCode(String responseCode) { this.responseCode = responseCode; }
	public void setResponseTime(Long responseTime) { this.responseTime = responseTime; }
	public void setResponseComment(String responseComment) { this.responseComment = responseComment; }
	public int getNewMsg() { return newMsg; }
	public void setNewMsg(int newMsg) { this.newMsg = newMsg; }
}
