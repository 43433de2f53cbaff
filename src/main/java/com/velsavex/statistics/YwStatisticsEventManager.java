/*
 * Collects analytics events (custom named events, level progress and ad events) in memory, uploads
 * them in batches over HTTP, and keeps failed or unsent events so they can be replayed later. Call
 * init first. It loads the key-value store and replays any cached events into the in-memory lists.
 * The timer tasks periodically start one AsyncTask per list. On success that task trims exactly
 * the entries it sent. Single-event EventReportTask uploads that fail are kept, deduplicated by
 * event key, in requestQueue. From there, processQueue feeds them back into the batch lists and
 * saveEventDataCache persists them together with pending ad entries.
 */
package com.velsavex.statistics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.velsavex.statistics.config.AdStatus;
import com.velsavex.statistics.config.AdType;
import com.velsavex.statistics.config.LevelStatus;
import com.velsavex.statistics.config.SDKConfig;
import com.velsavex.statistics.model.AdEventParameter;
import com.velsavex.statistics.model.CustomEventInfo;
import com.velsavex.statistics.model.EventAdInfo;
import com.velsavex.statistics.model.EventKey;
import com.velsavex.statistics.model.EventName;
import com.velsavex.statistics.params.AndroidBasicParams;
import com.velsavex.statistics.params.YwStatisticsParams;
import com.velsavex.statistics.params.base.ParamProvider;
import com.velsavex.statistics.store.DataStore;
import com.velsavex.statistics.store.SharedPrefsStore;
import com.velsavex.statistics.utils.HttpConnection;
import com.velsavex.statistics.utils.LogUtils;
import com.velsavex.statistics.utils.YwStatisticsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "rawtypes"})
public class YwStatisticsEventManager {
	private static String TAG = "YzStatisticsEventManager";

	// Set before the null-context check, so only the first init call ever does any work, even if
	// that call returned early.
	private static boolean isInit = false;

	// Maps an event key to the time it was marked in flight. requestIsProcessing reads it to
	// suppress repeats of the same key within a threshold.
	private static Map<String, Long> requestProcessingQueue = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

	// Holds failed single-event uploads as EventName values, keyed and deduplicated by event key.
	// Insertion order is kept, so replay and persistence follow the order of failure.
	private static Map<String, Object> requestQueue = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

	// Records the first time each event key was seen. Every EventReportTask takes its timestamp
	// from here, so a retried event keeps its original time until a successful upload removes the
	// key.
	private static Map<String, Long> requestTimes = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

	//存放广告上报
	private static List<EventAdInfo> eventAdInfoList = Collections.synchronizedList(new ArrayList<EventAdInfo>());
	//存放自定义事件上报数据
	private static List<CustomEventInfo> customEventInfoList = Collections.synchronizedList(new ArrayList<CustomEventInfo>());
	//存放全部事件数据
	private static List<EventAdInfo> recordEventList = Collections.synchronizedList(new ArrayList<EventAdInfo>());
	//广告上传的下标。
	private static int requestAdTaskIndex = 0;
	//自定义事件上传的下标。
	private static int requestEventTaskIndex = 0;


	// The no-argument Handler binds to the looper of the thread that loads this class, so the
	// periodic runnables below run on that thread.
	private static Handler taskHandler = new Handler();

	private static boolean taskIsRunning = false;

	// While this is null, every check method treats all event kinds as enabled.
	private static SDKConfig sdkConfig = null;

	private static DataStore dataStore = null;

	// Expiry used by requestIsProcessing for the key "connect" (30 s). Every other key uses
	// requestThreshold (1 s).
	private static long connectThreshold = 30000L;

	private static long requestThreshold = 1000L;

	// 关卡开始时间
	private static long startLevelTime = 0;
	private static Context context = null;

	// True while an ad batch upload is pending, so only one AdReportTask runs at a time. It is
	// cleared when there is nothing to send, or by the task's completion path.
	private static boolean processTaskListIsConnect = false;
	// Same guard as above, for the custom-event batch and CustomEventReportTask.
	private static boolean processEventTaskListIsConnect = false;


