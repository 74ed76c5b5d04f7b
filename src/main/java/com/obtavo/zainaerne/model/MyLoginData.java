/*
 * Mutable holder for the stored login. The constructor sets the user name, pass, alias, mobile,
 * email, auto-login flag and login time. User type, expiry, paid channel and paid product are set
 * afterwards through setters.
 */
package com.obtavo.zainaerne.model;

/** The stored login (one row of t_login). expireTime is epoch seconds. */
public class MyLoginData {
	private String username;
	private String pass;
	private String alias;
	private String mobile;
	private String email;
	private int autologin;
	/**
	 * Boxed Long, so it may be null, unlike the primitive expireTime.
	 */
	private Long logintime;
	private String userType;
	private long expireTime;
	private String paidChannel;
	private String paidProduct;

	/**
	 * userType, paidChannel and paidProduct start null and expireTime starts at 0 until their
	 * setters run. An epoch-ms clock value must be divided by 1000 before it is compared with
	 * expireTime.
	 */
	public MyLoginData(String username, String pass, String alias, String mobile, String email,
			int autologin, Long logintime) {
		this.username = username;
		this.pass = pass;
		this.alias = alias;
		this.mobile = mobile;
		this.email = email;
		this.autologin = autologin;
		this.logintime = logintime;
	}

	public String getUsername() { return username; }
	public String getPass() { return pass; }
	public String getAlias() { return alias; }
	public String getMobile() { return mobile; }
	public String getEMail() { return email; }
	public int getAutologin() { return autologin; }
	public Long getLogintime() { return logintime; }
	public String getUserType() { return userType; }
	public void setUserType(String userType) { this.userType = userType; }
	public long getExpireTime() { return expireTime; }
	public void setExpireTime(long expireTime) { this.expireTime = expireTime; }
	public String getPaidChannel() { return paidChannel; }
	public void setPaidChannel(String paidChannel) { this.paidChannel = paidChannel; }
	public String getPaidProduct() { return paidProduct; }
	public void setPaidProduct(String paidProduct) { this.paidProduct = paidProduct; }
}
