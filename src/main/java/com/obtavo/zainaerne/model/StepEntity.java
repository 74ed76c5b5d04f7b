/*
 * Immutable holder for one user's step count on one day, with the date as text, the time as int
 * epoch seconds and the phone maker, all set in the constructor.
 */
package com.obtavo.zainaerne.model;

/** One day's step count of a user; timestamp is epoch seconds. */
public class StepEntity {
	private int step;
	private String thedate;
	private int timestamp;
	private String phonemaker;

	public StepEntity(int step, String thedate, int timestamp, String phonemaker) {
		this.step = step;
		this.thedate = thedate;
		this.timestamp = timestamp;
		this.phonemaker = phonemaker;
	}

	public int getStep() { return step; }
	public String getThedate() { return thedate; }
	public int getTimestamp() { return timestamp; }
	public String getPhonemaker() { return phonemaker; }
}
