package com.lanravex.entity;

/**
 * One feedback message. user_id stays 0 for a user who has not signed in.
 */
public class FeedbackInfo {
	private int type = 0;
	private String content;
	private int user_id = 0;

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public int getUser_id() {
		return user_id;
	}
}
