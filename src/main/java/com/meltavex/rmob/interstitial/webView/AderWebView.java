/*
 * Shows interstitial ad HTML in two stacked WebViews inside a grey-framed layout. loadUrl writes
 * the first ad into mAdWebView and each later ad into whichever view is hidden. The shared client
 * sets hasReport when a page requests a resource at /prime/report, and onPageFinished then either
 * reveals the first view or calls changeAd to slide the new view in. http and https link taps open
 * RmobAdAcitivity instead of navigating; reset returns to the first-load state, and removeAllViews
 * destroys both views.
 */
package com.meltavex.rmob.interstitial.webView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.meltavex.rmob.base.data.BaseAdModel;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.webview.RmobActionListener;
import com.meltavex.rmob.base.webview.RmobAdAcitivity;
import com.meltavex.rmob.interstitial.RmobAdClickListener;

/**
 * 插屏广告的展示控件，使用两个WebView轮换展示广告
 * 
 * 
 */
public class AderWebView extends RelativeLayout {
	private Context mContext;
	/**
	 * mCurrentWebview is the view showing the ad; after the first load, loadUrl writes into the
	 * other view and changeAd flips it.
	 */
	private WebView mAdWebView, mAdWebView2, mCurrentWebview;
	private BaseAdModel mAdData;
	private boolean loadingFinished = true;
	private boolean redirect = false;
	private String mPositionId;
	/**
	 * 广告四周的边框宽度
	 */
	public static final int FRAME_SIZE = 6;
	private RmobActionListener mActionListener;

	public AderWebView(Context context, int adWidth, int adHeight, String positionId) {
		super(context);
		mContext = context;
		mPositionId = positionId;
		addAdWebview(adWidth, adHeight);
	}

	/**
	 * 追加两个WebView，进行广告的轮换展示
	 * 
	 * @param adWidth
	 *            广告的宽度
	 * @param adHeight
	 *            广告的高度
	 */
	private void addAdWebview(int adWidth, int adHeight) {

		mAdWebView = new WebView(mContext);
		LayoutParams lParams = new LayoutParams(adWidth, adHeight);
		mAdWebView.setLayoutParams(lParams);
		mAdWebView.getSettings().setJavaScriptEnabled(true);
		mAdWebView.setWebViewClient(new myWebViewClient());
		// 隐藏滚动条
		mAdWebView.setHorizontalScrollBarEnabled(false);
		mAdWebView.setVerticalScrollBarEnabled(false);
		mAdWebView2 = new WebView(mContext);
		mAdWebView2.setLayoutParams(lParams);
		mAdWebView2.getSettings().setJavaScriptEnabled(true); // 支持JS
		mAdWebView2.setWebViewClient(new myWebViewClient());
		// 隐藏滚动条
		mAdWebView2.setHorizontalScrollBarEnabled(false);
		mAdWebView2.setVerticalScrollBarEnabled(false);
		// Each view stays invisible until onPageFinished reveals it after its page has requested
		// the report path.
		mAdWebView.setVisibility(View.INVISIBLE);
		mAdWebView2.setVisibility(View.INVISIBLE);
		// 全透明背景
		mAdWebView.setBackgroundColor(Color.TRANSPARENT);
		mAdWebView2.setBackgroundColor(Color.TRANSPARENT);

		mCurrentWebview = mAdWebView;
		// The padding leaves a 6-pixel strip of the grey background on each side, so a 300 by 250
		// ad takes 312 by 262 with its frame.
		setPadding(FRAME_SIZE, FRAME_SIZE, FRAME_SIZE, FRAME_SIZE);
		setBackgroundColor(0xffcacaca);
		addView(mAdWebView);
		addView(mAdWebView2);
		// Nothing in this class makes the layout itself visible, so the owner has to.
		setVisibility(View.INVISIBLE);
	}

	public void resetWebViewSize(int width, int height) {
		// Only the WebViews are resized; the frame padding comes on top. The null check skips the
		// call once removeAllViews has destroyed the views.
		LayoutParams lParams = new LayoutParams(width, height);
		if (mAdWebView != null) {
			mAdWebView.setLayoutParams(lParams);
			mAdWebView2.setLayoutParams(lParams);
		}
	}

	public void setListener(RmobActionListener listener) {
		mActionListener = listener;
	}

	private RmobAdClickListener mAdClickListener;

	public void setAdClickListener(RmobAdClickListener listener) {
		mAdClickListener = listener;
	}

