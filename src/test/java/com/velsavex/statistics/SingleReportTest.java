/*
 * Checks the single reports that EventReportTask sends at once. It covers the path each kind of
 * event goes to, the fields each body carries, and that every report has the login's authorization
 * and a fresh time. It also covers a failed report being queued and batched, the per-key throttle,
 * and how SDKConfig's switches decide what is recorded.
 */
package com.velsavex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;
import com.velsavex.statistics.config.SDKConfig;
import com.velsavex.statistics.model.AdEventParameter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class SingleReportTest extends StatisticsTestBase {
	@Test
	public void singleReportsPostToTheirEndpoints() throws Exception {
		start("official");
		long before = System.currentTimeMillis();
		Map<String, Object> crash = new HashMap<>();
		crash.put("error", "NullPointerException");
		crash.put("error_stack", "at Game.run");
		AdEventParameter parameter = new AdEventParameter("slot-1");
		parameter.setCode(2);

		// The name sys_event_duration is expected on /ae/duration, with the int sent as duration.
		send(new YwStatisticsEventManager.EventReportTask("sys_event_duration", 90));
		// sys_event_crash is expected on /ae/elog, with the map's entries at the top level of the
		// body.
		send(new YwStatisticsEventManager.EventReportTask("sys_event_crash", crash));
		// A level report goes to /ae/glevel with the given duration of 12.
		send(new YwStatisticsEventManager.EventReportTask(5, LevelStatus.FAIL, 12));
		send(new YwStatisticsEventManager.EventReportTask(AdType.NATIVE, AdStatus.REQUEST));
		send(new YwStatisticsEventManager.EventReportTask(AdType.NATIVE, AdStatus.SHOW, parameter));
		send(new YwStatisticsEventManager.EventReportTask("buy", "gem"));
		send(new YwStatisticsEventManager.EventReportTask("score", 300));

		JSONObject duration = last("/ae/duration");
		assertEquals(90, duration.getInt("duration"));
		assertTrue(duration.has("session_id"));
		assertEquals("at Game.run", last("/ae/elog").getString("error_stack"));
		JSONObject level = last("/ae/glevel");
		assertEquals(5, level.getInt("level_id"));
		assertEquals(LevelStatus.FAIL.key, level.getString("status"));
		assertEquals(12, level.getLong("duration"));
		// The first /ae/ad report is the one without a parameter, so it has no ad_data.
		JSONObject adWithout = bodies("/ae/ad").get(0);
		assertEquals(AdStatus.REQUEST.key, adWithout.getString("ad_status"));
		assertFalse(adWithout.has("ad_data"));
		// In a single report ad_data is one object, not the array a batch sends.
		assertEquals("slot-1", last("/ae/ad").getJSONObject("ad_data").getString("ad_id"));
		// Index 0 on /ae/v2/event is the login, so index 1 is the buy report.
		JSONObject custom = bodies("/ae/v2/event").get(1);
		assertEquals("buy", custom.getString("event_key"));
		assertEquals("gem", custom.getString("event_value"));
		assertEquals(2, custom.getInt("event_value_type"));
		// A custom event sent singly is expected to carry event_type 2 besides its value type 2
		// for a string.
		assertEquals(2, custom.getInt("event_type"));
		assertEquals("300", last("/ae/v2/event").getString("event_value"));
		for (StatsServer.Report report : server.reports.subList(1, server.reports.size())) {
			// Each time is taken as the report is built, so none can be earlier than before.
			assertTrue(new JSONObject(report.body).getLong("time") >= before);
			assertEquals(server.reports.get(0).authorization, report.authorization);
		}
	}

	@Test
	public void failedReportIsQueuedOnceAndBatchedByProcessQueue() throws Exception {
		start("official");
		serverUp(false);
		send(new YwStatisticsEventManager.EventReportTask("retry", "me"));
		// The same failed event is sent twice but is expected in the queue once, hence a batch of
		// one below.
		send(new YwStatisticsEventManager.EventReportTask("retry", "me"));
		serverUp(true);

		// processQueue is expected to move the queued request into the pending list that appExit
		// uploads.
		YwStatisticsEventManager.processQueue();
		YwStatisticsEventManager.appExit();
		idle();
		JSONArray datas = last("/ae/v2/event").getJSONArray("datas");
		assertEquals(1, datas.length());
		assertEquals("retry", datas.getJSONObject(0).getString("event_key"));
		assertEquals("me", datas.getJSONObject(0).getString("event_value"));
	}

	@Test
	public void throttleHoldsAKeyForItsThreshold() throws Exception {
		// The first call for a key marks it and returns false; a repeat within its threshold
		// returns true.
		assertFalse(YwStatisticsEventManager.requestIsProcessing("tap"));
		assertTrue(YwStatisticsEventManager.requestIsProcessing("tap"));
		assertFalse(YwStatisticsEventManager.requestIsProcessing("connect"));
		// After 1.1 s "tap" has expired but "connect" still holds, so connect's threshold is
		// longer than tap's.
		Thread.sleep(1100);
		assertFalse(YwStatisticsEventManager.requestIsProcessing("tap"));
		assertTrue(YwStatisticsEventManager.requestIsProcessing("connect"));
		// Removing the key ends the hold at once and returns true because the key was present.
		assertTrue(YwStatisticsEventManager.removeProcessingRequest("connect"));
		assertFalse(YwStatisticsEventManager.requestIsProcessing("connect"));
	}

	static void recordAdAndLevelThenExit() {
		YwStatisticsEventManager.eventAd(AdType.BANNER, AdStatus.CLOSE);
		YwStatisticsEventManager.eventLevel(1, LevelStatus.START);
		YwStatisticsEventManager.appExit();
		idle();
	}

	@Test
	public void switchesDecideWhatIsRecorded() throws Exception {
		start("official");
		// A null config is expected to let every kind through.
		YwStatisticsEventManager.setSdkConfig(null);
		assertTrue(YwStatisticsEventManager.checkEventCustom("anything"));
		recordAdAndLevelThenExit();
		// Three reports: the login, the ad batch and the level batch.
		assertEquals(3, server.reports.size());

		YwStatisticsEventManager.setSdkConfig(new SDKConfig(false, false, true, false, HOUR));
		// With custom events off, only the heartbeat key still passes.
		assertTrue(YwStatisticsEventManager.checkEventCustom("sysytemKey_heartbeat"));
		assertFalse(YwStatisticsEventManager.checkEventCustom("anything"));
		recordAdAndLevelThenExit();
		// Ad and level are off, so nothing new is sent.
		assertEquals(3, server.reports.size());
	}
}
