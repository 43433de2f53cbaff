/*
 * Lists the ad formats; each key is the string sent as ad_type and used to build ad event keys.
 */
package com.velsavex.statistics.config;

/**
 * 广告类型，key 为上报给服务器的 ad_type（即小写的枚举名）
 */
public enum AdType {
	BANNER("banner"),
	INTERSTITIAL("interstitial"),
	REWARD_VIDEO("reward_video"),
	NATIVE("native"),
	SPLASH("splash");

	public final String key;

	AdType(String key) {
		this.key = key;
	}
}
