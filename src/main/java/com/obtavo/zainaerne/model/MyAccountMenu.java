package com.obtavo.zainaerne.model;

/** One item of the right menu's account group (我的足迹, 账号管理, ...). */
public class MyAccountMenu {
	private String myItem;

	public MyAccountMenu(String myItem) {
		this.myItem = myItem;
	}

	public String getMyItem() { return myItem; }
}
