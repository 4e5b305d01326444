package com.lanravex.entity;

/**
 * A user signed in through api.Account.
 */
public class UserInfo {
	private int id = 0;
	private String username;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
