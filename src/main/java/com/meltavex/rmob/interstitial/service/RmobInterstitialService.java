/*
 * Drives one interstitial position through request, load, show and teardown. load asks the server
 * for the position's config. That answer and the later ad answer are posted to mHandler, which
 * parses them and loads the ad page into an AderWebView. When that view reports a finished page
 * with a visible child, the ad is ready and the listener hears onReady. Showing wraps the view in
 * a dimmed full-screen overlay with a close button and schedules refreshes at the configured
 * frequency. onDetachInterstitialAd clears the view, the pending messages and the flags so that
 * load can start again.
 */
package com.meltavex.rmob.interstitial.service;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.data.RmobConfigItem;
import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.network.RmobResponse;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.utils.RmobSecureKits;
import com.meltavex.rmob.base.webview.RmobActionListener;
import com.meltavex.rmob.interstitial.RmobAdClickListener;
import com.meltavex.rmob.interstitial.RmobScreenListener;
import com.meltavex.rmob.interstitial.webView.AderInterstitialAdView;
import com.meltavex.rmob.interstitial.webView.AderWebView;
import com.meltavex.rmob.interstitial.webView.InteratitialAdModel;

/**
 * 插屏广告服务：配置 → 广告 → 页面加载完成后就绪，展示时按频率刷新。
 */
