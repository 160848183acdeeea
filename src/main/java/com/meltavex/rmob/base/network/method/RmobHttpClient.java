/*
 * Implements the request step with Apache HttpClient: one client, built in the constructor with a
 * 3000 ms connect and read timeout, serves every pooled request. request sends GET to a
 * query-string URL built by buildUrl and POST as a UTF-8 form body; any other type yields null.
 * Both paths return the entity's content stream for the base class to parse. They rethrow I/O
 * errors so its retry loop counts the try as failed.
 */
package com.meltavex.rmob.base.network.method;

import android.content.Context;

import com.meltavex.rmob.base.network.RmobHttpManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

/**
 * 采用HttpClient实现请求基类
 */
public class RmobHttpClient extends RmobBaseConnection{
	private DefaultHttpClient mHttpClient;
	
	public RmobHttpClient(Context context) {
		super(context);
		// This first client only supplies default params and a scheme registry for the client that
		// replaces it.
		mHttpClient = new DefaultHttpClient();
		// The pool's three threads share this client, so it takes a thread-safe connection manager.
		mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(mHttpClient.getParams(),
				mHttpClient.getConnectionManager().getSchemeRegistry()), mHttpClient.getParams());
		// SO_TIMEOUT bounds each wait on a read and CONNECTION_TIMEOUT bounds the connect, both in
		// milliseconds.
		mHttpClient.getParams().setParameter(
				CoreConnectionPNames.SO_TIMEOUT, TIME_OUT);
		mHttpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT);
	}

	@Override
	protected InputStream request(String url, int type,
			Map<String, String> body) throws IOException {
		InputStream is = null;
		if(type == RmobHttpManager.GET){
			is = httpClientGet(url, body);
		}else if(type == RmobHttpManager.POST){
			is = httpClientPost(url, body);
		}
		
		return is;
	}
	
	private InputStream httpClientGet(String url, Map<String, String> body) throws IOException {
		InputStream is = null;
		String getUrl = buildUrl(url, body);
		HttpGet hg = new HttpGet(getUrl);
		try {
			// The status code is not checked here, so a non-2xx body is handed to the parser like
			// any other.
			HttpResponse response = mHttpClient.execute(hg);
			HttpEntity entity = response.getEntity();
			is =  entity.getContent();
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown after logging so UrlRequest counts the try as failed.
			throw e;
		}
		
		return is;
	}
	
	private InputStream httpClientPost(String url, Map<String, String> body) throws IOException {
		InputStream is = null;
		HttpPost hp = new HttpPost(url);
		List<NameValuePair> data = new ArrayList<NameValuePair>(body.size());
		Iterator<Map.Entry<String, String>> iterator = body.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, String> entry = iterator.next();
			data.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		try {
			// Fields go out as application/x-www-form-urlencoded in UTF-8, while
			// RmobHttpUrlConnection posts a JSON object instead.
			hp.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			HttpResponse response = mHttpClient.execute(hp);
			HttpEntity entity = response.getEntity();
			is =  entity.getContent();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
		return is;
	}

}
