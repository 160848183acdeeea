/*
 * Funnels every network request through one lazily created singleton that picks a connection
 * implementation by platform level. The constructor chooses a factory and builds a single
 * RmobBaseConnection, and addRequest hands each RmobRequest to it after a connectivity check. The
 * Context given to the first getInstance call is kept for the singleton's lifetime and is used for
 * both the connectivity check and the Toast.
 */
package com.meltavex.rmob.base.network;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.meltavex.rmob.base.network.method.RmobBaseConnection;
import com.meltavex.rmob.base.network.method.RmobConnectionFactory;
import com.meltavex.rmob.base.network.method.RmobHttpClientFactory;
import com.meltavex.rmob.base.network.method.RmobHttpUrlConnectionFactory;
import com.meltavex.rmob.base.utils.Methods;

/**
 * 
 *         network manager manage the request.
 * 
 */
public class RmobHttpManager {
    private RmobBaseConnection mRmobConnection;
    private RmobConnectionFactory mRmobFactory;
    private Context mContext;
    private static RmobHttpManager sInstance;

    /**
     * Request-method codes that callers store with RmobRequest.setRequestType; they are plain
     * ints, not an enum.
     */
    public static final int GET = 10;
    public static final int POST = 11;

    private RmobHttpManager(Context context) {
        mContext = context;
        // use httpClient up to API 9, httpUrlConnection for
        // higher SDK
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            mRmobFactory = new RmobHttpClientFactory();
        } else {
            mRmobFactory = new RmobHttpUrlConnectionFactory();
        }
        mRmobConnection = mRmobFactory.createConnection(mContext);
    }

    public static RmobHttpManager getInstance(Context context) {
        // Later calls ignore their context argument, because the instance built by the first
        // caller is returned.
        if (sInstance == null) {
            synchronized (RmobHttpManager.class) {
                if (sInstance == null) {
                    sInstance = new RmobHttpManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * add a request to the executor queue
     * 
     * @param request
     */
    public void addRequest(RmobRequest request) {
        if (request == null)
            return;
        // With no network the request is dropped rather than queued, and its RmobResponse is never
        // called.
        if (!Methods.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, "无法连接网络，请检查你的手机网络设置", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        mRmobConnection.request(request);
    }

    /**
     * 
     * @param isStopForce
     *            if set true, it will stop all tasks immediately.
     */
    public void stopAllRequest(boolean isStopForce) {
        if (mRmobConnection != null) {
            mRmobConnection.stopAllTask(isStopForce);
        }
    }
}
