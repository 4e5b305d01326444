/*
 * Serializable bean for one controller: code, name, and the host, port and password used to reach
 * it, plus icon, mode, unit count and local port. It has only plain get/set pairs with no checks;
 * id, mode and localPort start at 0 and icon at -1.
 */
package com.lanravex.entity;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
	private int id = 0;
	/**
	 * TcpManager uses the current device's code as the device address of most requests it builds.
	 */
	private String code;
	private String name;
	private String host;
	private String password;
	private int port;
	private int icon = -1;
	private int mode = 0;
	private int unitCount;
	private int localPort = 0;
	
	public DeviceInfo() {
		
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setCode(String code) { 
		this.code = code; 
	}
	
	public String getCode() { 
		return code; 
	}
	
	public void setName(String name) { 
		this.name = name; 
	}
	
	public String getName() { 
		return name; 
	}
	
	public void setHost(String host) { 
		this.host = host; 
	}
	
	public String getHost() { 
		return host; 
	}
	
	public void setPort(int port) { 
		this.port = port; 
	}
	
	public int getPort() { 
		return port; 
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
	
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}
	
	public int getLocalPort() {
		return this.localPort;
	}
	
	public void setPassword(String password) { 
		this.password = password; 
	}
	
	public String getPassword() { 
		return password; 
	}
	
	public void setUnitCount(int count) {
		unitCount = count;
	}
	
	public int getUnitCount() {
		return unitCount;
	}
}
