package com.pellevex.videocoach.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Wrapper for SharedPreferences
 *
 */
public class PreferenceStore {
	private SharedPreferences prefs;
	private Context context;

	/**
	 * Constructor
	 */
	public PreferenceStore(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}
	
	/**
	 * Get integer.
	 * @return int value from preference
	 */
	public int getIntRes(int resId, int defValue) {
		// The key is the string resource resId, so the Res and plain String methods share one
		// store.
		return prefs.getInt(context.getString(resId), defValue);
	}
	
	/**
	 * Get integer
	 * @return int value from preference
	 */
	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}
	
	/**
	 * Get string.
	 * @return string value from preference
	 */
	public String getStringRes(int resId, String defValue) {
		return prefs.getString(context.getString(resId), defValue);
	}

	/**
	 * Remove the preference
	 * @return commit status
	 */
	public boolean removeRes(int resId) {
		// commit writes synchronously and returns whether the write succeeded; calling it on the
		// main thread blocks until the disk write finishes.
		return prefs.edit().remove(context.getString(resId)).commit();
	}
	
	/**
	 * Get boolean.
	 * @return boolean value from preference
	 */
	public boolean getBooleanRes(int resId, boolean defValue) {
		return prefs.getBoolean(context.getString(resId), defValue);
	}

	/**
	 * Set int.
	 * @return commit status
	 */
	public boolean putIntRes(int resId, int value) {
		// Storing a different type under an existing key makes the matching getter throw
		// ClassCastException on the next read.
		return prefs.edit().putInt(context.getString(resId), value).commit();
	}

	/**
	 * Set string.
	 * @return commit status
	 */
	public boolean putStringRes(int resId, String value) {
		return prefs.edit().putString(context.getString(resId), value).commit();
	}
	
	/**
	 * Set boolean
	 * @return commit status
	 */
	public boolean putBooleanRes(int resId, boolean value) {
		return prefs.edit().putBoolean(context.getString(resId), value).commit();
	}

	/**
	 * Set int.
	 * @return commit status
	 */
	public boolean putInt(String key, int value) {
		return prefs.edit().putInt(key, value).commit();
	}
}
