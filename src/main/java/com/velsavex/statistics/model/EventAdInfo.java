/*
 * Holds one ad event waiting for a batch upload. toJsonData gives its ad_data entry, stamped with
 * the time the event was built.
 */
package com.velsavex.statistics.model;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条待批量上报的广告事件
 */
public class EventAdInfo {
	private AdType adType;
	private AdStatus adStatus;
	private AdEventParameter adEventParameter;
	private long time;

	public EventAdInfo(AdType adType, AdStatus adStatus) {
		this(adType, adStatus, null);
	}

	public EventAdInfo(AdType adType, AdStatus adStatus, AdEventParameter adEventParameter) {
		this.adType = adType;
		this.adStatus = adStatus;
		this.adEventParameter = adEventParameter;
		this.time = System.currentTimeMillis();
	}

	/**
	 * ad_data 中的一项，也是本地缓存中广告事件的格式
	 */
	public JSONObject toJsonData() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ad_type", adType.key);
		json.put("ad_status", adStatus.key);
		// Written first, so an event without parameters still carries ad_id as an empty string.
		json.put("ad_id", "");
		if (adEventParameter != null) {
			JSONObject adInfo = new JSONObject(adEventParameter.toMap());
			// This moves ad_id out of the parameter map to the top level, so ad_info keeps only
			// code and whichever of msg and tag were set. For example, slot-7 with code 3 and msg
			// "no fill" becomes ad_id slot-7 and ad_info {code:3, msg:"no fill"}.
			json.put("ad_id", adInfo.remove("ad_id"));
			json.put("ad_info", adInfo);
		}
		json.put("time", time);
		return json;
	}
}
