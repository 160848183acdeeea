/*
 * Abstract factory that lets callers choose the HTTP stack by passing the concrete factory that
 * builds the matching connection.
 */
package com.meltavex.rmob.base.network.method;

import android.content.Context;

/**
 * 简单工厂模式，根据不同的Connection自定义Factory并实现其工产方法
 *
 */
public abstract class RmobConnectionFactory {
	
	public abstract RmobBaseConnection createConnection(Context context);

}
