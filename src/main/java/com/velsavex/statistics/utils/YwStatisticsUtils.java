/*
 * Holds process-wide SDK state and small helpers shared across the SDK.
 */
package com.velsavex.statistics.utils;

import java.util.UUID;

/**
 * SDK 的全局信息与工具方法
 */
public class YwStatisticsUtils {
	public static String appId = "";
	public static String channel = "";
	public static boolean isYang = false;
	/**
	 * Set once when the class loads, so every report in a process shares one session id and a new
	 * process gets a new one.
	 */
	public static String sessionId = UUID.randomUUID().toString();

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * event_value_type：0 无值，1 int，2 string，3 json
	 */
	public static int getCodeByValueType(String valueType) {
		if ("int".equals(valueType)) {
			return 1;
		} else if ("string".equals(valueType)) {
			return 2;
		} else if ("json".equals(valueType)) {
			return 3;
		}
		// Any other string, including "0", "eventLevel" and null, gives 0.
		return 0;
	}
}
