/*
 * Serializable bean for a device scene: a name, an icon and sixteen on/off flags indexed by
 * position. The index accessors check only the upper bound, ignoring writes and returning false
 * past the end of the array.
 */
package com.lanravex.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class SceneInfo implements Serializable {
	private int id = 0;
	private int deviceId = 0;
	private String name;
	private int icon = -1;
	private boolean[] status = new boolean[16];
	
	public SceneInfo() {
		
	}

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
	
	public void setName(String name) { 
		this.name = name; 
	}
	
	public String getName() { 
		return name; 
	}
	
	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}
	
	/**
	 * Replaces the array itself, so later bound checks and getOpenPositions use the new array's
	 * length.
	 */
	public void setStatus(boolean[] status) {
		this.status = status;
	}
	
	/**
	 * A negative index passes the check and throws ArrayIndexOutOfBoundsException.
	 */
	public void setStatusByIndex(int index, boolean value) {
		if (index < status.length) this.status[index] = value;
	}
	
	public boolean[] getStatus() {
		return this.status;
	}
	
	public boolean getStatusByIndex(int index) {
		if (index >= status.length) return false;
		else return this.status[index];
	}
	
	/**
	 * Indices of set flags, e.g. flags 0 and 3 set gives {0, 3}. With no flag set, the result is
	 * empty.
	 */
	public Integer[] getOpenPositions() {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < status.length; i++) {
			if (status[i]) positions.add(i);
		}
		
		return positions.toArray(new Integer[0]);
	}
}
