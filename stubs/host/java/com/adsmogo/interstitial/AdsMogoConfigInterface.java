/*
 * Stand-in for the mediation host's side that an adapter talks to (the host SDK can't be had here):
 * only the members that the two adapters call.
 */
package com.adsmogo.interstitial;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;

import java.lang.ref.WeakReference;

public interface AdsMogoConfigInterface {

    WeakReference<Activity> getActivityReference();

    AdsMogoConfigCenter getAdsMogoConfigCenter();

    boolean getIsOtherSizes();

    void addMogoView(ViewGroup adView, RelativeLayout.LayoutParams layoutParams);
}
