/*
 * Wraps the private "userdata" SharedPreferences file with typed setters that commit after every
 * write and getters that fall back to defaults, with JSON arrays and objects kept in string form.
 * Each constructor opens the same file and keeps one editor for all later writes.
 */
package cn.taldabex.library;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataStore {
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	private Activity activity;
	private Service service;
	private Context context;

	public UserDataStore(Activity activity) {
		// Mode 0 is MODE_PRIVATE.
		editor = activity.getSharedPreferences("userdata", 0).edit();
		prefs = activity.getSharedPreferences("userdata", 0);
		this.activity = activity;
	}

	public UserDataStore(Service service) {
		editor = service.getSharedPreferences("userdata", 0).edit();
		prefs = service.getSharedPreferences("userdata", 0);
		this.service = service;
	}

	public UserDataStore(Context context) {
		editor = context.getSharedPreferences("userdata", 0).edit();
		prefs = context.getSharedPreferences("userdata", 0);
		this.context = context;
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		// commit blocks the calling thread until the change is written.
		editor.commit();
	}

	public void clearString(String key) {
		// Putting a null string for a key has the same effect as removing that key.
		editor.putString(key, null);
		editor.commit();
	}

	public void remove(String key) {
		editor.remove(key);
		editor.commit();
	}

	public void putJsonArray(JSONArray json, String key) {
		String jsonstr = json != null ? json.toString() : null;
		editor.putString(key, jsonstr);
		editor.commit();
	}

	public JSONArray getJsonArray(String key) {
		// A missing key yields "none", which fails to parse, so absent or malformed data returns
		// null.
		String jsonstr =  prefs.getString(key, "none");
		JSONArray json = null;
		try {
			json = new JSONArray(jsonstr);
		} catch (JSONException e) {
		}
		return json;
	}

	public void putJsonObject(JSONObject json, String key) {
		String jsonstr = json != null ? json.toString() : null;
		editor.putString(key, jsonstr);
		editor.commit();
	}

	public JSONObject getJsonObject(String key) {
		// The empty default also fails to parse, so a missing key returns null here too.
		String jsonstr = prefs.getString(key, "");
		JSONObject json = null;
		try {
			json = new JSONObject(jsonstr);
		} catch (JSONException e) {
		}
		return json;
	}

	/**
	 * Value comes before key here, the reverse of putBoolean.
	 */
	public void putString(String value, String key) {
		editor.putString(key, value);
		editor.commit();
	}

	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public void putInt(int value, String key) {
		editor.putInt(key, value);
		editor.commit();
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

}
