/*
 * Implements the request step with HttpURLConnection, opening a new connection per call with 3000
 * ms connect and read timeouts. GET parameters go into the query string and POST parameters into a
 * JSON body. Any status other than 200, and any timeout, becomes an IOException so the base class
 * retries.
 */
package com.meltavex.rmob.base.network.method;

import android.content.Context;

import com.meltavex.rmob.base.network.RmobHttpManager;
import com.meltavex.rmob.base.utils.RmobLogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * 采用HttpUrlConnection实现请求基类
 */
public class RmobHttpUrlConnection extends RmobBaseConnection {

	public RmobHttpUrlConnection(Context context) {
		super(context);
	}

	@Override
	public InputStream request(String url, int type, Map<String, String> body)
			throws IOException {
		if (type == RmobHttpManager.GET) {
			url = buildUrl(url, body);
			RmobLogUtils.d("request: " + url);
		}

		URL urlObject = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) urlObject
				.openConnection();
		connection.setConnectTimeout(TIME_OUT);
		connection.setReadTimeout(TIME_OUT);
		connection.setRequestProperty("accept", "*/*");
		connection.setRequestProperty("connection", "Keep-Alive");
		connection.setRequestProperty("user_agent",
				"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1"); //emulate IE6
		// Any other type keeps the connection's default method, sends no body, and uses the URL
		// without parameters.
		if (type == RmobHttpManager.GET) {
			connection.setRequestMethod("GET");
		} else if (type == RmobHttpManager.POST) {
			connection.setRequestMethod("POST");
			addPostBody(connection, body);
		}
		try {
			int code = connection.getResponseCode();
			// Asking for the code sends the request, including any POST body written above; only
			// 200 passes, so a 201 or 204 also counts as a failed try.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(
						"could not retrieve response code from HttpUrlConnction");
			}
		} catch (SocketTimeoutException e) {
			throw new IOException("socket time out");
		}

		return connection.getInputStream();
	}

	private void addPostBody(HttpURLConnection hConn, Map<String, String> body)
			throws IOException {
		hConn.setDoOutput(true);
		hConn.setDoInput(true);
		JSONObject jsonData = new JSONObject(body);
		// The map becomes one JSON object of string values, encoded in the platform default
		// charset.
		byte[] data = jsonData.toString().getBytes();
		hConn.getOutputStream().write(data);
	}
}
