/*
 * Runs a banner ad inside a host ViewGroup. startService places an RmobView in the host; a config
 * request then fetches a refresh frequency and a close-button flag, after which ads are requested
 * and each finished page schedules the next request. Network replies post messages to mHandler,
 * which dispatches config failures, ad requests and ad arrivals. mBannerServiceStatus (stop,
 * running, pause) gates every request, and mTryCount is shared by config and ad failures, so the
 * third failure in a row stops the service. Window visibility and screen on/off events pause and
 * restart the refresh.
 */
package com.meltavex.rmob.banner.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.meltavex.rmob.banner.RmobListener;
import com.meltavex.rmob.banner.view.RmobView;
import com.meltavex.rmob.base.data.BaseAdModel;
import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.data.RmobConfigItem;
import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.network.RmobResponse;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.receiver.RmobScreenObserver;
import com.meltavex.rmob.base.receiver.RmobScreenStateListener;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.view.ViewTracker;
import com.meltavex.rmob.base.webview.RmobActionListener;

/**
 * Acts as the RmobActionListener of its own RmobView, so page-finished, error and close events
 * from the banner come back here.
 */
public class AderBannerService implements RmobActionListener {

	public AderBannerService(Context context) {
		mContext = context;
		// Handler() with no looper binds to the thread that builds the service, so every message
		// below runs on that thread in posting order.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CONFIG_FAILE:
					requestConfigFail();
					break;
				case REQUEST_AD_TYPE:
					requestAdInfo();
					break;
				case REQUEST_AD_SUCCESS:
					// A non-success reply yields null, so nothing is loaded; parseAdData may
					// already have counted the error through onReceiveError.
					mBannerData = parseAdData(msg.obj);
					if (mAdView != null && mBannerData != null) {
						mAdView.loadAd(mBannerData);
						// The show is reported only when the banner is on screen at the moment the
						// ad is loaded.
						if (ViewTracker
								.getInstance().isVisible(mAdView)) {
							RmobLogUtils
									.d("------ViewTracker.getInstance().isVisible()-------");
							reportFirstShow();
						}
					}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * A paused service also counts as running; only SERVICE_STOP returns false.
	 */
	public boolean serviceIsRuning() {
		return mBannerServiceStatus != SERVICE_STOP;
	}

	/**
	 * Position id and device info are set on every call, even when the service is already running
	 * and the rest is skipped. No config is requested here; the first request comes from
	 * updateAdWidht or from the first VISIBLE window change, whose day check sees mStartBannerTime
	 * of 0.
	 */
	public void startService(String positionId, String adMode,
			ViewGroup sdkView) {
		mPositionId = positionId;
		AdManager.getInstance(mContext).setAdPositionId(mPositionId);
		RmobDeviceInfo.mAdMode = adMode;
		RmobDeviceInfo.init(mContext);
		if (mBannerServiceStatus == SERVICE_STOP) {
			// A banner left from an earlier start goes first; while stopped, its detach does nothing.
			sdkView.removeAllViews();
			mBannerServiceStatus = SERVICE_RUNNING;
			RmobLogUtils.d("-------------------->");

			// Converts the height to pixels by density; at density 2.0 the banner is 100 px high.
			int height = (int) (BANNER_HEIGHT * RmobDeviceInfo.mDensity);
			mAdView = new RmobView(mContext, height, this, positionId);
			mAdView.setListener(this);
			mAdView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			sdkView.addView(mAdView, lp);
			sdkView.setVisibility(View.VISIBLE);

			registerScreenObserver();
		}
	}

	/**
	 * Drops the banner view, queued messages, config and counters, but keeps mBannerListener, so a
	 * later startService reports to the same listener.
	 */
	public void stopService() {
		RmobLogUtils.d(MOGOTAG, "Banner stopService");
		if (mBannerServiceStatus == SERVICE_STOP) {
			return;
		}
		RmobLogUtils.d("stopservice in");
		mBannerServiceStatus = SERVICE_STOP;
		if (mAdView != null) {
			mAdView.removeAllViews();
			mAdView = null;
		}
		resetService();
		mShowCount = 0;
		unregisterScreenObserver();
	}

	/**
	 * Acts only on a paused service; a running one is left alone, so a second call queues no extra
	 * refresh.
	 */
	public void restartService() {
		RmobLogUtils.d(MOGOTAG, "Banner restartService AND mBannerServiceStatus is " + mBannerServiceStatus);
		if (mBannerServiceStatus == SERVICE_STOP) {
			return;
		}
		if (mBannerServiceStatus == SERVICE_PAUSE) {
			RmobLogUtils.i("restart");
			mBannerServiceStatus = SERVICE_RUNNING;
			// 清空所有Message - 重置状态
			mHandler.removeCallbacksAndMessages(null);
			// Re-arms the refresh after the configured seconds; for example, frequency 30 gives
			// 30000 ms. With no config yet, nothing is queued.
			if (mConfigItem != null && mConfigItem.getRequestFrequency() > 0) {
				RmobLogUtils.d(MOGOTAG, "restartService sendEmptyMessageDelayed ");
				mHandler.sendEmptyMessageDelayed(REQUEST_AD_TYPE, mConfigItem
						.getRequestFrequency() * 1000);
			}
		}
	}

	/**
	 * Clearing the queue cancels a scheduled refresh or retry, and requestConfig and requestAdInfo
	 * refuse to run while paused.
	 */
	public void pauseService() {
		RmobLogUtils.d(MOGOTAG, "Banner PauseService");
		if (mBannerServiceStatus == SERVICE_STOP) {
			return;
		}
		if (mBannerServiceStatus != SERVICE_PAUSE) {
			RmobLogUtils.i("pause");
			mBannerServiceStatus = SERVICE_PAUSE;
			// 清空所有Message - 重置状态
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Starts a fresh config cycle and resets the day timer; it is ignored unless the service is
	 * running.
	 */
	public void updateAdWidht() {
		RmobLogUtils.d(MOGOTAG, "Banner updateAdWidht");
		requestConfig(true);
	}

	public void setBannerListener(RmobListener listener){
		mBannerListener = listener;
	}

	/** 清理资源 **/
	public void onDetachBannerAd() {
		// Unlike stopService, this leaves mAdView, mConfigItem and mTryCount in place, and it also
		// drops the listener.
		if (mBannerServiceStatus == SERVICE_STOP) {
			/** 已关闭广告，不进行任何操作 **/
			return;
		}
		mBannerServiceStatus = SERVICE_STOP;
		mBannerListener = null;
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		unregisterScreenObserver();

	}

	/**
	 * Shared by stopService and the daily reset. Clearing the config makes onPageFinished and
	 * restartService skip scheduling until a new config arrives.
	 */
	private void resetService() {
		// 清空所有Message - 重置状态
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mTryCount = 0;
		mConfigItem = null;
	}

	/**
	 * isUpdateStartTime is true for fresh cycles and false for retries, so retries keep counting
	 * the day from the first attempt.
	 */
	private void requestConfig(boolean isUpdateStartTime) {
		if (mBannerServiceStatus != SERVICE_RUNNING) {
			RmobLogUtils.i("sevice status not right:" + mBannerServiceStatus);
			return;
		}
		if (isUpdateStartTime) {
			mStartBannerTime = System.currentTimeMillis();
		}
		RmobServiceProvider.requestBannerConfig(mContext, mPositionId,
				new RmobResponse() {
					@Override
					public void onReceive(Object result) {
						// Any reply that is not a JsonObject, null included, goes down the
						// config-failure path.
						if (result instanceof JsonObject) {
							JsonObject configObject = (JsonObject) result;
							RmobLogUtils.d(configObject.toString());
							handleResponseConfig(configObject);
						} else {
							handleResponseConfig(null);
						}
					}

				});
	}

	private void handleResponseConfig(JsonObject item) {
		if (item == null) {
			mHandler.sendEmptyMessage(CONFIG_FAILE);
		} else {
			// Only result 1 is success; any other value passes desc to the listener and enters the
			// retry path.
			int result = item.getInt("result");
			if (result == 1) {
				// The close-button flag set below is read only in onPageFinished, after an ad page
				// has loaded.
				parseConfigData(item.getJsonObject("data"));
				boolean visible;
				int closeBtnOn = item.getInt("closeBtnOn");
				// closeBtnOn 0 shows the close button; any other value hides it.
				if (closeBtnOn == 0) {
					visible = true;
				} else {
					visible = false;
				}
				// 设置按钮显示或隐藏
				if (mConfigItem != null) {
					mConfigItem.setCloseBtnVisible(visible);
				}

			} else {
				String errorMessage = item.getString("desc");
				if(mBannerListener != null) mBannerListener.onFail(errorMessage);
				mHandler.sendEmptyMessage(CONFIG_FAILE);
			}
		}
	}

	private void parseConfigData(JsonObject configObject) {
		// An empty data object counts as a config failure and leaves mConfigItem unchanged.
		if (configObject.size() <= 0) {
			mHandler.sendEmptyMessage(CONFIG_FAILE);
			return;
		}
		mConfigItem = new RmobConfigItem();
		// Frequency is in seconds and is multiplied by 1000 wherever a refresh is scheduled; 0 or
		// less turns refresh off.
		mConfigItem.setRequestFrequency(configObject.getInt("frequency"));
		mHandler.sendEmptyMessage(REQUEST_AD_TYPE);
	}

	private void requestConfigFail() {
		// With MAX_REQUEST_TIMES at 3, the first two failures take mTryCount to 1 and 2 with a
		// retry each, and the third stops the service. Ad errors raise the same counter; only a
		// finished page or a reset clears it.
		mTryCount += 1;
		if (mTryCount >= MAX_REQUEST_TIMES) {
			Log.e("com.meltavex.rmob",
					"请求失败次数过多，关闭广告服务");
			stopService();
			mTryCount = 0;
		} else {
			requestConfig(false);
		}
	}

	private RmobScreenObserver mScreenObserver = null;

	/**
	 * The null check keeps repeated calls from creating a second observer;
	 * unregisterScreenObserver nulls it so the next start builds a new one.
	 */
	private void registerScreenObserver() {
		if (mScreenObserver == null) {
			mScreenObserver = new RmobScreenObserver(mContext);
			mScreenObserver.setScreenListener(new RmobScreenStateListener() {
				@Override
				public void onScreenOn() {
					doSomethingOnScreenOn();
				}

				@Override
				public void onScreenOff() {
					doSomethingOnScreenOff();
				}
			});
		}
	}

	private void unregisterScreenObserver() {
		if (mScreenObserver != null) {
			mScreenObserver.stopScreenListener();
		}
		mScreenObserver = null;
	}

	public void requestAdInfo() {
		RmobLogUtils.d("bannerService requestAdInfo");
		// A config reply that arrives after a pause still queues a request, and this check drops
		// it.
		if (mBannerServiceStatus != SERVICE_RUNNING) {
			RmobLogUtils.w("--- bannerService is not running. return ---");
			return;
		}
		RmobServiceProvider.requestBannerAd(mContext, mPositionId,
				new RmobResponse() {
					@Override
					public void onReceive(Object result) {
						// A reply that is not a JsonObject is dropped without counting a failure,
						// so no retry follows.
						if(result instanceof JsonObject){
							RmobLogUtils.d(result.toString());
							Message msg = new Message();
							msg.what = REQUEST_AD_SUCCESS;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
					}
				});
	}

	/**
	 * Returns null for any result other than 1; an error_msg in that reply goes through
	 * onReceiveError, raising the try count and possibly retrying.
	 */
	private BaseAdModel parseAdData(Object object) {
		BaseAdModel model = new BaseAdModel();
		JsonObject json = (JsonObject)object;
		model.result = json.getInt("result");
		if (model.result != 1) {
			if(json.contains("error_msg")) onReceiveError(json.getString("error_msg"));
			return null;
		}
		model.adData = json.getString("data");
		model.adId = json.getString("id");
		model.appId = json.getString("appId");
		model.appName = json.getString("appName");
		return model;
	}

	/**
	 * 窗口状态可见性
	 * 
	 * @param visibility
	 *            View.VISIBLE 或View.GONE
	 * @param aderSDKView
	 *            ViewGroup
	 */
	public void windowVisibilityChanged(int visibility, ViewGroup aderSDKView) {
		RmobLogUtils.i("##### windowVisibilityChanged {VISIBLE 0|GONE 8} ######: "
				+ visibility);
		RmobLogUtils.d(MOGOTAG, "##### windowVisibilityChanged {VISIBLE 0|GONE 8} ######: "
				+ visibility);
		// On VISIBLE, a paused service resumes, and a running one more than a day past
		// mStartBannerTime drops its config and fetches it again.
		if (visibility == View.VISIBLE) {
			restartService();
			mIsShow = true;

			// 当前时间距离上次时间巳超过一天
			if (mBannerServiceStatus == SERVICE_RUNNING) {
				long time = System.currentTimeMillis();
				// SWITCH_TO_DAYS is 86,400,000 ms, so 25 hours gives 1 and a refetch, while 23
				// hours gives 0. With mStartBannerTime still 0 the result is huge, and that is how
				// the first config gets fetched.
				long elapsedDays = (time - mStartBannerTime) / SWITCH_TO_DAYS;
				if (elapsedDays >= 1) {
					resetService();
					requestConfig(true);
				}
			}
		} else {
			RmobLogUtils.i("window gone");
			// A view with no parent has left the layout, so the service stops; INVISIBLE with a
			// parent changes only mIsShow.
			if (aderSDKView.getParent() == null) {
				RmobLogUtils.i("window gone and parent is null");
				stopService();
			} else if (visibility == View.GONE
					&& mBannerServiceStatus != SERVICE_STOP) {
				pauseService();
			}
			mIsShow = false;
		}
	}

	/**
	 * Screen events act only while the window was last reported visible; mIsShow starts true, so
	 * they also act before any visibility report.
	 */
	protected void doSomethingOnScreenOn() {
		RmobLogUtils.d(MOGOTAG, " doSomethingOnScreenOn -- mIsShow " + mIsShow);
		RmobLogUtils.i("view is show:" + mIsShow);
		if (!mIsShow)
			return;
		if (mBannerServiceStatus != SERVICE_STOP) {
			restartService();
		}
	}

	protected void doSomethingOnScreenOff() {
		RmobLogUtils.d(MOGOTAG, "doSomethingOnScreenOff -- mIsShow " + mIsShow);
		RmobLogUtils.i("view is show:" + mIsShow);
		if (!mIsShow)
			return;
		if (mBannerServiceStatus != SERVICE_STOP) {
			pauseService();
		}
	}

	/**
	 * Uses mBannerData set just before in the handler; the reply's result is only logged, with no
	 * further effect.
	 */
	private void reportFirstShow() {
		RmobServiceProvider.reportFirstShow(mContext, mBannerData.adId,
				mPositionId, RmobDeviceInfo.mAdMode, new RmobResponse() {
					@Override
					public void onReceive(Object result) {
						RmobLogUtils.d("--- reportFirstShow ---");
						if (result instanceof JsonObject) {
							JsonObject tempResult = (JsonObject) result;
							int reportResult = tempResult.getInt("result");
							if (reportResult == 0)
								return;
						} else {
							RmobLogUtils.i("reportFirstShow reportResult not obj"
									+ result);
						}
					}
				});
	}

	@Override
	public void onPageFinished() {
		RmobLogUtils.d(MOGOTAG, "Banner onPageFinished");
		RmobLogUtils.d("--- AderBannerService webViewAdLoadSuccess --- onPageFinished()");
		if (mBannerServiceStatus == SERVICE_RUNNING && mConfigItem != null
				&& mConfigItem.getRequestFrequency() > 0) {
			if (mConfigItem.getCloseBtnVisible()) {
				mAdView.showCloseButton();
			}
			// 处理广告刷新事件, 触发更新
			mHandler.sendEmptyMessageDelayed(REQUEST_AD_TYPE, mConfigItem
					.getRequestFrequency() * 1000);
			mTryCount = 0;
			mShowCount += 1;
			if (mBannerListener != null) {
				mBannerListener.onShow(mShowCount);
			}
		}
	}

	@Override
	public void onReceiveError(String errorMessage) {
		RmobLogUtils.w("广告请求失败");
		RmobLogUtils.d(MOGOTAG, "Banner onReceiveError 广告请求失败");
		mTryCount += 1;

		if (mBannerServiceStatus == SERVICE_RUNNING) {
			if (mTryCount < MAX_REQUEST_TIMES) {
				// 处理广告刷新事件, 触发更新
				mHandler.sendEmptyMessage(REQUEST_AD_TYPE);
			} else {
				if (mBannerListener != null) {
					mBannerListener.onFail(errorMessage);
				}
				stopService();
				mTryCount = 0;
			}
		}
	}

	@Override
	public void onAdViewClose() {
		AdManager.getInstance(mContext).reportState();
		stopService();
	}

	private static String MOGOTAG = "AdsMOGO SDK";
	private Context mContext;
	private Handler mHandler;
	private int mTryCount = 0;// 广告尝试加载次数
	private final long MAX_REQUEST_TIMES = 3;// 广告尝试加载次数;
	private long mStartBannerTime = 0;// 开始请求广告的开始时间
	private static final long SWITCH_TO_DAYS = 24 * 3600 * 1000;// 毫秒数转换成天的常量
	private final int BANNER_HEIGHT = 50; // 广告布局高度
	private static final int SERVICE_STOP = 0;
	private static final int SERVICE_RUNNING = 1;
	private static final int SERVICE_PAUSE = 2;

	/**
	 * Message codes for mHandler; they share values with the status constants but are only used as
	 * msg.what.
	 */
	private static final int CONFIG_FAILE = 0;
	private static final int REQUEST_AD_TYPE = 1;
	private static final int REQUEST_AD_SUCCESS = 2;

	private RmobConfigItem mConfigItem;
	private BaseAdModel mBannerData;

	private RmobView mAdView;
	private RmobListener mBannerListener;
	/**
	 * Holds SERVICE_STOP, SERVICE_RUNNING or SERVICE_PAUSE.
	 */
	private int mBannerServiceStatus = SERVICE_STOP;
	/**
	 * Last reported window visibility; only VISIBLE sets it true.
	 */
	private Boolean mIsShow = true;
	private String mPositionId;
	/**
	 * Counts pages finished since the last start; it is passed to onShow and reset by stopService.
	 */
	private int mShowCount = 0;
}
