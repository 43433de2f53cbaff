/*
 * Starts the SDK for the process. It stores the app id and channel in the shared utils and hands
 * the context and config to the event manager. It then fills the static parameter map from
 * YwStatisticsParams, sends a login event on the thread pool, and starts the ad and custom batch
 * timers.
 */
package com.velsavex.statistics;

import android.content.Context;
import android.os.AsyncTask;

import com.velsavex.statistics.config.SDKConfig;
import com.velsavex.statistics.params.YwStatisticsParams;
import com.velsavex.statistics.store.SharedPrefsStore;
import com.velsavex.statistics.utils.YwStatisticsUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDK 入口：初始化、登录上报，并启动定时批量上报
 */
public class YwAnalyticsManager {
	//登录上报成功后才开始批量上报
	public static AtomicBoolean connectSent = new AtomicBoolean(false);

	/**
	 * Filled once by init; callers only ever get a copy from getStaticParams, so this map cannot
	 * be changed from outside.
	 */
	private static Map<String, Object> staticParams = new HashMap<>();

	public static void init(Context context, String appId, String channel, SDKConfig sdkConfig)
	{
		YwStatisticsUtils.appId = appId;
		YwStatisticsUtils.channel = channel;
		YwStatisticsEventManager.init(context);
		YwStatisticsEventManager.setSdkConfig(sdkConfig);
		new YwStatisticsParams(new SharedPrefsStore(context), context).apply(staticParams);

		new YwStatisticsEventManager.EventReportTask("yw_game_login")
		{
			public void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				// connectSent stays false when the login report fails, and nothing here retries
				// it.
				if (result)
				{
					connectSent.set(true);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		YwStatisticsEventManager.initEventAdTimeTask();
		YwStatisticsEventManager.initCustomEventTimeTask();
	}

	public static Map<String, Object> getStaticParams()
	{
		return new HashMap<>(staticParams);
	}
}
