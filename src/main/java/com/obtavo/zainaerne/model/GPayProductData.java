/*
 * Immutable holder for one store product: id, price, currency, title, free-trial period and
 * description, all kept as strings. They are set once in the constructor and read through getters
 * only.
 */
package com.obtavo.zainaerne.model;

/** A cached store product (row of t_gpayproduct). */
public class GPayProductData {
	private String pid;
	private String price;
	private String currency;
	private String title;
	private String freeTrialPeriod;
	private String description;

	/**
	 * Values are stored exactly as given, so a null argument stays null in its getter.
	 */
	public GPayProductData(String pid, String price, String currency, String title, String freeTrialPeriod,
			String description) {
		this.pid = pid;
		this.price = price;
		this.currency = currency;
		this.title = title;
		this.freeTrialPeriod = freeTrialPeriod;
		this.description = description;
	}

	public String getPid() { return pid; }
	public String getPrice() { return price; }
	public String getCurrency() { return currency; }
	public String getTitle() { return title; }
	public String getFreeTrialPeriod() { return freeTrialPeriod; }
	public String getDescription() { return description; }
}
