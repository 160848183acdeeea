/*
 * Forwards the system screen-on and screen-off broadcasts to one RmobScreenStateListener.
 * setScreenListener both stores the listener and registers the receiver on the stored context, so
 * stopScreenListener has to be called afterwards on that same context to unregister it.
 */
package com.meltavex.rmob.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听屏幕开关，转给RmobScreenStateListener
 */
public class RmobScreenObserver {

    private Context mContext;
    private RmobScreenStateListener mScreenStateListener;

    /**
     * Dispatches on the action string; the filter built in setScreenListener admits only these two
     * actions.
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mScreenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mScreenStateListener.onScreenOff();
            }
        }
    };

    public RmobScreenObserver(Context context) {
        mContext = context;
    }

    public void setScreenListener(RmobScreenStateListener listener) {
        mScreenStateListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mScreenReceiver, filter);
    }

    public void stopScreenListener() {
        mContext.unregisterReceiver(mScreenReceiver);
    }
}
