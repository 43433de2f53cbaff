/*
 * Carries the optional details of one ad event and turns them into the map sent with it.
 */
package com.velsavex.statistics.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告事件的附加参数：广告位 id、错误码、信息和标签
 */
public class AdEventParameter {
	private String adId;
	/**
	 * Code is always put in the map, so 0 goes out whenever setCode is never called.
	 */
	private int code = 0;
	private String msg;
	private String tag;

	public AdEventParameter(String adId) {
		this.adId = adId;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * 上报用的 ad_data，没有设置的 msg、tag 不放入
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>();
		// A null id goes out as an empty string, so ad_id is always present.
		map.put("ad_id", adId == null ? "" : adId);
		map.put("code", code);
		if (msg != null) {
			map.put("msg", msg);
		}
		if (tag != null) {
			map.put("tag", tag);
		}
		return map;
	}

	@Override
	public String toString() {
		// EventKey appends this text to ad keys, so two parameters with equal fields give equal
		// keys.
		return "AdEventParameter{adId=" + adId + ", code=" + code + ", msg=" + msg + ", tag=" + tag + "}";
	}
}
