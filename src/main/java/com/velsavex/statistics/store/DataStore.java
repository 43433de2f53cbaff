/*
 * A minimal string store, so YwStatisticsParams can keep its device id without holding Android
 * storage directly.
 */
package com.velsavex.statistics.store;

/**
 * 键值存储
 */
public interface DataStore {
	String getString(String key, String defaultValue);

	void putString(String key, String value);
}
