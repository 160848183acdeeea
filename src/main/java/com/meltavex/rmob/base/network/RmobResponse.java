/*
 * Callback through which a finished request delivers its result as an Object.
 */
package com.meltavex.rmob.base.network;

/**
 * 
 *         the response interface.
 * 
 */

public interface RmobResponse {
	public void onReceive(Object obj);
}
