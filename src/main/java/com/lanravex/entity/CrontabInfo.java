/*
 * Holds one timer for a device position: open and close time strings, per-day flags and an enable
 * flag that starts false. The day flags also convert to and from a comma string.
 */
package com.lanravex.entity;

public class CrontabInfo {
	private int id;
	private int deviceId;
	private int position;
	private String openTime;
	private String closeTime;
	private boolean[] week = new boolean[7];
	private boolean enable = false;
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	
	public int getDeviceId() {
		return deviceId;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setOpenTime(String openTime) { 
		this.openTime = openTime; 
	}
	
	public String getOpenTime() { 
		return openTime; 
	}
	
	public void setCloseTime(String closeTime) { 
		this.closeTime = closeTime; 
	}
	
	public String getCloseTime() { 
		return closeTime; 
	}
	
	public void setWeek(boolean[] week) {
		this.week = week;
	}
	
	public boolean[] getWeek() {
		return week;
	}
	
	/**
	 * Joins 1 or 0 per flag with commas and drops the last comma, e.g. only the first and last of
	 * seven set gives "1,0,0,0,0,0,1"; an empty array throws StringIndexOutOfBoundsException.
	 */
	public String getWeekStr() {
		String str = "";
		for (int i = 0; i < week.length; i++) {
			if (week[i]) str += "1,";
			else str += "0,";
		}
		
		return str.substring(0, str.length() - 1);
	}

	/**
	 * Writes into the existing array: a token equal to "1" sets true and any other token false,
	 * entries past the token count keep their values, and more tokens than the array holds throw.
	 */
	public void setWeekStr(String str) {
		String[] week = str.split(",");
		for (int i = 0; i < week.length; i++) {
			this.week[i] = week[i].equalsIgnoreCase("1");
		}
	}
	
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	public boolean getEnable() {
		return this.enable;
	}
}
