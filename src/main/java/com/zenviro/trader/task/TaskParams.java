package com.zenviro.trader.task;

import java.util.HashMap;

/**
 * Named arguments handed to a GenericTask.
 */
public class TaskParams {

	private HashMap<String, Object> params = new HashMap<String, Object>();

	public TaskParams() {
	}

	public TaskParams(String key, Object value) {
		put(key, value);
	}

	public void put(String key, Object value) {
		params.put(key, value);
	}

	/**
	 * null when key was never put.
	 */
	public Object get(String key) {
		return params.get(key);
	}

	public String getString(String key) {
		Object value = params.get(key);
		return value != null ? value.toString() : null;
	}
}
