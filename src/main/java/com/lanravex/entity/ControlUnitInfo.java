/*
 * Serializable bean for one control unit of a device, located by device id and position, carrying
 * a name, icon, mode, delay and a flag telling whether a timer is set. It has only get/set pairs
 * with no checks, so any value, including a null name, is stored as given.
 */
package com.lanravex.entity;

import java.io.Serializable;

public class ControlUnitInfo implements Serializable {
	private int id;									// 控制单元ID
	private int deviceId;							// 设备ID
	private int position;							// 位置
	private String name;							// 控制单元名称
	/**
	 * Starts at -1, while mode and delay start at 0 and the timer flag at false.
	 */
	private int icon = -1;							// 图标
	private int mode = 0;							// 模式
	private int delay = 0;							// 延时
	private boolean haveCrontab;					// 是否有定时设置

	public ControlUnitInfo() {
		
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
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() { 
		return name; 
	}
	
	public void setDelay(int delay) { 
		this.delay = delay; 
	}
	
	public int getDelay() { 
		return delay; 
	}
	
	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getMode() {
		return mode;
	}
	
	public void setHaveCrontab(boolean haveCrontab) {
		this.haveCrontab = haveCrontab;
	}
	
	public boolean getHaveCrontab() {
		return this.haveCrontab;
	}
}
