/*
 * Sends one report. The parameter map becomes a UTF-8 JSON body, posted with any extra headers.
 * The result is true only for status 200. Any IOException, including a timeout, is logged and
 * returned as false, and the connection is always released in finally.
 */
package com.velsavex.statistics.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * 以 JSON 对象 POST 上报参数，HTTP 200 时成功
 */
public class HttpConnection {
	private static final String TAG = "HttpConnection";

	public boolean connect(String url, Map<String, Object> params, Map<String, String> headers) {
		HttpURLConnection connection = null;
		try {
			byte[] body = new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			// Connect and read each wait at most 10000 ms, so an unanswered call can take about 20
			// seconds.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// setRequestProperty replaces an existing key, so a Content-Type header passed in here
			// overrides the one set above.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int code = connection.getResponseCode();
			LogUtils.d(TAG, "connect " + url + " code=" + code);
			// Any other status, including other 2xx codes, counts as failure.
			return code == 200;
		} catch (IOException e) {
			LogUtils.e(TAG, "connect " + url + " failed: " + e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
