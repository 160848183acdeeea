/*
 * Shows banner HTML through two stacked WebViews used as a front and a back buffer, so a new ad
 * loads out of sight while the old one stays on screen. mCurrentWebview marks the front view, and
 * loadUrl writes the HTML into the other one. One myWebViewClient class serves both views and
 * shares the loadingFinished, redirect and hasReport flags. A load that fetches a resource with
 * the path /prime/report sets hasReport; when that page finishes, changeAd slides the back view
 * in, hides the old one and flips mCurrentWebview. Taps on http and https links open
 * RmobAdAcitivity instead of navigating the banner.
 */
package com.meltavex.rmob.banner.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.meltavex.rmob.base.data.BaseAdModel;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.utils.RmobSdkInfo;
import com.meltavex.rmob.base.webview.RmobActionListener;
import com.meltavex.rmob.base.webview.RmobAdAcitivity;

public class RmobWebView extends RelativeLayout {

	private RmobActionListener mActionListener;

	private WebView mWebView;

	private WebView mWebView2;

	/**
	 * True while no page load is in progress; together with redirect it keeps onPageFinished from
	 * calling the listener for intermediate loads.
	 */
	private boolean loadingFinished = true;

	/**
	 * Set when a new URL is requested before the previous load has finished, so the next
	 * onPageFinished is treated as part of a redirect chain.
	 */
	private boolean redirect = false;

	private Context mContext;

	private BaseAdModel mBannerAdData;

	private int widthMeasure = 0;

	private int heightMeasure = 0;

	/**
	 * Points at the WebView on screen; it starts as mWebView, so the first ad is loaded into
	 * mWebView2.
	 */
	private WebView mCurrentWebview;
	
	/**
	 * Set by onLoadResource when /prime/report is fetched and consumed by onPageFinished to
	 * trigger one swap; without it the newly loaded page stays hidden.
	 */
	private boolean hasReport = false;

	/**
	 * Static counter of /prime/report loads across all instances, used only in a log line.
	 */
	private static int count = 0;
	
	public RmobWebView(Context context,int width,int height) {
		super(context);
		RmobLogUtils.d("--- RmobWebView 构造函数---");
        mContext = context;
        mWebView = new WebView(context);
        // Both WebViews share these params with the given width and height, and both start
        // INVISIBLE until a swap makes one VISIBLE.
        LayoutParams lParams = new LayoutParams(width,
                height);
        mWebView.setLayoutParams(lParams);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new myWebViewClient());
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        mWebView2 = new WebView(context);
        mWebView2.setLayoutParams(lParams);
        mWebView2.getSettings().setJavaScriptEnabled(true);
        mWebView2.setWebViewClient(new myWebViewClient());
        mWebView2.setHorizontalScrollBarEnabled(false);
        mWebView2.setVerticalScrollBarEnabled(false);

        this.addView(mWebView);
        this.addView(mWebView2);

        mWebView.setVisibility(View.INVISIBLE);
        mWebView2.setVisibility(View.INVISIBLE);

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView2.setBackgroundColor(Color.TRANSPARENT);

        this.setBackgroundColor(Color.TRANSPARENT);

