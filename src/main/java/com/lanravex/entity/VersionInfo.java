/*
 * Holds what the web service reports about the newest published version: a version string, a
 * title, a content text and a force flag that starts false. Each field is filled through its
 * setter.
 */
package com.lanravex.entity;

/**
 * The newest published version, as the web service reports it.
 */
public class VersionInfo {
	private String version;
	private String title;
	private String content;
	private boolean isForce = false;

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setIsForce(boolean isForce) {
		this.isForce = isForce;
	}
}
