/*
 * Shared setup for the SDK tests. Before each test it starts a fresh server, makes AsyncTasks run
 * on the calling thread and resets the SDK's statics. SharedPreferences persist across newProcess
 * within a test. Helpers start the SDK, send single tasks, drive the main looper and read the
 * bodies the server recorded for a path.
 */
package com.velsavex.statistics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.velsavex.statistics.config.SDKConfig;
import com.velsavex.statistics.utils.YwStatisticsUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import statsserver.StatsServer;

/**
 * Starts the stand-in server from stubs/, points the JVM's proxy at it, runs the SDK's
 * AsyncTasks at once, and puts the SDK's static state back as a new process has it.
 */
public abstract class StatisticsTestBase {
	/**
	 * These characters make the basic and URL-safe Base64 alphabets differ, giving '+' in one and
	 * '-' in the other, so the authorization check can tell the encoders apart.
	 */
	static final String APP_ID = "yw>app?";
	/**
	 * One hour in milliseconds, a timer period long enough that no tick falls inside a test.
	 */
	static final long HOUR = 3600000L;

	StatsServer server;
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take any free port, which port() reports.
		server = new StatsServer(0);
		serverUp(true);
		// Background work runs on the calling thread, so each result is ready once the main looper
		// idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		newProcess();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The SDK's statics as a new process has them; the SharedPreferences stay. */
	static void newProcess() {
		// Clearing in place keeps the very objects the SDK holds, so its references stay valid but
		// empty.
		for (String name : new String[] {"requestProcessingQueue", "requestQueue", "requestTimes", "eventAdInfoList", "customEventInfoList"}) {
			Object value = ReflectionHelpers.getStaticField(YwStatisticsEventManager.class, name);
			if (value instanceof Map) {
				((Map<?, ?>) value).clear();
			} else {
				((Collection<?>) value).clear();
			}
		}
		for (String name : new String[] {"isInit", "processTaskListIsConnect", "processEventTaskListIsConnect"}) {
			ReflectionHelpers.setStaticField(YwStatisticsEventManager.class, name, false);
		}
		// These statics sit outside the event manager and are reset as well.
		YwAnalyticsManager.connectSent.set(false);
		YwStatisticsUtils.isYang = false;
	}

	/** Points the proxy at the stand-in, or at a port where nothing listens. */
	void serverUp(boolean up) throws Exception {
		int port = server.port();
		if (!up) {
			// Binding port 0 and closing at once yields a port with nothing listening, so requests
			// fail to connect.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
		}
		// HttpURLConnection honours these properties, so every http URL goes to this local port
		// whatever its host. The server records the host that was asked for.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	static SDKConfig config(boolean ad, boolean level, long interval) {
		// Custom and heartbeat are always on; tests vary only ad, level and the period.
		return new SDKConfig(ad, true, true, level, interval);
	}

	/** The start as an app calls it, with the login report answered. */
	void start(String channel, SDKConfig sdkConfig) {
		YwAnalyticsManager.init(context, APP_ID, channel, sdkConfig);
		idle();
		// Stops the test at once if the login report did not succeed.
		assertTrue(YwAnalyticsManager.connectSent.get());
	}

	/** The start with every kind on and no timer tick during a test. */
	void start(String channel) {
		start(channel, config(true, true, HOUR));
	}

	/** A single report, run as the code runs its tasks. */
	static void send(YwStatisticsEventManager.EventReportTask task) {
		// Runs on the same pool as init; with the overridden executor the task's work is done
		// before idle() delivers its result.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<JSONObject> bodies(String path) throws Exception {
		List<JSONObject> bodies = new ArrayList<>();
		// Iterates over a copy, so a report added during the loop does not disturb it.
		for (StatsServer.Report report : new ArrayList<>(server.reports)) {
			if (report.path.equals(path)) {
				bodies.add(new JSONObject(report.body));
			}
		}
		return bodies;
	}

	JSONObject last(String path) throws Exception {
		List<JSONObject> bodies = bodies(path);
		// Throws if no report went to this path.
		return bodies.get(bodies.size() - 1);
	}
}
