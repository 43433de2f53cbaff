/*
 * Lists the stages of an ad's life; each key is the exact string sent as ad_status and placed
 * inside ad event keys.
 */
package com.velsavex.statistics.config;

/**
 * 广告状态，key 为上报给服务器的 ad_status（即小写的枚举名）
 */
public enum AdStatus {
	REQUEST("request"),
	LOAD_SUCCESS("load_success"),
	LOAD_FAIL("load_fail"),
	SHOW("show"),
	CLICK("click"),
	CLOSE("close"),
	REWARD("reward");

	public final String key;

	AdStatus(String key) {
		this.key = key;
	}
}
