/*
 * Builds the strings that name an event, with one overload per event shape, so that equal events
 * map to equal strings. Each key starts with a prefix for its kind (event_, ad_ or level_). For
 * valued events, the key names the value type before the value.
 */
package com.velsavex.statistics.model;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;

import java.util.Map;

import org.json.JSONObject;

/**
 * 事件的唯一标识：同一个事件总是得到同一个 key
 */
@SuppressWarnings("rawtypes")
public class EventKey {

	public static String getEventKey(String eventName) {
		return "event_" + eventName;
	}

	public static String getEventKey(String eventName, String eventValue) {
		// For example, ("mode", "hard") gives event_mode_string_hard, while the int 5 under the
		// same name gives event_mode_int_5, so the two never collide.
		return getEventKey(eventName) + "_string_" + eventValue;
	}

	public static String getEventKey(String eventName, int eventValue) {
		return getEventKey(eventName) + "_int_" + eventValue;
	}

	public static String getEventKey(String eventName, Map eventValue) {
		return getEventKey(eventName) + "_json_" + new JSONObject(eventValue);
	}

	public static String getEventKey(AdType adType, AdStatus adStatus) {
		return "ad_" + adType.key + "_" + adStatus.key;
	}

	public static String getEventKey(AdType adType, AdStatus adStatus, AdEventParameter adEventParameter) {
		// Uses AdEventParameter.toString, so id, code, msg and tag all take part in the key.
		return getEventKey(adType, adStatus) + "_" + adEventParameter;
	}

	public static String getEventKey(int levelNum, LevelStatus levelStatus) {
		return "level_" + levelNum + "_" + levelStatus.key;
	}

	/**
	 * 时长不属于事件的标识：与上报任务的 key 相同
	 */
	public static String getEventKey(int levelNum, LevelStatus levelStatus, long duration) {
		return getEventKey(levelNum, levelStatus);
	}
}
