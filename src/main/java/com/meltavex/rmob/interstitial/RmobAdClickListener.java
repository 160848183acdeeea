/*
 * Callbacks for a click on the interstitial ad or on its close button.
 */
package com.meltavex.rmob.interstitial;

public interface RmobAdClickListener {
    
    /**
     * 点击广告回调事件
     */
    void onAdClick();
    
    /**
     * 点击关闭按钮回调事件
     */
    void onAdCloseClick();
}
