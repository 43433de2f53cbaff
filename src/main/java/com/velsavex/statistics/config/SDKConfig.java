/*
 * Holds the switches the event manager reads to decide which kinds of event it records. Fields are
 * set only in the constructor, so changing a switch means passing a whole new config.
 */
package com.velsavex.statistics.config;

/**
 * SDK 开关：各类事件是否上报，以及批量上报的间隔（毫秒）
 */
public class SDKConfig {
	private boolean eventAd;
	private boolean eventCustom;
	private boolean eventHeartBeat;
	private boolean eventLevel;
	/**
	 * One period drives both batch timers: the tests pass 1000 for a tick per second, or one hour
	 * to keep ticks out of a test.
	 */
	private long eventAdTime;

	public SDKConfig(boolean eventAd, boolean eventCustom, boolean eventHeartBeat, boolean eventLevel, long eventAdTime) {
		this.eventAd = eventAd;
		this.eventCustom = eventCustom;
		this.eventHeartBeat = eventHeartBeat;
		this.eventLevel = eventLevel;
		this.eventAdTime = eventAdTime;
	}

	public boolean IsEventAd() {
		return eventAd;
	}

	public boolean IsEventCustom() {
		return eventCustom;
	}

	public boolean IsEventHeartBeat() {
		return eventHeartBeat;
	}

	public boolean IsEventLevel() {
		return eventLevel;
	}

	public long EventAdTime() {
		return eventAdTime;
	}
}
