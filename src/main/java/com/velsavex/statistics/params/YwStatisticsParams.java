/*
 * Adds the SDK's identity fields to a parameter map. It reads a persistent device id from the
 * DataStore and creates one on first use.
 */
package com.velsavex.statistics.params;

import android.content.Context;

import com.velsavex.statistics.params.base.ParamProvider;
import com.velsavex.statistics.store.DataStore;
import com.velsavex.statistics.utils.YwStatisticsUtils;

import java.util.Map;
import java.util.UUID;

/**
 * SDK 自身的参数：应用 id、渠道、会话 id 和设备 id（只生成一次，保存在 DataStore 中）
 */
public class YwStatisticsParams implements ParamProvider {
	private DataStore dataStore;

	public YwStatisticsParams(DataStore dataStore, Context context) {
		this.dataStore = dataStore;
	}

	@Override
	public void apply(Map<String, Object> params) {
		String deviceId = dataStore.getString("yw_device_id", "");
		// If the stored id is missing or empty, a fresh random UUID is written back, so later
		// calls and later processes reuse the same id.
		if (YwStatisticsUtils.isNullOrEmpty(deviceId)) {
			deviceId = UUID.randomUUID().toString();
			dataStore.putString("yw_device_id", deviceId);
		}
		// These statics are read at call time, so appId and channel must be set before apply, as
		// YwAnalyticsManager.init does.
		params.put("app_id", YwStatisticsUtils.appId);
		params.put("channel", YwStatisticsUtils.channel);
		params.put("session_id", YwStatisticsUtils.sessionId);
		params.put("device_id", deviceId);
	}
}
