package com.Dallavan.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Request parameters as an ordered list of name/value pairs, e.g. parsed from "a=1&b=2".
 */
public class ScheMapListParams {
	private List<String> keys = new ArrayList<String>();
	private List<String> values = new ArrayList<String>();

	public void addParameter(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	/**
	 * @return the first value of that name, or null
	 */
	public String getValue(String key) {
		int i = keys.indexOf(key);
		return i < 0 ? null : values.get(i);
	}

	public int size() {
		return keys.size();
	}

	public String getKey(int index) {
		return keys.get(index);
	}

	public String getValue(int index) {
		return values.get(index);
	}
}