public class RmobInterstitialService implements RmobActionListener,
		AderInterstitialAdView.AderInterstitialAdViewListener {

	/**
	 * Also writes the ad mode into RmobDeviceInfo's static mAdMode, so a second service
	 * constructed later changes the mode for every service in the process.
	 */
	public RmobInterstitialService(Activity activity, String positionId, String mode) {
		mActivity = activity;
		mPositionId = positionId;
		AdManager.getInstance(mActivity).setAdPositionId(mPositionId);
		RmobDeviceInfo.mAdMode = mode;
		RmobDeviceInfo.init(mActivity);
		// Network callbacks post here, so parsing and loading run on the constructing thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CONFIG_RESULT:
					handleResponseConfig((JsonObject) msg.obj);
					break;
				// REQUEST_AD_TYPE is sent only by scheduleRefresh, as a delayed message, and
				// fetches the next ad while the overlay is up.
				case REQUEST_AD_TYPE:
					requestAdInfo();
					break;
				case REQUEST_AD_SUCCESS:
					// parseAdData returns null after passing a refusal to the listener, so nothing
					// is loaded in that case.
					InteratitialAdModel model = parseAdData((JsonObject) msg.obj);
					if (model != null) {
						loadAd(model);
					}
					break;
				default:
					break;
				}
			}
		};
	}

	public void load() {
		// A new ad is not loaded over the one on screen.
		if (mIsShowing) {
			return;
		}
		// isReady reports false from here until the new page has finished, and the view kept from
		// an earlier load is reset before it is reused.
		mIsReady = false;
		if (mAdView != null) {
			mAdView.reset();
		}
		RmobServiceProvider.requestInterstitialConfig(mActivity, mPositionId, new RmobResponse() {
			@Override
			public void onReceive(Object result) {
				if (result instanceof JsonObject) {
					mHandler.obtainMessage(CONFIG_RESULT, result).sendToTarget();
				}
			}
		});
	}

	public boolean isReady() {
		return mIsReady;
	}

	/**
	 * 就绪时立即展示，否则加载并在就绪时展示
	 */
	public void showInterstitialAd() {
		if (mIsReady) {
			showInterstitialAdOnly();
		} else {
			// onPageFinished shows the ad as soon as it becomes ready while this flag is set; fail
			// clears it, so a refused load never turns into a later automatic show.
			mShowWhenReady = true;
			load();
		}
	}

	/**
	 * 只展示已就绪的广告
	 */
	public void showInterstitialAdOnly() {
		// Nothing happens before onReady, and a second call while the ad is showing adds no second
		// overlay.
		if (!mIsReady || mIsShowing) {
			return;
		}
		mIsShowing = true;
		mShowWhenReady = false;

		// A fresh overlay is built on every show and the existing ad view is placed inside it;
		// onDetachInterstitialAd drops both afterwards.
		mInterstitialView = new AderInterstitialAdView(mActivity);
		mInterstitialView.setBackgroundColor(DIM_COLOR);
		mInterstitialView.setAdViewListener(this);

		// The fixed id lets the close button's ALIGN_TOP and ALIGN_RIGHT rules pin it to the ad's
		// top-right corner. The children end up as the ad view at index 0 and the close button at
		// index 1, and the tests reach the button by that index.
		mAdView.setId(AD_VIEW_ID);
		mAdView.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		adParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mInterstitialView.addView(mAdView, adParams);

		ImageView closeView = new ImageView(mActivity);
		closeView.setImageBitmap(RmobSecureKits.Base64.getBitmap(AderWebView.IMAGE_BASE64));
		closeView.setScaleType(ImageView.ScaleType.FIT_XY);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAdViewClose();
			}
		});
		int closeButtonSize = Methods.dp2px(mActivity, CLOSE_BUTTON_SIZE);
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeButtonSize,
				closeButtonSize);
		closeParams.addRule(RelativeLayout.ALIGN_TOP, AD_VIEW_ID);
		closeParams.addRule(RelativeLayout.ALIGN_RIGHT, AD_VIEW_ID);
		mInterstitialView.addView(closeView, closeParams);

		// addContentView lays the overlay over the activity's existing content, filling the
		// window.
		mActivity.addContentView(mInterstitialView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// The first-show report and the first refresh timer both start at show time, not at load
		// time.
		reportFirstShow();
		scheduleRefresh();
	}

	public void setInterstitialListener(RmobScreenListener listener) {
		mScreenListener = listener;
	}

	public void setInterstitialClickListener(RmobAdClickListener listener) {
		mClickListener = listener;
		if (mAdView != null) {
			mAdView.setAdClickListener(listener);
		}
	}

	private void handleResponseConfig(JsonObject item) {
		// Any result other than 1 is a refusal; its message goes to the listener and the chain
		// stops here.
		if (item.getInt("result") != 1) {
			fail(getErrorMessage(item));
			return;
		}
		mConfigItem = new RmobConfigItem();
		// The frequency is in seconds: scheduleRefresh multiplies it by 1000, so 30 means a
		// refresh 30000 ms after the show, and 0 or less turns refreshing off.
		mConfigItem.setRequestFrequency(item.getJsonObject("data").getInt("frequency"));
		requestAdInfo();
	}

	private void requestAdInfo() {
		RmobLogUtils.d("interstitialService requestAdInfo");
		RmobServiceProvider.requestInterstitisalAd(mActivity, mPositionId, new RmobResponse() {
			@Override
			public void onReceive(Object result) {
				if (result instanceof JsonObject) {
					mHandler.obtainMessage(REQUEST_AD_SUCCESS, result).sendToTarget();
				}
			}
		});
	}

	private InteratitialAdModel parseAdData(JsonObject json) {
		if (json.getInt("result") != 1) {
			fail(getErrorMessage(json));
			return null;
		}
		InteratitialAdModel model = new InteratitialAdModel();
		model.result = 1;
		model.adData = json.getString("data");
		model.adId = json.getString("id");
		model.appId = json.getString("appId");
		model.appName = json.getString("appName");
		model.adWidth = json.getInt("width");
		model.adHeight = json.getInt("height");
		return model;
	}

	/**
	 * A refused request carries error_msg (the connection's own error answer too) or desc.
	 */
	private String getErrorMessage(JsonObject json) {
		if (json.contains("error_msg")) {
			return json.getString("error_msg");
		}
		return json.getString("desc");
	}

	private void loadAd(InteratitialAdModel model) {
		mAdData = model;
		// The web view is created once and sized from the first ad's width and height. Later ads
		// reuse it until the overlay is detached, and only a configuration change resizes it.
		if (mAdView == null) {
			int[] size = fitAdSize();
			mAdView = new AderWebView(mActivity, size[0], size[1], mPositionId);
			mAdView.setListener(this);
			mAdView.setAdClickListener(mClickListener);
		}
		mAdView.loadUrl(model);
	}

	/**
	 * The ad's size in dp, scaled down to fit inside the screen and the ad's frame.
	 */
	private int[] fitAdSize() {
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		// Works in pixels and needs mAdData, which loadAd assigns before calling here. Example: a
		// 320x50 ad at density 2 is 640x100 px. On a 600x1000 px screen with FRAME_SIZE 10, scale
		// is min(1, 580/640, 980/100) = 0.906, which gives 580x90. The cap at 1 keeps small ads
		// from being enlarged.
		float width = mAdData.adWidth * dm.density;
		float height = mAdData.adHeight * dm.density;
		float scale = Math.min(1f, Math.min((dm.widthPixels - 2 * AderWebView.FRAME_SIZE) / width,
				(dm.heightPixels - 2 * AderWebView.FRAME_SIZE) / height));
		return new int[] { (int) (width * scale), (int) (height * scale) };
	}

	private void scheduleRefresh() {
		if (mConfigItem != null && mConfigItem.getRequestFrequency() > 0) {
			// Show and every refreshed page both call this, and removing the pending message first
			// keeps at most one refresh queued.
			mHandler.removeMessages(REQUEST_AD_TYPE);
			mHandler.sendEmptyMessageDelayed(REQUEST_AD_TYPE, mConfigItem.getRequestFrequency() * 1000);
		}
	}

	private void fail(String reason) {
		mShowWhenReady = false;
		if (mScreenListener != null) {
			mScreenListener.onFail(reason);
		}
	}

	/**
	 * AderWebView shows a loaded page only after it has requested the report address.
	 */
	private boolean hasVisibleAd() {
		for (int i = 0; i < mAdView.getChildCount(); i++) {
			if (mAdView.getChildAt(i).getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	private void reportFirstShow() {
		RmobServiceProvider.reportFirstShow(mActivity, mAdData.adId, mPositionId,
				RmobDeviceInfo.mAdMode, new RmobResponse() {
					@Override
					public void onReceive(Object result) {
						RmobLogUtils.d("--- interstitial reportFirstShow ---");
					}
				});
	}

	@Override
	public void onPageFinished() {
		// While showing, a finished page is a refreshed ad. Otherwise the first finished page with
		// a visible child marks readiness, and the !mIsReady check keeps onReady from firing twice
		// for one load.
		if (mIsShowing) {
			// A refreshed ad has loaded; ask for the next one.
			scheduleRefresh();
		} else if (!mIsReady && hasVisibleAd()) {
			mIsReady = true;
			if (mScreenListener != null) {
				mScreenListener.onReady();
			}
			if (mShowWhenReady) {
				showInterstitialAdOnly();
			}
		}
	}

	@Override
	public void onReceiveError(String errorReason) {
		RmobLogUtils.w("插屏广告加载失败");
		fail(errorReason);
	}

	/**
	 * 关闭按钮
	 */
	@Override
	public void onAdViewClose() {
		// The click listener hears of the close before the close report is sent; the report's
		// answer is only logged.
		if (mClickListener != null) {
			mClickListener.onAdCloseClick();
		}
		RmobServiceProvider.reportAdClose(mActivity, mPositionId, mAdData.adId, false,
				new RmobResponse() {
					@Override
					public void onReceive(Object response) {
						RmobLogUtils.d("interstitial close report");
					}
				});
		((ViewGroup) mInterstitialView.getParent()).removeView(mInterstitialView);
	}

	@Override
	public void onDetachInterstitialAd(AderInterstitialAdView adView) {
		if (mAdView != null) {
			mAdView.removeAllViews();
			mAdView = null;
		}
		// Dropping every pending message cancels a queued refresh and any config or ad answer
		// still waiting, so nothing is loaded into the cleared view.
		mHandler.removeCallbacksAndMessages(null);
		mInterstitialView = null;
		// With both flags cleared and mAdView null, the next load creates a fresh web view sized
		// for its own ad.
		mIsReady = false;
		mIsShowing = false;
		if (mScreenListener != null) {
			mScreenListener.onDismiss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Refits the ad to the new screen size; skipped until the first ad has arrived.
		if (mAdView != null && mAdData != null) {
			int[] size = fitAdSize();
			mAdView.resetWebViewSize(size[0], size[1]);
		}
	}

	/**
	 * Message codes handled by mHandler.
	 */
	private static final int CONFIG_RESULT = 0;
	private static final int REQUEST_AD_TYPE = 1;
	private static final int REQUEST_AD_SUCCESS = 2;

	private static final int AD_VIEW_ID = 0x7f0a0001;
	private static final int CLOSE_BUTTON_SIZE = 30; // dp
	private static final int DIM_COLOR = Color.argb(0x99, 0, 0, 0);

	private Activity mActivity;
	private Handler mHandler;
	private String mPositionId;
	private RmobConfigItem mConfigItem;
	private InteratitialAdModel mAdData;
	private AderWebView mAdView;
	private AderInterstitialAdView mInterstitialView;
	private RmobScreenListener mScreenListener;
	private RmobAdClickListener mClickListener;
	/**
	 * mIsReady means a finished page waits in mAdView, mIsShowing means the overlay is on screen,
	 * and mShowWhenReady means show as soon as mIsReady becomes true.
	 */
	private boolean mIsReady = false;
	private boolean mIsShowing = false;
	private boolean mShowWhenReady = false;
}