        mCurrentWebview = mWebView;
	}

	public void setListener(RmobActionListener listener) {
		mActionListener = listener;
	}

    @Override
    public void removeAllViews() {
    	
    	RmobLogUtils.d("");

        if(mWebView != null) {
            // Detaching the client first keeps callbacks such as onPageFinished from reaching
            // changeAd or the listener while the views are torn down.
            mWebView.setWebViewClient(null);
            mWebView.stopLoading();
            mWebView.removeAllViews();
        }
        if(mWebView2 != null) {
            mWebView2.setWebViewClient(null);
            mWebView2.stopLoading();
            mWebView2.removeAllViews();
        }
        // The views are removed from this layout before destroy is called, and the fields are then
        // set to null.
        super.removeAllViews();

        if(mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }

        if(mWebView2 != null) {
            mWebView2.destroy();
            mWebView2 = null;
        }
    }

    /**
     * Loads into whichever view is not current. Example: when current is mWebView the HTML goes to
     * mWebView2; after the swap, current becomes mWebView2 and the next call loads into mWebView.
     */
    public void loadUrl(BaseAdModel adData) {
        mBannerAdData = adData;
        if(mCurrentWebview == mWebView) {
            // about:blank serves as the base URL for relative links in the HTML; no history URL is
            // given.
            mWebView2.loadDataWithBaseURL("about:blank",mBannerAdData.adData, "text/html", "utf-8", null);
        } else if(mCurrentWebview == mWebView2) {
            mWebView.loadDataWithBaseURL("about:blank", mBannerAdData.adData, "text/html", "utf-8", null);
        }
    }

    private void changeAd() {
        if(mCurrentWebview == mWebView) {
            adExchange(mWebView,mWebView2);
            mCurrentWebview = mWebView2;
        } else if(mCurrentWebview == mWebView2) {
            adExchange(mWebView2,mWebView);
            mCurrentWebview = mWebView;
        }
    }

    private void adExchange(WebView oldWebview,WebView newWebview) {
        // 动画
        AnimationSet animationSet =new AnimationSet(true);
        AnimationSet animationSet2 =new AnimationSet(true);

        // Slides the incoming view from one own-height above its place (-1.0) down to it (0.0)
        // over 1000 ms.
        TranslateAnimation translationAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,0.0f
                ,Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF
                ,0.0f); // show
        translationAnimation.setDuration(1000);
        animationSet.addAnimation(translationAnimation);

        // Slides the outgoing view from its place (0.0) down by one own height (1.0) over 1000 ms.
        TranslateAnimation translationAnimation2 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF
                ,0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF,1.0f); // hide
        translationAnimation2.setDuration(1000);
        animationSet2.addAnimation(translationAnimation);
        
        newWebview.setVisibility(View.VISIBLE);
        // When RmobSdkInfo.SDK4MONGO is true no animation starts and the swap is immediate.
        if(!RmobSdkInfo.SDK4MONGO){
            newWebview.startAnimation(translationAnimation);
            oldWebview.startAnimation(translationAnimation2);
        }
        oldWebview.setVisibility(View.GONE);
        // clearCache(true) also removes disk cache files, not only the in-memory cache.
        oldWebview.clearCache(true);
    }


    class myWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (!loadingFinished) {
                redirect = true;
            }

            loadingFinished = false;


            RmobLogUtils.d("AdWebView:" + url);
            return handleWebviewAction(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            loadingFinished = false;
            RmobLogUtils.d("---WebViewClient onPageStarted---");
        }

        public void onPageFinished(WebView webView, String url) {
            RmobLogUtils.d("---WebViewClient onPageFinished--- " +  Integer.toString(webView.getId()));
            // If redirect is set, this finish only clears it and the listener waits for the next
            // finish; otherwise loadingFinished becomes true and the listener is called.
            if (!redirect) {
                loadingFinished = true;
            }

            if (loadingFinished && !redirect) {
                // hasReport is cleared before changeAd so that one report causes exactly one swap.
                if(hasReport) {
                	hasReport = false;
                	changeAd();
                }
                RmobLogUtils.d("WebViewClient onPageFinished");
                mActionListener.onPageFinished();
            } else {
                redirect = false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
            RmobLogUtils.d("---WebViewClient onReceivedError failed: " + failingUrl
                            + ", error code: " + errorCode + " [" + description
                            + "]");
            // The listener gets only the description, and errors from either WebView arrive here.
            mActionListener.onReceiveError(description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public void onLoadResource(WebView view, String url)
        {
            Uri uri = Uri.parse(url);
            RmobLogUtils.d("---WebViewClient onLoadResource URL---" + url);
            // Matches the path exactly on any host; the flag is shared, so a report from either
            // view arms the swap on the next finished page.
            if("/prime/report".equals(uri.getPath())) {
                RmobLogUtils.i("---Report count ---" + ++count);
                hasReport = true;
            }
            super.onLoadResource(view, url);
        }
    }

    private void openWebView(String url) {
        // TextUtils.isEmpty covers both null and empty URLs.
        if(TextUtils.isEmpty(url)) {
            return;
        }
        // The extras come from the model passed to the most recent loadUrl call.
        Intent intent = new Intent(mContext,RmobAdAcitivity.class);
        intent.putExtra("ad_url", url);
        intent.putExtra("app_name",mBannerAdData.appName);
        intent.putExtra("ad_id",mBannerAdData.adId);
        mContext.startActivity(intent);
    }

    private boolean handleWebviewAction(String data) {

        Uri uri = Uri.parse(data);
        String scheme = uri.getScheme();

        boolean isHandled = false;

        // "http" and "https" links open in RmobAdAcitivity and return true, so the banner does not
        // navigate. Any other scheme, or none, returns false and loads in place.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            openWebView(data);
            isHandled = true;
        }
        return isHandled;
    }

}
