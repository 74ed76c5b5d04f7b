/*
 * Mutable holder for one stay of a user at a place, with its source, start and end, sync flag,
 * timezone and detector. Only the coordinates and the start time have setters. getTempstart gives
 * the start as a java.sql.Timestamp.
 */
package com.obtavo.zainaerne.model;

import java.sql.Timestamp;

/** One stay at a place: coordinates are degrees x 1E6, times epoch ms. */
public class MyLocationData {
	private String username;
	/**
	 * Scaled degrees fit an int, since 180 degrees is 180000000; e.g. 39.9 degrees is stored as
	 * 39900000.
	 */
	private int latitude;
	private int longitude;
	private String source;
	private long startTime;
	private long endTime;
	private int sync;
	private String timezone;
	private String detector;

	public MyLocationData(String username, int latitude, int longitude, String source, long startTime,
			long endTime, int sync, String timezone, String detector) {
		this.username = username;
		this.latitude = latitude;
		this.longitude = longitude;
		this.source = source;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sync = sync;
		this.timezone = timezone;
		this.detector = detector;
	}

	public String getUsername() { return username; }
	public int getLatitude() { return latitude; }
	public void setLatitude(int latitude) { this.latitude = latitude; }
	public int getLongitude() { return longitude; }
	public void setLongitude(int longitude) { this.longitude = longitude; }
	public String getSource() { return source; }
	public long getStartTime() { return startTime; }
	public void setStartTime(long startTime) { this.startTime = startTime; }
	public long getEndTime() { return endTime; }
	/**
	 * Builds a new Timestamp from startTime on each call. A later setStartTime shows up in the
	 * next call, and changing a returned Timestamp leaves this object as it was.
	 */
	public Timestamp getTempstart() { return new Timestamp(startTime); }
	public int getSync() { return sync; }
	public String getTimeZone() { return timezone; }
	public String getDetector() { return detector; }
}
