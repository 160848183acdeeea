/*
 * Wraps an org.json JSONObject so callers read and write fields without handling JSONException.
 * Each typed getter returns a fallback instead of throwing (0, false, "", null or an empty
 * wrapper), so a missing key and a stored zero look the same; use contains to tell them apart.
 * Most failures are logged through RmobLogUtils, while the String put and getJsonObject print a
 * stack trace and getString drops the error silently.
 */
package com.meltavex.rmob.base.data;

import com.meltavex.rmob.base.utils.RmobLogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject {

	private JSONObject mRmobJson;

	public JsonObject() {
		mRmobJson = new JSONObject();
	}

	public JsonObject(Map<?, ?> map) {
		mRmobJson = new JSONObject(map);
	}

	public JsonObject(String json) throws JSONException {
		mRmobJson = new JSONObject(json);
	}

	/**
	 * Wraps the given instance itself, so later changes made through either this wrapper or the
	 * passed object are seen by both.
	 */
	public JsonObject(JSONObject json) {
		mRmobJson = json;
	}

	public void put(String name, Object value) {
		try {
			this.mRmobJson.put(name, value);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
	}

	public Object get(String name) {

		// Stays null when the key is absent, so a null result means the lookup failed.
		Object object = null;
		try {
			object = this.mRmobJson.get(name);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
		return object;
	}

	public void put(String name, int value) {
		try {
			this.mRmobJson.put(name, value);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
	}

	public int getInt(String name) {
		int value = 0;
		try {
			value = this.mRmobJson.getInt(name);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
		return value;
	}

	public void put(String name, long value) {
		try {
			this.mRmobJson.put(name, value);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
	}

	public long getLong(String name) {
		long value = 0;
		try {
			value = this.mRmobJson.getLong(name);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
		return value;
	}

	public void put(String name, boolean value) {
		try {
			this.mRmobJson.put(name, value);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
	}

	public boolean getBoolean(String name) {
		boolean value = false;
		try {
			value = this.mRmobJson.getBoolean(name);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
		return value;
	}

	/**
	 * JSONObject rejects a NaN or infinite double; that exception is logged and the key keeps its
	 * old value.
	 */
	public void put(String name, double value) {
		try {
			this.mRmobJson.put(name, value);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
	}

	public void put(String name, String value) {
		try {
			this.mRmobJson.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getString(String name) {
		String value = "";
		try {
			value = this.mRmobJson.getString(name);
		} catch (JSONException e) {
		}
		return value;
	}

	public JsonObject getJsonObject(String name) {
		// Fallback when the key is missing or its value is not an object, so callers get an empty
		// wrapper, never null.
		JsonObject jsonObject = new JsonObject();
		try {
			jsonObject = new JsonObject(this.mRmobJson.getJSONObject(name));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public boolean contains(String name) {
		return this.mRmobJson.has(name);
	}

	public int size() {
		return this.mRmobJson.length();
	}

	/**
	 * Returns the backing object itself, so edits to it change this wrapper too.
	 */
	public JSONObject getJsonObject() {
		return this.mRmobJson;
	}

	public String toString() {
		return this.mRmobJson.toString();
	}
}
