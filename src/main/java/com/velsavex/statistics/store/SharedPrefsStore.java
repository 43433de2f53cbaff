/*
 * Keeps strings in a private SharedPreferences file named yw_statistics. The cache test reads this
 * file back to check what remains stored.
 */
package com.velsavex.statistics.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 基于应用 SharedPreferences 的 DataStore
 */
public class SharedPrefsStore implements DataStore {
	private SharedPreferences preferences;

	public SharedPrefsStore(Context context) {
		this.preferences = context.getSharedPreferences("yw_statistics", Context.MODE_PRIVATE);
	}

	@Override
	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	@Override
	public void putString(String key, String value) {
		// apply() writes to disk in the background, but getString sees the new value at once.
		preferences.edit().putString(key, value).apply();
	}
}
