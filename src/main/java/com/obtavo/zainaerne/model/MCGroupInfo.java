package com.obtavo.zainaerne.model;

/** A message-center list group: 0 received, 1 sent. */
public class MCGroupInfo {
	private int id;
	private String alias;

	public MCGroupInfo(int id, String alias) {
		this.id = id;
		this.alias = alias;
	}

	public int getId() { return id; }
	public String getAlias() { return alias; }
}
