/*
 * Checks that unsent events survive into a new process. It uses failed single reports, an ad event
 * saved with saveEventDataCache and a queued level request. After the next init all of them are
 * recorded again and go out in the exit batches.
 */
package com.velsavex.statistics;

import static org.junit.Assert.assertEquals;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;
import com.velsavex.statistics.model.AdEventParameter;
import com.velsavex.statistics.model.EventName;
import com.velsavex.statistics.store.SharedPrefsStore;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventCacheTest extends StatisticsTestBase {

	@Test
	public void cachedEventsAreRecordedAgainAtTheNextStart() throws Exception {
		start("official");
		// With the server down, each of the three single reports below fails and is kept for
		// later.
		serverUp(false);
		send(new YwStatisticsEventManager.EventReportTask("note", "saved"));
		send(new YwStatisticsEventManager.EventReportTask("gold", 9));
		send(new YwStatisticsEventManager.EventReportTask("bag", Collections.singletonMap("slot", "2")));
		AdEventParameter parameter = new AdEventParameter("slot-9");
		parameter.setCode(4);
		parameter.setMsg("timeout");
		parameter.setTag("shop");
		YwStatisticsEventManager.eventAdWithObj(AdType.INTERSTITIAL, AdStatus.LOAD_FAIL, parameter);
		// The ad event lives only in memory until this call, and newProcess clears that list.
		YwStatisticsEventManager.saveEventDataCache();
		YwStatisticsEventManager.addEventNameDataCache(new EventName(8, LevelStatus.START));

		// Resets the SDK's statics but keeps SharedPreferences, as a restart would.
		newProcess();
		serverUp(true);
		start("official");
		YwStatisticsEventManager.appExit();
		idle();

		JSONArray datas = last("/ae/v2/event").getJSONArray("datas");
		// Three failed reports plus the queued level start, in the order they were stored.
		assertEquals(4, datas.length());
		assertEquals("saved", datas.getJSONObject(0).getString("event_value"));
		assertEquals("9", datas.getJSONObject(1).getString("event_value"));
		assertEquals("2", datas.getJSONObject(2).getJSONObject("event_value").getString("slot"));
		assertEquals(8, datas.getJSONObject(3).getInt("level_id"));
		assertEquals(LevelStatus.START.key, datas.getJSONObject(3).getString("status"));
		JSONObject ad = last("/ae/ad").getJSONArray("ad_data").getJSONObject(0);
		assertEquals(AdType.INTERSTITIAL.key, ad.getString("ad_type"));
		assertEquals(AdStatus.LOAD_FAIL.key, ad.getString("ad_status"));
		assertEquals("slot-9", ad.getString("ad_id"));
		assertEquals(4, ad.getJSONObject("ad_info").getInt("code"));
		assertEquals("timeout", ad.getJSONObject("ad_info").getString("msg"));
		assertEquals("shop", ad.getJSONObject("ad_info").getString("tag"));
		// Once re-recorded, the stored queue is left as an empty JSON array.
		assertEquals("[]", new SharedPrefsStore(context).getString("yzReporAppSessionIdKey", null));
	}
}
