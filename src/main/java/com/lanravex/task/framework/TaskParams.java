package com.lanravex.task.framework;

import java.util.HashMap;

/**
 * Named arguments of a task. A missing or mistyped value throws when it is read.
 */
public class TaskParams {
	private HashMap<String, Object> mParams = new HashMap<String, Object>();

	public void put(String key, Object value) {
		mParams.put(key, value);
	}

	public Object get(String key) {
		return mParams.get(key);
	}

	public String getString(String key) {
		return (String) mParams.get(key);
	}

	public int getInt(String key) {
		return (Integer) mParams.get(key);
	}

	public boolean getBoolean(String key) {
		return (Boolean) mParams.get(key);
	}
}
