/*
 * Wraps the interstitial content in a RelativeLayout that consumes touches its children leave
 * unhandled. It forwards configuration changes and detachment from the window to one optional
 * listener, which setAdViewListener replaces; with no listener set, both events only reach the
 * base class.
 */
package com.meltavex.rmob.interstitial.webView;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.meltavex.rmob.base.utils.RmobLogUtils;

/**
 * 插屏广告的View，主要作用是检测相关事件
 * 
 */
public class AderInterstitialAdView extends RelativeLayout {
	private Context mContext;
	private AderInterstitialAdViewListener mAdViewListener;
	public AderInterstitialAdView(Context context) {
		super(context);
		mContext = context;
	}

	public void setAdViewListener(AderInterstitialAdViewListener listener) {
		mAdViewListener = listener;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mAdViewListener != null) {
			mAdViewListener.onConfigurationChanged(newConfig);
		}
	}
	
	/**
	 * 插屏广告被卸载的时候，通知监听者
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		RmobLogUtils.i("Ad InterstitialAdView onDetachedFromWindow ----->");
		if (mAdViewListener != null) {
			// The listener gets this view itself, so one listener can tell which interstitial was
			// removed.
			mAdViewListener.onDetachInterstitialAd(this);
		}
	}
	
	/**
	 * 让插屏的View消化掉所有的点击事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch no child handled, so taps on the frame or margins
		// never reach the parent or views behind.
		return true;
	}
	
	public static interface AderInterstitialAdViewListener {
		public void onDetachInterstitialAd(AderInterstitialAdView adView);
		
		public void onConfigurationChanged(Configuration newConfig);
	}
	
}
