/*
 * Checks what init and the batch uploads send to a local server reached through the HTTP proxy. It
 * covers the login report and its fields, and one batch of custom and level events on
 * /ae/v2/event. It also covers one batch of ad events on /ae/ad, the timer's upload and retry
 * behaviour, and the host chosen by channel and isYang. Each test drives the main looper by hand,
 * so timer ticks happen only when a test idles it.
 */
package com.velsavex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;
import com.velsavex.statistics.model.AdEventParameter;
import com.velsavex.statistics.utils.YwStatisticsUtils;

import java.time.Duration;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class BatchUploadTest extends StatisticsTestBase {
	@Test
	public void startSendsLoginReport() throws Exception {
		// A one-hour period keeps both timers from ticking, so only the login report is sent.
		YwAnalyticsManager.init(context, APP_ID, "official", config(true, true, HOUR));
		// Runs the login task's onPostExecute on the main looper; before this, connectSent is
		// still false.
		idle();

		assertTrue(YwAnalyticsManager.connectSent.get());
		assertEquals(1, server.reports.size());
		StatsServer.Report login = server.reports.get(0);
		assertEquals("report.stats-host.example", login.host);
		assertEquals("/ae/v2/event", login.path);
		// The header is Basic followed by the URL-safe Base64 of the app id, and the same header
		// is expected on every later report.
		assertEquals("Basic " + Base64.getUrlEncoder().encodeToString(APP_ID.getBytes()), login.authorization);
		JSONObject body = new JSONObject(login.body);
		assertEquals("yw_game_login", body.getString("event_key"));
		assertEquals(APP_ID, body.getString("app_id"));
		assertEquals("official", body.getString("channel"));
		// The device id is generated during init when none is stored, so it is never empty here.
		assertFalse(body.getString("device_id").isEmpty());
		assertEquals(context.getPackageName(), body.getString("package_name"));
		assertTrue(body.has("os_version") && body.has("device_model") && body.has("language"));

		// an empty cache recorded nothing
		YwStatisticsEventManager.appExit();
		idle();
		assertEquals(1, server.reports.size());
	}

	@Test
	public void customEventsGoInOneBatch() throws Exception {
		start("official");
		YwStatisticsEventManager.eventWithName("open");
		YwStatisticsEventManager.eventWithNameAndValue("coins", 5);
		YwStatisticsEventManager.eventWithNameAndValue("mode", "hard");
		YwStatisticsEventManager.eventWithNameAndValue("shop", Collections.singletonMap("item", "sword"));
		// An empty name and an empty string value are expected to be dropped, so six calls leave
		// four entries.
		YwStatisticsEventManager.eventWithName("");
		YwStatisticsEventManager.eventWithNameAndValue("blank", "");
		YwStatisticsEventManager.appExit();
		idle();

		JSONArray datas = last("/ae/v2/event").getJSONArray("datas");
		assertEquals(4, datas.length());
		assertEquals("open", datas.getJSONObject(0).getString("event_key"));
		// The int 5 travels as the string "5" with type code 1, as CustomEventInfo stores it.
		assertEquals("5", datas.getJSONObject(1).getString("event_value"));
		assertEquals(1, datas.getJSONObject(1).getInt("event_value_type"));
		assertEquals("hard", datas.getJSONObject(2).getString("event_value"));
		// A map value arrives as a nested object, and each entry keeps its own time.
		assertEquals("sword", datas.getJSONObject(3).getJSONObject("event_value").getString("item"));
		assertTrue(datas.getJSONObject(3).has("time"));
	}

	@Test
	public void levelStartAndSuccessCarryDuration() throws Exception {
		start("official");
		YwStatisticsEventManager.eventLevel(3, LevelStatus.START);
		// Sleeping just over a second should yield a duration of 1, as asserted below, so the SDK
		// counts whole seconds.
		Thread.sleep(1100);
		YwStatisticsEventManager.eventLevel(3, LevelStatus.SUCCESS);
		YwStatisticsEventManager.appExit();
		idle();

		JSONArray datas = last("/ae/v2/event").getJSONArray("datas");
		assertEquals(2, datas.length());
		// Entries keep the order in which they were recorded: START first, then SUCCESS with the
		// time between them.
		assertEquals(3, datas.getJSONObject(1).getInt("level_id"));
		assertEquals(LevelStatus.START.key, datas.getJSONObject(0).getString("status"));
		assertEquals(LevelStatus.SUCCESS.key, datas.getJSONObject(1).getString("status"));
		assertEquals(1, datas.getJSONObject(1).getLong("duration"));
	}

	@Test
	public void adEventsGoInOneBatch() throws Exception {
		start("official");
		AdEventParameter parameter = new AdEventParameter("slot-7");
		parameter.setCode(3);
		parameter.setMsg("no fill");
		parameter.setTag("menu");
		// One ad event without parameters and one with every field set, to check both shapes of an
		// ad_data entry.
		YwStatisticsEventManager.eventAd(AdType.BANNER, AdStatus.SHOW);
		YwStatisticsEventManager.eventAdWithObj(AdType.REWARD_VIDEO, AdStatus.LOAD_FAIL, parameter);
		YwStatisticsEventManager.appExit();
		idle();

		JSONArray adData = last("/ae/ad").getJSONArray("ad_data");
		assertEquals(2, adData.length());
		assertEquals(AdType.BANNER.key, adData.getJSONObject(0).getString("ad_type"));
		// An ad event without parameters still sends ad_id, as an empty string.
		assertEquals("", adData.getJSONObject(0).getString("ad_id"));
		JSONObject withParameter = adData.getJSONObject(1);
		assertEquals(AdStatus.LOAD_FAIL.key, withParameter.getString("ad_status"));
		assertEquals("slot-7", withParameter.getString("ad_id"));
		assertEquals(3, withParameter.getJSONObject("ad_info").getInt("code"));
		assertEquals("no fill", withParameter.getJSONObject("ad_info").getString("msg"));
		assertEquals("menu", withParameter.getJSONObject("ad_info").getString("tag"));
	}

	@Test
	public void timerUploadsPendingEventsAndRetriesAfterFailure() throws Exception {
		// A 1000 ms period makes each idleFor of 1000 ms exactly one tick of both timers.
		start("official", config(true, true, 1000));
		YwStatisticsEventManager.eventWithName("first");
		YwStatisticsEventManager.eventAd(AdType.SPLASH, AdStatus.CLICK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The login report also went to /ae/v2/event, hence the minus one.
		assertEquals(1, bodies("/ae/v2/event").size() - 1);
		assertEquals(1, bodies("/ae/ad").size());

		// sent events leave their list: the next tick has nothing to send
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Still three: the login plus the first tick's two batches.
		assertEquals(3, server.reports.size());

		// an event recorded while an upload runs stays for the next one
		YwStatisticsEventManager.eventWithName("second");
		YwStatisticsEventManager.appExit();
		YwStatisticsEventManager.eventWithName("meanwhile");
		idle();
		// The batch opens with "second", while "meanwhile" is still waiting and is checked later.
		assertEquals("second", last("/ae/v2/event").getJSONArray("datas").getJSONObject(0).getString("event_key"));

		YwStatisticsEventManager.eventAd(AdType.SPLASH, AdStatus.CLOSE);
		// Nothing listens on the proxy port now, so this tick's uploads fail and the events stay
		// pending.
		serverUp(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		serverUp(true);
		// With the server back, the next tick sends the waiting custom event and the CLOSE ad
		// event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		JSONArray datas = last("/ae/v2/event").getJSONArray("datas");
		assertEquals(1, datas.length());
		assertEquals("meanwhile", datas.getJSONObject(0).getString("event_key"));
		assertEquals(AdStatus.CLOSE.key, last("/ae/ad").getJSONArray("ad_data").getJSONObject(0).getString("ad_status"));
	}

	@Test
	public void channelAndPartnerChooseTheHost() throws Exception {
		// The googleplay channel sends the login to a different host than the official channel.
		start("googleplay");
		assertEquals("hyr.stats-host.example", server.reports.get(0).host);

		// Setting isYang after init still moves the later batches, on both paths, to another host.
		YwStatisticsUtils.isYang = true;
		YwStatisticsEventManager.eventWithName("partner");
		YwStatisticsEventManager.eventAd(AdType.BANNER, AdStatus.SHOW);
		YwStatisticsEventManager.appExit();
		idle();
		assertEquals("a.partner-host.example", server.reports.get(1).host);
		assertEquals("/ae/v2/event", server.reports.get(1).path);
		assertEquals("a.partner-host.example", server.reports.get(2).host);
		assertEquals("/ae/ad", server.reports.get(2).path);
	}
}
