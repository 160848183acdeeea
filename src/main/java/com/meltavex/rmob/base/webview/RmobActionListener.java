/*
 * Callbacks from an ad detail page: a load error with its reason, a close click, and a finished
 * page.
 */
package com.meltavex.rmob.base.webview;

/**
 * 广告展示广告详情过程的监听。
 * 
 */
public interface RmobActionListener {

    /**
     * 广告加载失败的回调函数。
     * 
     * @param errorReason
     *            加载失败的原因。
     */
    void onReceiveError(String errorReason);

    /**
     * 点击关闭广告
     * 
     */
    void onAdViewClose();

    void onPageFinished();
}
