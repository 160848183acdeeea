/*
 * Callbacks for the interstitial: ready, failed with a reason, and dismissed.
 */
package com.meltavex.rmob.interstitial;

public interface RmobScreenListener {
    
    void onReady();
    
    void onFail(String reason);
    
    void onDismiss();
}
