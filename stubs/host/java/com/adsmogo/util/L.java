/*
 * Stand-in for the mediation host's logger (the host SDK can't be had here): writes to Android's log.
 */
package com.adsmogo.util;

import android.util.Log;

public class L {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d_developer(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
