/*
 * Stand-in for the mediation host's screen helper (the host SDK can't be had here).
 */
package com.adsmogo.util;

import android.app.Activity;

public class AdsMogoScreenCalc {

    public static double getDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }
}
