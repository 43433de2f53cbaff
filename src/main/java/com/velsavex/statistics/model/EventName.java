/*
 * Describes a queued request with enough data to send it again. It holds a type string plus the
 * fields that type uses, and the fields it does not use stay null or zero. With no setters, each
 * instance keeps the shape its constructor gave it. The tests show a failed report queued this way
 * and later batched by processQueue.
 */
package com.velsavex.statistics.model;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;

import java.util.Map;

/**
 * 请求队列中的一个事件，type 与 EventReportTask 的 valueType 相同
 */
@SuppressWarnings("rawtypes")
public class EventName {
	private String type;
	private String name;
	private String value;
	/**
	 * Meaningful only when type is "int"; otherwise it is 0. Read getType before choosing which
	 * getters to trust.
	 */
	private int intValue;
	private Map objValue;
	private AdType adType;
	private AdStatus adStatus;
	private AdEventParameter adEventParameter;
	private int levelNum;
	private LevelStatus levelStatus;

	public EventName(String name) {
		// "0" marks an event with no value, the same marker CustomEventInfo uses.
		this.type = "0";
		this.name = name;
	}

	public EventName(String name, String value) {
		this.type = "string";
		this.name = name;
		this.value = value;
	}

	public EventName(String name, int intValue) {
		this.type = "int";
		this.name = name;
		this.intValue = intValue;
	}

	public EventName(String name, Map objValue) {
		this.type = "json";
		this.name = name;
		this.objValue = objValue;
	}

	public EventName(AdType adType, AdStatus adStatus) {
		this.type = "eventAd";
		this.adType = adType;
		this.adStatus = adStatus;
	}

	public EventName(AdType adType, AdStatus adStatus, AdEventParameter adEventParameter) {
		this(adType, adStatus);
		// This replaces the type set by the delegated constructor, so a request with a parameter
		// is told apart from a plain ad request while adType and adStatus stay set.
		this.type = "eventAdWithObjValue";
		this.adEventParameter = adEventParameter;
	}

	public EventName(int levelNum, LevelStatus levelStatus) {
		this.type = "eventLevel";
		this.levelNum = levelNum;
		this.levelStatus = levelStatus;
	}

	/**
	 * 时长在重新记录关卡时重新计算
	 */
	public EventName(int levelNum, LevelStatus levelStatus, long duration) {
		this(levelNum, levelStatus);
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public int getIntValue() {
		return intValue;
	}

	public Map getObjValue() {
		return objValue;
	}

	public AdType getAdType() {
		return adType;
	}

	public AdStatus getAdStatus() {
		return adStatus;
	}

	public AdEventParameter getAdEventParameter() {
		return adEventParameter;
	}

	public int getLevelNum() {
		return levelNum;
	}

	public LevelStatus getLevelStatus() {
		return levelStatus;
	}
}
