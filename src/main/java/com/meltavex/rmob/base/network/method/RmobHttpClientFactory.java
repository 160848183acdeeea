/*
 * Builds a new HttpClient-backed connection, with its own thread pool, on each call.
 */
package com.meltavex.rmob.base.network.method;

import android.content.Context;

/**
 * HttpClient生产工厂
 */
public class RmobHttpClientFactory extends RmobConnectionFactory {
	
	@Override
	public RmobBaseConnection createConnection(Context context) {
		return new RmobHttpClient(context);
	}
}
