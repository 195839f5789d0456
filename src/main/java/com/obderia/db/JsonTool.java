/*
 * Turns server JSON into plain Java collections by walking it recursively. toMap handles objects,
 * toList handles arrays, and toValue picks the branch for each value, so nesting of any depth
 * comes out as maps and lists.
 */
package com.obderia.db;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 解析服务器返回的 JSON: 对象 -> HashMap<String, Object>, 数组 -> ArrayList, 其余值 -> String
 */
public class JsonTool {

	/**
	 * Parses a JSON object. Nested objects become HashMap<String, Object>, arrays become
	 * ArrayList (of HashMap for arrays of objects), every other value its String form (null as
	 * "null"). Text that is not a JSON object throws IllegalArgumentException.
	 */
	public static HashMap<String, Object> parseJson(String json) {
		try {
			return toMap(new JSONObject(json));
		} catch (JSONException e) {
			// Wrapping keeps callers free of the checked JSONException; an empty string also ends
			// up here.
			throw new IllegalArgumentException(e);
		}
	}

	private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.get(key)));
		}
		return map;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static ArrayList toList(JSONArray array) throws JSONException {
		ArrayList list = new ArrayList();
		for (int i = 0; i < array.length(); i++) {
			list.add(toValue(array.get(i)));
		}
		return list;
	}

	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		}
		// Leaves become strings: 1 becomes "1", true becomes "true" and JSON null becomes "null".
		// This is why a status is compared with "1" as text.
		return String.valueOf(value);
	}
}
