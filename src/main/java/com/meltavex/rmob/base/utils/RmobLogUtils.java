/*
 * Wraps android.util.Log so every line goes out under the SDK's tag. The two-argument forms prefix
 * the caller's tag, so d("Net", "ok") logs "Net: ok".
 */
package com.meltavex.rmob.base.utils;

import android.util.Log;

/**
 * SDK日志，统一使用SDK的TAG输出。d/i/w只在调试模式下输出，e总是输出。
 */
public class RmobLogUtils {

    private static final String TAG = RmobApplicationUtil.APP_NAME;

    public static void d(String msg) {
        if (RmobSdkInfo.DEBUGMODE) {
            // String.valueOf turns a null message into the text "null" instead of passing null to
            // Log.
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        d(tag + ": " + msg);
    }

    public static void i(String msg) {
        if (RmobSdkInfo.DEBUGMODE) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        i(tag + ": " + msg);
    }

    public static void w(String msg) {
        if (RmobSdkInfo.DEBUGMODE) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