	/**
	 * 销毁广告时，先停止加载，再销毁WebView
	 */
	@Override
	public void removeAllViews() {
		RmobLogUtils.d("");
		if (mAdWebView != null) {
			// The client is cleared before stopLoading so that stopping the page cannot call back
			// into onPageFinished or onReceivedError and reach the listeners.
			mAdWebView.setWebViewClient(null);
			mAdWebView.stopLoading();
			mAdWebView.removeAllViews();
		}
		if (mAdWebView2 != null) {
			mAdWebView2.setWebViewClient(null);
			mAdWebView2.stopLoading();
			mAdWebView2.removeAllViews();
		}
		// Children are detached before destroy, and the fields are nulled afterwards so the null
		// checks here and in resetWebViewSize see the destroyed state.
		super.removeAllViews();
		// Destroy WebView
		if (mAdWebView != null) {
			mAdWebView.destroy();
			mAdWebView = null;
		}
		if (mAdWebView2 != null) {
			mAdWebView2.destroy();
			mAdWebView2 = null;
		}

	}

	/**
	 * 更换当前要展示的广告
	 */
	public void loadUrl(BaseAdModel adData) {
		mAdData = adData;
		// While isFirstLoad is true the ad goes into mAdWebView, which is current after
		// construction or reset; both views get software layers on API 11 and above.
		if (isFirstLoad) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mAdWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				mAdWebView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			// The markup is rendered inline under about:blank; the page stays hidden until
			// onPageFinished sees a report request.
			mAdWebView.loadDataWithBaseURL("about:blank", mAdData.adData,
					"text/html", "utf-8", null);
		} else {
			// 在后台的WebView中加载新广告
			if (mCurrentWebview == mAdWebView) {
				mAdWebView2.loadDataWithBaseURL("about:blank", mAdData.adData,
						"text/html", "utf-8", null);
			} else if (mCurrentWebview == mAdWebView2) {
				mAdWebView.loadDataWithBaseURL("about:blank", mAdData.adData,
						"text/html", "utf-8", null);
			}
		}
	}

	class myWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			RmobLogUtils.d("myWebViewClient shouldOverrideUrlLoading");
			// The click listener hears of every navigation the page attempts, before the scheme
			// decides whether it is handled.
			if (mAdClickListener != null) {
				mAdClickListener.onAdClick();
			}
			return handleWebviewAction(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			RmobLogUtils.d("myWebViewClient onPageStarted");
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			RmobLogUtils.d("onPageFinished" + Integer.toString(webView.getId())
					+ ":" + url);
			// 只有页面请求过上报地址后才展示广告
			if (hasReport) {
				hasReport = false;
				if (isFirstLoad) {
					isFirstLoad = false;
					mAdWebView.setVisibility(View.VISIBLE);
					// After a reset the other view may still show the last ad on top.
					mAdWebView2.setVisibility(View.GONE);
				} else {
					changeAd();
				}
			}
			RmobLogUtils.d("myWebViewClient onPageFinished");
			// This runs for every finished page, reported or not, so setListener must be called
			// before the first loadUrl.
			mActionListener.onPageFinished();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			RmobLogUtils.d("failed: " + failingUrl + ", error code: "
					+ errorCode + " [" + description + "]");
			RmobLogUtils.d("onReceivedError");
			mActionListener.onReceiveError(description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// Only the path is compared, so a report request on any host or with any query
			// matches, but /prime/report/ with a trailing slash does not.
			if ("/prime/report".equals(uri.getPath())) {
				hasReport = true;
			}
			super.onLoadResource(view, url);
		}
	}

	private boolean hasReport = false;

	/**
	 * 处理来自于广告的点击事件
	 * 
	 * @param url
	 */
	private boolean handleWebviewAction(String url) {
		boolean handled = false;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// "http" and "https" open the ad activity and stop the WebView from navigating. Any other
		// scheme, or none, returns false, and the WebView loads it itself.
		if ("http".equals(scheme) || "https".equals(scheme)) {
			handled = true;
			openWebView(url);
		}
		return handled;
	}

	/**
	 * 打开web网页
	 */
	private void openWebView(String url) {
		RmobLogUtils.d(" ------ openWebView Called URL is :------- " + url);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// mAdData is the model most recently passed to loadUrl, so a tap on the shown ad can carry
		// the appName and adId of one still loading in the hidden view.
		Intent intent = new Intent(mContext, RmobAdAcitivity.class);
		intent.putExtra("ad_url", url);
		intent.putExtra("app_name", mAdData.appName);
		intent.putExtra("ad_id", mAdData.adId);
		mContext.startActivity(intent);
	}

	/**
	 * Ad是否是第一次加载
	 */
	private boolean isFirstLoad = true;

	/**
	 * 切换到另一个WebView展示新加载的广告
	 */
	private void changeAd() {
		// Example: with mAdWebView current, mAdWebView2 slides in and becomes current, so the next
		// loadUrl targets mAdWebView.
		if (mCurrentWebview == mAdWebView) {
			adExchange(mAdWebView, mAdWebView2);
			mCurrentWebview = mAdWebView2;
		} else if (mCurrentWebview == mAdWebView2) {
			adExchange(mAdWebView2, mAdWebView);
			mCurrentWebview = mAdWebView;
		}
	}

	/**
	 * 更换WebView的时候，需要进行清理
	 * 
	 * @param oldWebview
	 * @param newWebview
	 */
	private void adExchange(WebView oldWebview, WebView newWebview) {
		AnimationSet animationSet = new AnimationSet(true);
		AnimationSet animationSet2 = new AnimationSet(true);

		// On X, RELATIVE_TO_SELF 1.0 to 0.0 moves the new view from one width right into place
		// over 1000 ms; the second animation moves the old view one width left.
		TranslateAnimation translationAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		translationAnimation.setDuration(1000);
		animationSet.addAnimation(translationAnimation);

		TranslateAnimation translationAnimation2 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		translationAnimation2.setDuration(1000);
		animationSet2.addAnimation(translationAnimation);

		newWebview.setVisibility(View.VISIBLE);
		newWebview.startAnimation(translationAnimation);
		oldWebview.startAnimation(translationAnimation2);

		// The old view is hidden as soon as its animation starts, and its cache, disk files
		// included, is cleared before loadUrl reuses it.
		oldWebview.setVisibility(View.GONE);
		oldWebview.clearCache(true);
	}

	/**
	 * 重置为第一次加载的状态
	 */
	public void reset() {
		// The next loadUrl again goes into mAdWebView and shows it without the slide animation, so
		// mAdWebView is current again.
		isFirstLoad = true;
		// hasReport is not cleared here, so a report seen before reset can still reveal the next
		// finished page.
		mCurrentWebview = mAdWebView;
	}
	
	public static final String IMAGE_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAABoAAAAaCAYAAACpSkzOAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyRpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoTWFjaW50b3NoKSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpCNDExNEFFNDVCRTMxMUUzQjRFRENCRTIwRUVEMjI0OSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDpCNDExNEFFNTVCRTMxMUUzQjRFRENCRTIwRUVEMjI0OSI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjg5REU1NEZGNUJFMzExRTNCNEVEQ0JFMjBFRUQyMjQ5IiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjg5REU1NTAwNUJFMzExRTNCNEVEQ0JFMjBFRUQyMjQ5Ii8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+TCUrigAAAlVJREFUeNq8Vs9rGkEUHkNWC8lqQcFTA2l6MSQpIh4UmnsO+Y/Egwc9Jpeemx5K8wcEcvIkqKAgEsFTfhA8RFAa12ijK0zfJzOyHXfjJib54LG7M2++b+fNm3njYUuCc+7Kz+OSD37rwjTRZpI9wLgLtUVCXrINsnAmk9mNx+NbgUDAj45er2dUKpXLdDp9QZ9tslvSG78kKp/IvlWr1R/j8djgDkAf+ZzAV4yZhlM1O6yQbefz+aPBYNDiLgFfjMFYcCwSQih3CoXCd/5CYCw4wPWU0Ab91TFfEuAAl5PQB7L94XB4t6wQcSA59sFpJ/SlXq//Ugc1Gg1eLBb5aDSaI0Qb+uCjAlzglEIrlrUJRyKRQzWWhmGwTqfDiJBRhs3a8Y429FGqz62B4Ap7CDLDAD2bze5pmqarA2KxGNN1nfX7/ZmYFEEb+uCjAlzgBDe+V0X7WjQa3bTdsV4vSyaTM2I8ASmSSCSYz+ez3SfE+RncCIyckfaR4Hg8CDE5MymCNicRQHBq1tC9OaSQeU9wclLXRF0zJwhO0yo0qNVq125EEC5rGNFHaW4rRJxX4Lae3ngmifRczbxSqTRNYSmC9VJ/IBgMTvusME2zT74H9FrEvpIzwtZtN5vNM/Wv/H4/C4VC/4nIBEHGoY9Kx9xsBFfbrlbJI6j9FkeQNeseyW4oVL+XzbByuXwKLhJ4fKrivkuZeLfCZ1fKT1yU8p+LSrnry0kul/uKswuXk8lkYna73T9UHlqpVMrV5eQ51y1dHJCa2A4g/Yvz9TWuW692gfwnwACza6PR6cXULgAAAABJRU5ErkJggg==";
}
