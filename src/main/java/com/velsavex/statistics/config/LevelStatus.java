/*
 * Lists the level outcomes whose keys are sent as a level report's status.
 */
package com.velsavex.statistics.config;

/**
 * 关卡状态，key 为上报给服务器的 status
 */
public enum LevelStatus {
	START("start"),
	FAIL("fail"),
	SUCCESS("success");

	public final String key;

	LevelStatus(String key) {
		this.key = key;
	}
}