	/**
	 * 读取本地缓存的事件数据，清空缓存后重新上报
	 */
	private static void RequestDataCache()
	{
		// The stored array is read and then replaced with an empty one before replay, so each
		// stored entry is replayed into the in-memory lists at most once.
		try
		{
			String cacheData = dataStore.getString("yzReporAppSessionIdKey", "[]");
			dataStore.putString("yzReporAppSessionIdKey", "[]");
			LogUtils.i(TAG, "RequestDataCache  eventData=" + cacheData);

			JSONArray jsonArray = new JSONArray(cacheData);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonParams = (JSONObject) jsonArray.get(i);

				// Entries with "type" come from the EventName serialization in
				// addEventNameDataCache and saveEventDataCache. Entries with "ad_type" come from
				// EventAdInfo.toJsonData in saveEventDataCache.
				if (jsonParams.has("type"))
				{
					String valueType = jsonParams.getString("type");

					if (valueType.equals("0")) {
						eventWithName(jsonParams.getString("name"));
					} else if (valueType.equals("string")) {
						eventWithNameAndValue(jsonParams.getString("name"), jsonParams.getString("strValue"));
					} else if (valueType.equals("int")) {
						eventWithNameAndValue(jsonParams.getString("name"), jsonParams.getInt("intValue"));
					} else if (valueType.equals("json")) {
						JSONObject objValue = jsonParams.getJSONObject("objValue");
						Iterator<String> keys = objValue.keys();
						Map valueMap = new HashMap<>();
						while (keys.hasNext()) {
							String key = keys.next();
							valueMap.put(key, objValue.get(key));
						}
						eventWithNameAndValue(jsonParams.getString("name"), valueMap);
					} else if (valueType.equals("eventLevel")) {
						eventLevel(jsonParams.getInt("levelNum"), LevelStatus.valueOf(jsonParams.getString("levelStatus")));
					}
				}
				else if (jsonParams.has("ad_type"))
				{
					// The stored keys are upper-cased with Locale.ROOT to match enum constant
					// names regardless of device locale.
					AdType adType = AdType.valueOf(jsonParams.getString("ad_type").toUpperCase(Locale.ROOT));
					AdStatus adStatus = AdStatus.valueOf(jsonParams.getString("ad_status").toUpperCase(Locale.ROOT));
					String adId = jsonParams.getString("ad_id");

					// The ad id is copied only when non-empty. The check below then sends entries
					// without an ad id through eventAd, and the others through eventAdWithObj with
					// any parsed code, msg and tag.
					AdEventParameter adEventParameter = new AdEventParameter("");
					if (!YwStatisticsUtils.isNullOrEmpty(adId)) {
						adEventParameter.setAdId(adId);
					}

					if (jsonParams.has("ad_info")) {
						JSONObject adInfo = jsonParams.getJSONObject("ad_info");
						if (adInfo.has("code")) {
							adEventParameter.setCode(adInfo.getInt("code"));
						}
						if (adInfo.has("msg")) {
							adEventParameter.setMsg(adInfo.getString("msg"));
						}
						if (adInfo.has("tag")) {
							adEventParameter.setTag(adInfo.getString("tag"));
						}
					}

					if (YwStatisticsUtils.isNullOrEmpty(adEventParameter.getAdId())) {
						eventAd(adType, adStatus);
					} else {
						eventAdWithObj(adType, adStatus, adEventParameter);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将事件追加到本地缓存
	 */
	public static void addEventNameDataCache(EventName eventName)
	{
		try
		{
			// Does a read-modify-write of the whole stored array, appending one entry per call.
			// The default "[]" means the first call starts from an empty array.
			String cacheData = dataStore.getString("yzReporAppSessionIdKey", "[]");
			JSONArray jsonArray = new JSONArray(cacheData);
			JSONObject jsonParams = new JSONObject();

			String valueType = eventName.getType();
			jsonParams.put("type", valueType);

			// The per-type layout mirrors what RequestDataCache reads back. Level entries store
			// levelNum and levelStatus without a name, and any other type is stored with only its
			// "type" key.
			if (valueType.equals("0")) {
				jsonParams.put("name", eventName.getName());
			} else if (valueType.equals("string")) {
				jsonParams.put("name", eventName.getName());
				jsonParams.put("strValue", eventName.getValue());
			} else if (valueType.equals("int")) {
				jsonParams.put("name", eventName.getName());
				jsonParams.put("intValue", eventName.getIntValue());
			} else if (valueType.equals("json")) {
				jsonParams.put("name", eventName.getName());
				jsonParams.put("objValue", new JSONObject(eventName.getObjValue()));
			} else if (valueType.equals("eventLevel")) {
				jsonParams.put("levelNum", eventName.getLevelNum());
				jsonParams.put("levelStatus", eventName.getLevelStatus());
			}

			jsonArray.put(jsonParams);

			LogUtils.i(TAG, "addEventDataCache  eventData=" + jsonParams.toString() + " #DataCache size=" + jsonArray.length());

			dataStore.putString("yzReporAppSessionIdKey", jsonArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传失败的任务重新放入队列（去重）
	 */
	private static boolean addRequestQueue(YwStatisticsEventManager.EventReportTask task)
	{
		// Rebuilds the task's event from its fields by dispatching on valueType to the matching
		// overload. It returns false for an unrecognised type, or when an event with the same key
		// is already queued.
		String valueType = YwStatisticsEventManager.EventReportTask.getValueType(task);

		if (valueType.equals("0"))
		{
			return addRequestQueue(YwStatisticsEventManager.EventReportTask.getEventName(task));
		}

		else if (valueType.equals("string"))
		{
			return addRequestQueue(YwStatisticsEventManager.EventReportTask.getEventName(task), YwStatisticsEventManager.EventReportTask.getStringValue(task));
		}

		else if (valueType.equals("int"))
		{
			return addRequestQueue(YwStatisticsEventManager.EventReportTask.getEventName(task), YwStatisticsEventManager.EventReportTask.getIntValue(task));
		}

		else if (valueType.equals("json"))
		{
			return addRequestQueue(YwStatisticsEventManager.EventReportTask.getEventName(task), YwStatisticsEventManager.EventReportTask.getObjValue(task));
		}

		else if (valueType.equals("eventAd"))
		{
			return addRequestQueue(YwStatisticsEventManager.EventReportTask.getAdType(task), YwStatisticsEventManager.EventReportTask.getAdStatus(task));
		}
		else if (valueType.equals("eventAdWithObjValue"))
		{
			return addRequestQueue(YwStatisticsEventManager.EventReportTask.getAdType(task), YwStatisticsEventManager.EventReportTask.getAdStatus(task),
					YwStatisticsEventManager.EventReportTask.getAdParameter(task));
		}
		else if (valueType.equals("eventLevel"))
		{
			return addRequestQueue(YwStatisticsEventManager.EventReportTask.getLevelNum(task), YwStatisticsEventManager.EventReportTask.getLevelStatus(task),
					YwStatisticsEventManager.EventReportTask.getDuration(task));
		}
		return false;
	}

	// Only the first time per key is stored, so tasks rebuilt for the same key reuse the original
	// timestamp.
	private static void addRequestTime(String eventKey)
	{
		if (!requestTimes.containsKey(eventKey))
		{
			requestTimes.put(eventKey, System.currentTimeMillis());
		}
	}

	// Starts both batch uploads at once. Each is still skipped if its upload is already pending,
	// its list is empty, or connectSent is not yet set.
	public static void appExit() {
		LogUtils.d(TAG,"AppExit ProcessAllEvent");
		processEventTaskList();
		processAdTaskList();
	}


	// Ad events are reported unless a config is set and explicitly disables them.
	private static boolean checkEventAd() {
		if (sdkConfig != null && !sdkConfig.IsEventAd()) {
			return false;
		}
		return true;
	}



	// Names containing "sysytemKey" are governed by the heartbeat switch, and all other names by
	// the custom-event switch. With no config, everything passes.
	public static boolean checkEventCustom(String eventName)
	{
		if (sdkConfig == null)
		{
			return true;
		}
		if (eventName.contains("sysytemKey"))
		{
			return sdkConfig.IsEventHeartBeat();
		}
		return sdkConfig.IsEventCustom();
	}

	private static boolean checkEventLevel() {
		if (sdkConfig != null && !sdkConfig.IsEventLevel()) {
			return false;
		}
		return true;
	}

	// When the ad switch is off, the event is dropped without being cached.
	public static void eventAd(AdType adType, AdStatus adStatus) {
		LogUtils.i(TAG,"eventAd:  #adType=" + adType.key + "  #adStatus="+adStatus.key);
		if (checkEventAd()) {

			// Size cap: once the list holds more than 150 entries, it is emptied before adding.
			// For example, at 151 entries it is cleared and the new event makes it 1, so the list
			// never exceeds 151. The upload index is reset with it because the counted entries are
			// gone.
			if (eventAdInfoList.size() > 150)
			{
				eventAdInfoList.clear();
				requestAdTaskIndex = 0;
			}

			eventAdInfoList.add(new EventAdInfo(adType,adStatus));
		}else {
			return;
		}
	}

	// Same cap and switch as eventAd. The parameter object is stored with the entry, and its
	// toString is logged.
	public static void eventAdWithObj(AdType adType, AdStatus adStatus, AdEventParameter adEventParameter) {
		LogUtils.i(TAG,"eventAdWithObj:  #adType=" + adType.key + "  #adStatus="+adStatus.key + " #adEventParameter="+ adEventParameter.toString());
		if (checkEventAd()) {

			if (eventAdInfoList.size() > 150)
			{
				eventAdInfoList.clear();
				requestAdTaskIndex = 0;
			}


			eventAdInfoList.add(new EventAdInfo(adType,adStatus,adEventParameter));
		}else {
			return;
		}
	}

	public static void eventLevel(int levelNum, LevelStatus levelStatus) {
		LogUtils.i(TAG,"eventLevel:  #levelNum=" + levelNum + "  #levelStatus="+levelStatus);
		if (!checkEventLevel())
		{
			return;
		}

		// Duration is whole seconds since the last START. For example, START at 10000 ms and
		// SUCCESS at 73500 ms give (73500 - 10000) / 1000 = 63. Only one start time is kept, so a
		// second START overwrites the first.
		long duration = 0;
		long nowTime = System.currentTimeMillis();
		if (levelStatus == LevelStatus.START) {
			startLevelTime = nowTime;
		} else {
			duration = (nowTime - startLevelTime) / 1000;
		}

		if (customEventInfoList.size() > 150)
		{
			customEventInfoList.clear();
			requestEventTaskIndex = 0;
		}

		customEventInfoList.add(new CustomEventInfo(levelNum,levelStatus,duration));
	}


	// A null or empty name is only logged. Valid names share the same 150-entry cap as all other
	// custom and level events.
	public static void eventWithName(String eventName) {
		LogUtils.i(TAG,"eventWithName: #name=" + eventName);
		if (!TextUtils.isEmpty(eventName)) {

			if (customEventInfoList.size() > 150)
			{
				customEventInfoList.clear();
				requestEventTaskIndex = 0;
			}

			customEventInfoList.add(new CustomEventInfo(eventName));

		} else {
			LogUtils.d(TAG, "YzStatistics WARNING: Your event was not sent because the eventName was not valid.");
		}
	}

	// Only the name is validated; any int value, including 0, is accepted.
	public static void eventWithNameAndValue(String eventName, int eventValue)
	{
		LogUtils.i(TAG,"eventWithNameAndIntValue: #name=" + eventName);
		if (!TextUtils.isEmpty(eventName)) {

			if (customEventInfoList.size() > 150)
			{
				customEventInfoList.clear();
				requestEventTaskIndex = 0;
			}

			customEventInfoList.add(new CustomEventInfo(eventName,eventValue));

		} else {
			LogUtils.d(TAG,"YzStatistics WARNING: Your event was not sent because the eventName or eventValue is not valid.");
		}
	}

	// Only the name is validated; the map is stored as given.
	public static void eventWithNameAndValue(String eventName, Map eventValue) {
		LogUtils.i(TAG,"eventWithNameAndObjValue #name=" + eventName);
		if (!TextUtils.isEmpty(eventName)) {

			if (customEventInfoList.size() > 150)
			{
				customEventInfoList.clear();
				requestEventTaskIndex = 0;
			}

			customEventInfoList.add(new CustomEventInfo(eventName,eventValue));

		} else {
			LogUtils.d(TAG,"YzStatistics WARNING: Your event was not sent because the eventName or eventValue is not valid.");
		}
	}

	// Unlike the other overloads, this one also rejects a null or empty value.
	public static void eventWithNameAndValue(String eventName, String eventValue) {
		LogUtils.i(TAG,"eventWithNameAndStringValue #name=" + eventName);
		if ( !TextUtils.isEmpty(eventName) &&  !TextUtils.isEmpty(eventValue))
		{

			if (customEventInfoList.size() > 150)
			{
				customEventInfoList.clear();
				requestEventTaskIndex = 0;
			}

			customEventInfoList.add(new CustomEventInfo(eventName,eventValue));

		}
		else
		{
			LogUtils.d(TAG,"YzStatistics WARNING: Your event was not sent because the eventName or eventValue was not valid.");
		}
	}


	private static boolean inRequestQueue(String eventKey)
	{
		if (requestQueue.containsKey(eventKey))
		{
			return true;
		}
		return false;
	}

	// Must run before anything that uses dataStore or context. A repeat call only logs, and a null
	// context leaves the store unset.
	public static void init(Context context)
	{
		LogUtils.d(TAG,"init !!!");
		if (isInit)
		{
			return;
		}

		isInit = true;
		if (context == null)
		{
			LogUtils.e(TAG,"Context is null !!!");
			return;
		}
		YwStatisticsEventManager.context = context;
		dataStore = new SharedPrefsStore(context);
		RequestDataCache();
	}


	// The anonymous runnable runs once immediately, then reposts itself every
	// sdkConfig.EventAdTime() ms, the same interval the ad timer uses. It needs setSdkConfig
	// first, and each call starts another independent loop.
	public static void initCustomEventTimeTask() {

		LogUtils.d(TAG, "initCustomEventTimeTask interval time=" + sdkConfig.EventAdTime());

		new Runnable() {
			public void run() {
				// Reposting comes before processing, so the next tick is queued however this one
				// ends up.
				taskHandler.postDelayed(this, sdkConfig.EventAdTime());
				synchronized (customEventInfoList) {
					processEventTaskList();
				}
			}
		}.run();

	}


	// Same self-reposting loop as initCustomEventTimeTask, driving the ad batch.
	public static void initEventAdTimeTask()
	{
		LogUtils.d(TAG, "initEventAdTimeTask interval time=" + sdkConfig.EventAdTime());

		new Runnable()
		{
			public void run()
			{
				taskHandler.postDelayed(this, sdkConfig.EventAdTime());
				synchronized (eventAdInfoList)
				{
					processAdTaskList();
				}
			}
		}.run();
	}

	// The flag is set before the checks so overlapping calls return at once. It is reset here when
	// nothing can be sent; otherwise AdReportTask resets it when it finishes.
	private static void processAdTaskList()
	{

		if (processTaskListIsConnect) {
			return;
		}
		processTaskListIsConnect = true;

		// Until the analytics manager's connectSent flag is set, ad entries stay in memory and
		// accumulate up to the cap.
		if (YwAnalyticsManager.connectSent.get() && eventAdInfoList.size() > 0)
		{
			// THREAD_POOL_EXECUTOR lets this upload run alongside other AsyncTasks instead of
			// waiting in the default serial executor.
			new AdReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else
		{
			processTaskListIsConnect = false;
		}
	}

	// Mirrors processAdTaskList for customEventInfoList, guarded by its own flag.
	private static void processEventTaskList()
	{
		if (processEventTaskListIsConnect)
		{
			return;
		}
		processEventTaskListIsConnect = true;

		if (YwAnalyticsManager.connectSent.get() && customEventInfoList.size() > 0)
		{
			LogUtils.i(TAG, "removeTaskList size=" + eventAdInfoList.size() + "time=" + System.currentTimeMillis());
			new CustomEventReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else
		{
			processEventTaskListIsConnect = false;
		}
	}


	// Moves every queued failed event back into the batch lists through the public entry points.
	// Each event's processing mark is cleared first, and the entry points apply the usual enable
	// checks and caps. The queue is cleared only after the loop, since the iterator does not
	// remove entries.
	public static void processQueue()
	{
		LogUtils.i(TAG, "processQueue");

		synchronized (requestQueue) {

			Iterator<Map.Entry<String, Object>> iterator = requestQueue.entrySet().iterator();
			while (iterator.hasNext()) {

				EventName eventName = (EventName) iterator.next().getValue();

				String valueType = eventName.getType();

				if (valueType.equals("0")) {

					removeProcessingRequest(EventKey.getEventKey(eventName.getName()));
					eventWithName(eventName.getName());

				} else if (valueType.equals("string")) {

					removeProcessingRequest(EventKey.getEventKey(eventName.getName(), eventName.getValue()));
					eventWithNameAndValue(eventName.getName(), eventName.getValue());

				} else if (valueType.equals("int")) {

					removeProcessingRequest(EventKey.getEventKey(eventName.getName(), eventName.getIntValue()));
					eventWithNameAndValue(eventName.getName(), eventName.getIntValue());

				} else if (valueType.equals("json")) {

					removeProcessingRequest(EventKey.getEventKey(eventName.getName()));
					eventWithNameAndValue(eventName.getName(), eventName.getObjValue());

				} else if (valueType.equals("eventAd")) {

					removeProcessingRequest(EventKey.getEventKey(eventName.getAdType(), eventName.getAdStatus()));
					eventAd(eventName.getAdType(), eventName.getAdStatus());

				} else if (valueType.equals("eventAdWithObjValue")) {

					removeProcessingRequest(EventKey.getEventKey(eventName.getAdType(), eventName.getAdStatus(), eventName.getAdEventParameter()));
					eventAdWithObj(eventName.getAdType(), eventName.getAdStatus(), eventName.getAdEventParameter());

				} else if (valueType.equals("eventLevel")) {

					removeProcessingRequest(EventKey.getEventKey(eventName.getLevelNum(), eventName.getLevelStatus()));
					eventLevel(eventName.getLevelNum(), eventName.getLevelStatus());

				}
			}

			requestQueue.clear();
		}

	}

	// Overwrites any earlier mark for the key with the current time, and always returns true.
	public static boolean queueProcessingEvent(String eventKey)
	{
		long now = new Date().getTime();
		requestProcessingQueue.put(eventKey, now);
		return true;
	}

	// Removes from the front as many entries as the last upload snapshot held, so entries appended
	// during the upload stay. For example, with a 5-entry snapshot and 2 added meanwhile, 7 minus
	// 5 leaves the 2 new ones. If the list runs short, for instance after a cap clear, a custom
	// event with the message text is recorded and the loop stops.
	private static void removeAdTaskList()
	{
		synchronized (eventAdInfoList)
		{
			for (int i = 0; i <requestAdTaskIndex; i++)
			{
				if (eventAdInfoList.size() > 0)
				{
					eventAdInfoList.remove(0);
				}else {
					eventWithName("移除广告上报的数据异常：数组越界！");
					break;
				}
			}
			processTaskListIsConnect = false;
		}
	}

	// Same front trimming as removeAdTaskList, using requestEventTaskIndex against
	// customEventInfoList.
	private static void removeEventTaskList()
	{
		synchronized (customEventInfoList)
		{
			LogUtils.i(TAG, "removeTaskList size=" + customEventInfoList.size());
			LogUtils.i(TAG, "requestAdTaskIndex=" + requestEventTaskIndex);

			for (int i = 0; i <requestEventTaskIndex; i++)
			{
				if (customEventInfoList.size() > 0)
				{
					customEventInfoList.remove(0);
				}else
				{
					eventWithName("移除自定义事件上报的数据异常：数组越界！");
					break;
				}
			}

			LogUtils.i(TAG, "removeTaskList finsh size=" + customEventInfoList.size());

			processEventTaskListIsConnect = false;
		}
	}


	// Returns true only when a mark for the key existed and was removed.
	public static boolean removeProcessingRequest(String eventKey)
	{
		if (requestProcessingQueue.containsKey(eventKey))
		{
			requestProcessingQueue.remove(eventKey);
			return true;
		}
		return false;
	}

	// Called after a successful single-event upload so the event is not replayed.
	private static boolean removeRequestQueue(String eventKey)
	{
		if (requestQueue.containsKey(eventKey))
		{
			requestQueue.remove(eventKey);
			return true;
		}
		return false;
	}

	private static void removeRequestTime(String eventKey)
	{
		if (requestTimes.containsKey(eventKey))
		{
			requestTimes.remove(eventKey);
		}
	}

	// Test-and-mark: a key marked at 1000 ms answers true at 1500 ms (500 < 1000), but at 2100 ms
	// the mark has expired (1100 >= 1000). The mark is then removed and false is returned without
	// re-marking, so the next call marks it afresh. The key "connect" uses 30000 ms instead.
	public static boolean requestIsProcessing(String eventKey)
	{
		if (requestProcessingQueue.containsKey(eventKey))
		{
			long now = new Date().getTime();
			long queuedTime = requestProcessingQueue.get(eventKey);
			if (now - queuedTime >= (eventKey.equals("connect") ? connectThreshold : requestThreshold))
			{
				removeProcessingRequest(eventKey);
				return false;
			}
			return true;
		}
		// An unseen key is marked now and reported as not processing, so the first caller proceeds
		// and repeats within the threshold see true.
		queueProcessingEvent(eventKey);
		return false;
	}



	// Lock order is requestQueue, then eventAdInfoList. Other code taking both locks must follow
	// the same order. The queue is cleared once serialized, but the ad list is only copied, not
	// emptied.
	public static void saveEventDataCache()
	{
		synchronized (requestQueue) {

			JSONArray jsonArray = new JSONArray();

			try
			{
				Iterator<Map.Entry<String, Object>> iterator = requestQueue.entrySet().iterator();
				while (iterator.hasNext())
				{
					JSONObject jsonParams = new JSONObject();

					EventName eventName = (EventName) iterator.next().getValue();

					String valueType = eventName.getType();

					jsonParams.put("type", valueType);

					if (valueType.equals("0"))
					{
						jsonParams.put("name", eventName.getName());
					} else if (valueType.equals("string")) {
						jsonParams.put("name", eventName.getName());
						jsonParams.put("strValue", eventName.getValue());
					} else if (valueType.equals("int")) {
						jsonParams.put("name", eventName.getName());
						jsonParams.put("intValue", eventName.getIntValue());
					} else if (valueType.equals("json")) {
						jsonParams.put("name", eventName.getName());
						jsonParams.put("objValue", new JSONObject(eventName.getObjValue()));
					} else if (valueType.equals("eventLevel")) {
						jsonParams.put("levelNum", eventName.getLevelNum());
						jsonParams.put("levelStatus", eventName.getLevelStatus());
					}

					jsonArray.put(jsonParams);
				}

				requestQueue.clear();

				synchronized (eventAdInfoList) {
					for (EventAdInfo eventAdInfo : eventAdInfoList)
					{
						JSONObject jsonObject = eventAdInfo.toJsonData();
						jsonArray.put(jsonObject);
					}
				}

				// This overwrites the stored array instead of appending, so anything
				// addEventNameDataCache stored since the last read is replaced.
				dataStore.putString("yzReporAppSessionIdKey", jsonArray.toString());

				LogUtils.i(TAG, "saveEventDataCache  eventData=" + jsonArray.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// Must be set before the timer tasks start, since they read the interval from it.
	public static void setSdkConfig(SDKConfig ywSDKConfig) {
		sdkConfig = ywSDKConfig;
	}


	// Each addRequestQueue overload builds the key with EventKey and keeps the first event for a
	// key. A duplicate is ignored and reported as false, all under the requestQueue lock.
	private static boolean addRequestQueue(int levelNum, LevelStatus levelStatus)
	{
		synchronized (requestQueue)
		{
			String str = EventKey.getEventKey(levelNum, levelStatus);
			if (requestQueue.containsKey(str))
			{
				return false;
			}
			EventName eventName =  new EventName(levelNum,levelStatus);
			requestQueue.put(str, eventName);
			return true;
		}
	}



	// The key includes the duration, so the same level and status with different durations are
	// queued separately.
	private static boolean addRequestQueue(int levelNum, LevelStatus levelStatus,long duration)
	{
		synchronized (requestQueue)
		{
			String str = EventKey.getEventKey(levelNum, levelStatus,duration);
			if (requestQueue.containsKey(str))
			{
				return false;
			}
			EventName eventName =  new EventName(levelNum,levelStatus,duration);
			requestQueue.put(str, eventName);
			return true;
		}
	}

	private static boolean addRequestQueue(AdType adType, AdStatus adStatus)
	{
		synchronized (requestQueue)
		{
			String str = EventKey.getEventKey(adType, adStatus);
			if (requestQueue.containsKey(str))
			{
				return false;
			}
			EventName eventName = new EventName(adType,adStatus);
			requestQueue.put(str, eventName);
			return true;
		}
	}


	private static boolean addRequestQueue(AdType adType, AdStatus adStatus, AdEventParameter adEventParameter)
	{
		synchronized (requestQueue)
		{
			String str = EventKey.getEventKey(adType, adStatus, adEventParameter);
			if (requestQueue.containsKey(str))
			{
				return false;
			}
			EventName eventName = new EventName(adType,adStatus,adEventParameter);
			requestQueue.put(str, eventName);
			return true;
		}
	}

	// A name-only event; duplicates by name are ignored.
	private static boolean addRequestQueue(String eventName)
	{
		LogUtils.d(TAG, "addRequestQueue EventName");
		synchronized (requestQueue)
		{
			String str = EventKey.getEventKey(eventName);
			if (requestQueue.containsKey(str))
			{
				return false;
			}

			EventName eventN = new EventName(eventName);
			requestQueue.put(str, eventN);
			return true;
		}
	}

	private static boolean addRequestQueue(String eventName, int eventValue)
	{
		synchronized (requestQueue)
		{
			String str = EventKey.getEventKey(eventName, eventValue);
			if (requestQueue.containsKey(str))
			{
				return false;
			}
			EventName eventN = new EventName(eventName, eventValue);
			requestQueue.put(str, eventN);
			return true;
		}
	}


	// The key is derived from the name and the map via EventKey, so events differing only in map
	// contents may or may not collapse, depending on that key.
	private static boolean addRequestQueue(String eventName, Map objValue)
	{
		synchronized (requestQueue)
		{
			String str = EventKey.getEventKey(eventName, objValue);
			if (requestQueue.containsKey(str))
			{
				return false;
			}
			EventName eventN = new EventName(eventName, objValue);
			requestQueue.put(str, eventN);
			return true;
		}
	}

	private static boolean addRequestQueue(String eventName, String strValue)
	{
		synchronized (requestQueue)
		{
			String str = EventKey.getEventKey(eventName, strValue);
			if (requestQueue.containsKey(str))
			{
				return false;
			}
			EventName eventN = new EventName(eventName, strValue);
			requestQueue.put(str, eventN);
			return true;
		}
	}

	// Uploads one event on its own. Each constructor fixes the endpoint path and eventType: 1 for
	// system duration or crash events, 2 for custom events, -1 for ad and level events. It takes
	// its timestamp from requestTimes, so a retry carries the first attempt's time.
	public static class EventReportTask extends AsyncTask<Void, Void, Boolean>
	{
		public int eventType;
		public String valueType;
		public String eventKey;
		public String eventName;
		public long timestamp;
		public String endpointPath;
		public int intValue = 0;
		public String stringValue;
		public Map<String, Object> objValue;
		public AdType adType;
		public AdStatus adStatus;
		public AdEventParameter adParameter;
		public int levelNum;
		public LevelStatus levelStatus;
		public long duration;

		/**
		 * The key omits the duration even though the duration is stored and sent.
		 */
		public EventReportTask(int levelNum, LevelStatus levelStatus, long duration) {
			this.eventType = -1;
			this.valueType = "eventLevel";
			this.eventKey = EventKey.getEventKey(levelNum, levelStatus);
			this.levelNum = levelNum;
			this.levelStatus = levelStatus;
			this.endpointPath = "ae/glevel";
			this.duration = duration;
			// Recording the time first guarantees the map lookup below finds a value to unbox.
			YwStatisticsEventManager.addRequestTime(this.eventKey);
			this.timestamp = YwStatisticsEventManager.requestTimes.get(this.eventKey);
		}


		public EventReportTask(AdType adType, AdStatus adStatus) {
			this.eventType = -1;
			this.valueType = "eventAd";
			this.eventKey = EventKey.getEventKey(adType, adStatus);
			this.adType = adType;
			this.adStatus = adStatus;
			this.endpointPath = "ae/ad";
			YwStatisticsEventManager.addRequestTime(this.eventKey);
			this.timestamp = YwStatisticsEventManager.requestTimes.get(this.eventKey);
		}


		public EventReportTask(AdType adType, AdStatus adStatus, AdEventParameter adParameter) {
			this.eventType = -1;
			this.valueType = "eventAdWithObjValue";
			this.eventKey = EventKey.getEventKey(adType, adStatus, adParameter);
			this.adType = adType;
			this.adStatus = adStatus;
			this.adParameter = adParameter;
			this.endpointPath = "ae/ad";
			YwStatisticsEventManager.addRequestTime(this.eventKey);
			this.timestamp = YwStatisticsEventManager.requestTimes.get(this.eventKey);
		}

		/**
		 * The name "sys_event_duration" routes to the duration endpoint as a system event; every
		 * other name is a custom event.
		 */
		public EventReportTask(String eventName, int intValue)
		{
			this.eventType = -1;

			if (eventName.equals("sys_event_duration"))
			{
				this.eventType = 1;
				this.endpointPath = "ae/duration";
			}else
			{
				this.eventType = 2;
				this.endpointPath = "ae/v2/event";
			}

			this.valueType = "int";
			this.eventKey = EventKey.getEventKey(eventName, intValue);
			this.eventName = eventName;
			this.intValue = intValue;
			YwStatisticsEventManager.addRequestTime(this.eventKey);
			this.timestamp = YwStatisticsEventManager.requestTimes.get(this.eventKey);
		}

		/**
		 * The name "sys_event_crash" routes to the error-log endpoint; its map must carry the
		 * error fields read in doInBackground.
		 */
		public EventReportTask(String eventName, Map objValue)
		{
			this.eventType = -1;

			if (eventName.equals("sys_event_crash"))
			{
				this.eventType = 1;
				this.endpointPath = "ae/elog";
			}else {
				this.eventType = 2;
				this.endpointPath = "ae/v2/event";
			}

			this.valueType = "json";
			this.eventKey = EventKey.getEventKey(eventName, objValue);
			this.eventName = eventName;
			this.objValue = objValue;
			YwStatisticsEventManager.addRequestTime(this.eventKey);
			this.timestamp = YwStatisticsEventManager.requestTimes.get(this.eventKey);
		}

		public EventReportTask(String eventName)
		{
			this.eventType = 2;
			this.valueType = "0";
			this.eventKey = EventKey.getEventKey(eventName);
			this.endpointPath = "ae/v2/event";
			this.eventName = eventName;
			YwStatisticsEventManager.addRequestTime(this.eventKey);
			this.timestamp = YwStatisticsEventManager.requestTimes.get(this.eventKey);
		}

		public EventReportTask(String eventName, String eventValue)
		{
			this.eventType = 2;
			this.endpointPath = "ae/v2/event";
			this.valueType = "string";
			this.eventKey = EventKey.getEventKey(eventName, eventValue);
			this.eventName = eventName;
			this.stringValue = eventValue;
			YwStatisticsEventManager.addRequestTime(this.eventKey);
			this.timestamp = YwStatisticsEventManager.requestTimes.get(this.eventKey);
		}

		public Boolean doInBackground(Void... voids)
		{
			Map<String, Object> params = null;
			try
			{
				String name = this.eventName;
				if (name == null)
				{
					name = "";
				}

				// Only "yw_game_login" builds a complete parameter set from the two providers.
				// Every other event starts from the analytics manager's static parameters.
				if (!YwStatisticsUtils.isNullOrEmpty(name) && name.equals("yw_game_login")) {
					//创建请求参数
					params = new HashMap<>();

					//Params Collection
					final ArrayList<ParamProvider> paramProviders = new ArrayList<>();
					paramProviders.add(new YwStatisticsParams(dataStore, context));
					paramProviders.add(new AndroidBasicParams(context));

					//处理参数信息
					for (ParamProvider provider : paramProviders) {
						provider.apply(params);
					}
				}else {
					params = YwAnalyticsManager.getStaticParams();
				}

				if (this.eventType == 1 && eventName.equals("sys_event_duration"))
				{
					params.put("duration", this.intValue);
					params.put("session_id", YwStatisticsUtils.sessionId);
				}
				else if (this.eventType == 1 && eventName.equals("sys_event_crash"))
				{
					// The crash map must hold non-null "error" and "error_stack". Otherwise the
					// exception is caught below and the task reports failure, which re-queues it.
					params.put("error", objValue.get("error").toString());
					params.put("error_stack", objValue.get("error_stack").toString());
				}
				else {
					if (!YwStatisticsUtils.isNullOrEmpty(name)) {
						params.put("event_key", name);
					}

					// Reference comparison works here because valueType is only ever assigned from
					// string literals in the constructors, and those are interned.
					if (this.valueType == "int") {
						params.put("event_value", Integer.toString(this.intValue));
					} else if (this.valueType == "string") {
						params.put("event_value", this.stringValue);
					} else if (this.valueType == "json") {
						params.put("event_value", this.objValue);
					}

					// contains matches both "eventAd" and "eventAdWithObjValue", so the ad fields
					// go out for either. ad_data is added only when a parameter object exists.
					if (this.valueType.contains("eventAd")) {
						params.put("ad_type", this.adType.key);
						params.put("ad_status", this.adStatus.key);
						if (this.adParameter != null) {
							params.put("ad_data", this.adParameter.toMap());
						}
					} else if (this.valueType == "eventLevel") {
						params.put("level_id", this.levelNum);
						params.put("status", this.levelStatus.key);
						// Duration is sent only for finished levels, not for START.
						if (this.levelStatus == LevelStatus.FAIL || this.levelStatus == LevelStatus.SUCCESS) {
							params.put("duration", this.duration);
						}
					}
					// Ad and level tasks keep eventType -1, so only custom and system events send
					// event_value_type and event_type.
					if (eventType > -1) {
						params.put("event_value_type", YwStatisticsUtils.getCodeByValueType(this.valueType));
						params.put("event_type", this.eventType);
					}
				}

				params.put("time", this.timestamp);

				// The Basic credential is the app id alone, Base64-encoded URL-safe on a single
				// line.
				String base64 = Base64.encodeToString(YwStatisticsUtils.appId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
				String authorization = "Basic "+ base64;

				Map<String, String> headers = new HashMap<>();
				headers.put("Authorization", authorization);

				// The host is picked in order: the isYang flag first, then two specific channel
				// values, otherwise the default. The endpoint path from the constructor is
				// appended in every case.
				String url = "http://report.stats-host.example/" + endpointPath;

				if (YwStatisticsUtils.isYang) {
					url = "http://a.partner-host.example/" + endpointPath;
				} else {
					if (YwStatisticsUtils.channel.equals("huaweihy") || YwStatisticsUtils.channel.equals("googleplay")) {
						url = "http://hyr.stats-host.example/" + endpointPath;
					}
				}
				// The connection result is the success flag. Any exception above ends up returning
				// false.
				return new HttpConnection().connect(url, params, headers);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return false;

		}

		/**
		 * On success, the key is cleared from the retry queue, the processing marks and
		 * requestTimes. On failure, the task is re-queued and its first-seen time is kept.
		 */
		public void onPostExecute(Boolean result)
		{
			if (result)
			{
				YwStatisticsEventManager.removeRequestQueue(this.eventKey);
				YwStatisticsEventManager.removeProcessingRequest(this.eventKey);
				YwStatisticsEventManager.removeRequestTime(this.eventKey);
			} else
			{
				YwStatisticsEventManager.addRequestQueue(this);
			}
		}

		/**
		 * These static accessors expose the task's fields to the addRequestQueue dispatch.
		 */
		public static int getLevelNum(EventReportTask task)
		{
			return task.levelNum;
		}

		public static LevelStatus getLevelStatus(EventReportTask task)
		{
			return task.levelStatus;
		}

		public static long getDuration(EventReportTask task)
		{
			return task.duration;
		}

		public static String getValueType(EventReportTask task)
		{
			return task.valueType;
		}

		public static AdType getAdType(EventReportTask task)
		{
			return task.adType;
		}

		public static AdStatus getAdStatus(EventReportTask task)
		{
			return task.adStatus;
		}

		public static AdEventParameter getAdParameter(EventReportTask task)
		{
			return task.adParameter;
		}

		public static String getEventName(EventReportTask task)
		{
			return task.eventName;
		}



		public static String getStringValue(EventReportTask task)
		{
			return task.stringValue;
		}

		public static int getIntValue(EventReportTask task)
		{
			return task.intValue;
		}


		public static Map getObjValue(EventReportTask task)
		{
			return task.objValue;
		}
	}

	// Sends every pending ad entry in one request under "ad_data". It records how many entries it
	// snapshotted, so removeAdTaskList drops exactly those on success. On failure the list is left
	// intact for the next tick.
	public static class AdReportTask extends AsyncTask<Void, Void, Boolean> {

		public Map<String, Object>  params;

		public Boolean doInBackground(Void... voids) {
			LogUtils.d(TAG, "Event Ad Connect");
			try {
				String base64 = Base64.encodeToString(YwStatisticsUtils.appId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
				String authorization = "Basic "+ base64;
				//Header
				Map<String, String> headersMap = new HashMap<>();
				headersMap.put("Authorization", authorization);

				params = YwAnalyticsManager.getStaticParams();

				JSONArray adDatas = new JSONArray();

				// Iterating a synchronized list needs its own monitor held, which also keeps cap
				// clears and removals from interleaving with the snapshot.
				synchronized (eventAdInfoList) {
					for (EventAdInfo eventAdInfo : eventAdInfoList) {

						JSONObject json = eventAdInfo.toJsonData();
						adDatas.put(json);
					}
				}

				params.put("ad_data", adDatas);

				// Set after the snapshot, so the count matches exactly what was serialized into
				// the request.
				requestAdTaskIndex = adDatas.length();

				String url = "http://report.stats-host.example/ae/ad";

				if (YwStatisticsUtils.isYang) {
					url = "http://a.partner-host.example/ae/ad";
				} else {

					if (YwStatisticsUtils.channel.equals("huaweihy")||YwStatisticsUtils.channel.equals("googleplay")) {
						url = "http://hyr.stats-host.example/ae/ad";
					}
				}

				return new HttpConnection().connect(url,params,headersMap);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		public void onPostExecute(Boolean result) {
			if (result) {
				YwStatisticsEventManager.removeAdTaskList();
			}
			// Cleared on both outcomes, so a failed upload does not block later batches.
			processTaskListIsConnect = false;
			LogUtils.d(TAG, "Event Ad onPostExecute " + (result ? "success" : "fail"));
		}
	}


	// Same batch flow as AdReportTask for custom and level events, sent under "datas" and trimmed
	// by removeEventTaskList on success.
	public static class CustomEventReportTask extends AsyncTask<Void, Void, Boolean> {

		public Map<String, Object>  params;

		public Boolean doInBackground(Void... voids) {
			LogUtils.d(TAG, "Event Custom Connect");

			try {
				String base64 = Base64.encodeToString(YwStatisticsUtils.appId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
				String authorization = "Basic "+ base64;
				//Header
				Map<String, String> headersMap = new HashMap<>();
				headersMap.put("Authorization", authorization);

				params = YwAnalyticsManager.getStaticParams();

				JSONArray eventDatas = new JSONArray();

				synchronized (customEventInfoList) {
					for (CustomEventInfo eventInfo : customEventInfoList)
					{
						JSONObject json = eventInfo.toJsonData();
						eventDatas.put(json);
					}
				}

				params.put("datas", eventDatas);

				// This count drives removeEventTaskList. For example, 8 entries sent means the
				// first 8 are removed after success.
				requestEventTaskIndex = eventDatas.length();

				String url = "http://report.stats-host.example/ae/v2/event";
				if (YwStatisticsUtils.isYang) {
					url = "http://a.partner-host.example/ae/v2/event";
				} else {
					if (YwStatisticsUtils.channel.equals("huaweihy")||YwStatisticsUtils.channel.equals("googleplay")) {
						url = "http://hyr.stats-host.example/ae/v2/event";
					}
				}

				return new HttpConnection().connect(url,params,headersMap);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		public void onPostExecute(Boolean result) {
			if (result) {
				YwStatisticsEventManager.removeEventTaskList();
			}
			// Cleared on both outcomes, as in AdReportTask, so the next timer tick can start a new
			// upload.
			processEventTaskListIsConnect = false;

			LogUtils.i(TAG, "removeTaskList size=" + eventAdInfoList.size() + "time=" + System.currentTimeMillis());
			LogUtils.d(TAG, "Event Ad onPostExecute " + (result ? "success" : "fail"));
		}
	}
}
