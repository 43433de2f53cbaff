/*
 * Holds one custom or level event waiting for a batch upload and renders it as one entry of the
 * datas array. The constructor used picks valueType, which toJsonData maps to event_value_type.
 * The time is taken when the object is built, not when the batch is sent.
 */
package com.velsavex.statistics.model;

import com.velsavex.statistics.config.LevelStatus;
import com.velsavex.statistics.utils.YwStatisticsUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条待批量上报的自定义事件或关卡事件
 */
@SuppressWarnings("rawtypes")
public class CustomEventInfo {
	private String valueType;
	private String eventName;
	private Object eventValue;
	private int levelNum;
	private LevelStatus levelStatus;
	private long duration;
	private long time = System.currentTimeMillis();

	public CustomEventInfo(String eventName) {
		// "0" matches none of the names in getCodeByValueType, so such an entry is sent with type
		// code 0 and a null value.
		this.valueType = "0";
		this.eventName = eventName;
	}

	public CustomEventInfo(String eventName, int eventValue) {
		this.valueType = "int";
		this.eventName = eventName;
		// Kept as text: an int of 5 goes out as event_value "5" with type code 1.
		this.eventValue = Integer.toString(eventValue);
	}

	public CustomEventInfo(String eventName, String eventValue) {
		this.valueType = "string";
		this.eventName = eventName;
		this.eventValue = eventValue;
	}

	public CustomEventInfo(String eventName, Map eventValue) {
		this.valueType = "json";
		this.eventName = eventName;
		// The map is wrapped here, so event_value is sent as a nested JSON object rather than as a
		// string.
		this.eventValue = new JSONObject(eventValue);
	}

	public CustomEventInfo(int levelNum, LevelStatus levelStatus, long duration) {
		this.valueType = "eventLevel";
		this.levelNum = levelNum;
		this.levelStatus = levelStatus;
		this.duration = duration;
	}

	/**
	 * datas 中的一项，字段与单条上报相同
	 */
	public JSONObject toJsonData() throws JSONException {
		JSONObject json = new JSONObject();
		// Only the level constructor sets levelStatus, so it alone tells the two shapes apart. A
		// level entry never carries event_key.
		if (levelStatus != null) {
			json.put("level_id", levelNum);
			json.put("status", levelStatus.key);
			json.put("duration", duration);
		} else {
			json.put("event_key", eventName);
			json.put("event_value", eventValue);
			json.put("event_value_type", YwStatisticsUtils.getCodeByValueType(valueType));
		}
		json.put("time", time);
		return json;
	}
}
