/*
 * Wraps org.json lookups so callers can chain them without null checks. Each getter accepts a null
 * container and falls back to a default, and the setter prints and swallows JSONException.
 */
package com.syrorex.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe JSON helpers of the plug-ins: a missing or unparsable value gives null (objects),
 * "" (strings), 0 or false, and no JSONException is thrown.
 */
public class JSONUtility {

	public static JSONObject getJSONObject(String text) {
		try {
			return text == null ? null : new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * An out-of-range index or an element that is not an object gives null through optJSONObject.
	 */
	public static JSONObject getJSONObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	public static JSONObject getJSONObject(JSONObject object, String key) {
		return object == null ? null : object.optJSONObject(key);
	}

	public static JSONArray getJSONArrayFromJSONObject(JSONObject object, String key) {
		return object == null ? null : object.optJSONArray(key);
	}

	public static int getIntFromJSONObject(JSONObject object, String key) {
		return object == null ? 0 : object.optInt(key);
	}

	public static String getStringFromJSONObject(JSONObject object, String key) {
		// A missing key gives an empty string through optString.
		return object == null ? "" : object.optString(key);
	}

	public static boolean getBooleanFromJSONObject(JSONObject object, String key) {
		return object != null && object.optBoolean(key);
	}

	public static void putObjectToJSONObject(JSONObject object, String key, Object value) {
		try {
			if (object != null) {
				// put throws for a null key or a non-finite number. Here that case is only
				// printed.
				object.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
