/*
 * Builds a new HttpURLConnection-backed connection, with its own thread pool, on each call.
 */
package com.meltavex.rmob.base.network.method;

import android.content.Context;

/**
 * HttpUrlConnection生产工厂
 */
public class RmobHttpUrlConnectionFactory extends RmobConnectionFactory {
	
	@Override
	public RmobBaseConnection createConnection(Context context) {
		return new RmobHttpUrlConnection(context);
	}

}
