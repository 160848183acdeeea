/*
 * Full-screen ad detail page that reads the ad URL, ad id and app name from the launching Intent.
 * It shows the URL in a JavaScript-enabled WebView, or a blank view when the URL is empty, and
 * lays a bottom bar of back, forward, reload and close icons over it. The WebView client keeps
 * ordinary links inside the page, hands .apk links to DownloadManager and closes, and turns tel:
 * links into a confirm-then-dial dialog. The first finished page load, or the first confirmed
 * call, sends one load-finish report to the server, guarded by the shared isReport flag.
 */
package com.meltavex.rmob.base.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.network.RmobResponse;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.network.download.AppDownloadListener;
import com.meltavex.rmob.base.network.download.DownloadManager;
import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.utils.RmobSecureKits;

import java.io.InputStream;

/**
 * 广告详情页
 * 
 * 
 */
public class RmobAdAcitivity extends Activity {

    /**
     * Null when mAdUrl is empty, since createAdWebview then never runs; every use checks for that.
     */
    private WebView mAdDetailWebview;
    private RelativeLayout mAdDetialLayout;
    private String mAdUrl;
    private String mAdId;
    /**
     * getExtra overwrites this default with the app_name extra, which is null when the Intent
     * lacks it.
     */
    private String mAppName = "abc";
    private Activity mActivity;
    private DownloadManager mDownloadManager;
    /**
     * Set true as soon as a report is sent, so onPageFinished and the call dialog report at most
     * once per activity instance.
     */
    private boolean isReport = false;
    /**
     * Created in showContent after the WebView starts loading; progress callbacks arrive later on
     * the main thread, once onCreate has finished.
     */
    private ProgressBar progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdDetialLayout = new RelativeLayout(this);
        setContentView(mAdDetialLayout);
        mActivity = this;
        mDownloadManager = DownloadManager.getInstance(this);
        // getExtra must run before showContent, which picks the web view or the blank view from
        // mAdUrl; addActionButton runs last so the bar, added after the content, is drawn above it
        // at the bottom of the RelativeLayout.
        getExtra();
        showContent();
        addActionButton();
    }

    private void getExtra() {
        Intent argsIntent = getIntent();
        mAdUrl = argsIntent.getStringExtra("ad_url");
        mAdId = argsIntent.getStringExtra("ad_id");
        mAppName = argsIntent.getStringExtra("app_name");
    }

    private void showContent() {
        View contentView;
        // An empty or missing ad_url gives a plain empty View, so the page shows only the bar.
        if (TextUtils.isEmpty(mAdUrl)) {
            contentView = getErrorView();
        } else {
            createAdWebview();
            contentView = mAdDetailWebview;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(params);
        mAdDetialLayout.addView(contentView);
        // A 3dp bar added after the content view so it draws on top of the page; it stays hidden
        // until loading progress is reported.
        progressbar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);

        progressbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Methods.dp2px(mActivity,
                3)));
        progressbar.setVisibility(View.GONE);
        mAdDetialLayout.addView(progressbar);
    }

    private void addActionButton() {
        LinearLayout actionArea = new LinearLayout(this);
        actionArea.setBackgroundColor(0xFF3C3A3A);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mAdDetialLayout.addView(actionArea, params);
        actionArea.setPadding(0, Methods.dp2px(this, 10), 0, Methods.dp2px(this, 10));
        // All four icons share these params: a 30dp square base size with equal weight, so each
        // takes 30dp plus a quarter of the bar's leftover width.
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(Methods.dp2px(mActivity, 30),
                Methods.dp2px(mActivity, 30));
        viewParams.weight = 1.0f;
        try {
            ImageView back = new ImageView(this);
            // Each icon is looked up on the class path first and, when that yields null, in the
            // app's assets through Methods.readResourceFromAssets.
            InputStream backInputStream = this.getClass().getClassLoader()
                    .getResourceAsStream("webview_bar_back.png");
            if (backInputStream == null) {
                backInputStream = Methods.readResourceFromAssets(this, "webview_bar_back.png");
            }
            // The drawable decodes the stream when it is constructed, which is why closing the
            // stream on the next line does not blank the icon.
            BitmapDrawable backDrawable = new BitmapDrawable(backInputStream);
            backInputStream.close();
            back.setImageDrawable(backDrawable);

            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // No ad URL gives the error view and no web view.
                    if (mAdDetailWebview != null && mAdDetailWebview.canGoBack()) {
                        mAdDetailWebview.goBack();
                    }
                }
            });

            ImageView forward = new ImageView(this);
            InputStream forwardInputStream = this.getClass().getClassLoader()
                    .getResourceAsStream("webview_bar_next.png");
            if (forwardInputStream == null) {
                forwardInputStream = Methods.readResourceFromAssets(this, "webview_bar_next.png");
            }
            BitmapDrawable forwardDrawable = new BitmapDrawable(forwardInputStream);
            forwardInputStream.close();
            forward.setImageDrawable(forwardDrawable);
            forward.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mAdDetailWebview != null && mAdDetailWebview.canGoForward()) {
                        mAdDetailWebview.goForward();
                    }
                }
            });

            ImageView refresh = new ImageView(this);
            InputStream refreshInputStream = this.getClass().getClassLoader()
                    .getResourceAsStream("webview_bar_refresh.png");
            if (refreshInputStream == null) {
                refreshInputStream = Methods.readResourceFromAssets(this, "webview_bar_refresh.png");
            }
            BitmapDrawable refreshDrawable = new BitmapDrawable(refreshInputStream);
            refreshInputStream.close();
            refresh.setImageDrawable(refreshDrawable);

            refresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mAdDetailWebview != null) {
                        mAdDetailWebview.reload();
                    }
                }
            });

            ImageView close = new ImageView(this);
            InputStream closeInputStream = this.getClass().getClassLoader()
                    .getResourceAsStream("webview_bar_close.png");
            if (closeInputStream == null) {
                closeInputStream = Methods.readResourceFromAssets(this, "webview_bar_close.png");
            }
            BitmapDrawable closeDrawable = new BitmapDrawable(closeInputStream);
            closeInputStream.close();
            close.setImageDrawable(closeDrawable);
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Ending the activity leads to onDestroy, which frees the WebView.
                    finish();
                }
            });
            // Icons join the bar only here, after all four have loaded, so an exception anywhere
            // above leaves the bar empty but still shown with its padding.
            actionArea.addView(back, viewParams);
            actionArea.addView(forward, viewParams);
            actionArea.addView(refresh, viewParams);
            actionArea.addView(close, viewParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View getErrorView() {
        return new View(this);
    }

    private void createAdWebview() {
        mAdDetailWebview = new WebView(this);
        mAdDetailWebview.getSettings().setJavaScriptEnabled(true);

        mAdDetailWebview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                RmobLogUtils.d(" RmobAdAcitivity WebView shouldOverrideUrlLoading() URL: " + url);

                // Always returns true, so the WebView never navigates by itself: .apk links start
                // a download and close the page, tel: links open the call dialog, and anything
                // else is loaded into this same WebView. The .apk test is case-sensitive, so a
                // link ending in .APK is loaded as a page.
                if (url.endsWith(".apk")) {
                    downloadApp(url);
                    finish();
                } else if (url.startsWith("tel:")) {
                    doCallAction(url);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {

                // Runs for every finished page, including later links, but the flag lets only the
                // first one report.
                if (!isReport) {
                    RmobLogUtils.d("------------ RmobAdAcitivity WebView onPageFinished ------------- URL: " + url);
                    RmobLogUtils.d("------------ RmobAdAcitivity reportWebViewLoadFinish");
                    reportWebViewLoadFinish();
                }
                super.onPageFinished(webView, url);
            }
        });

        mAdDetailWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // At 100 the bar hides; below that it is shown if hidden and set to the value,
                // which maps straight onto the bar's default 0 to 100 range.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                } else {
                    if (progressbar.getVisibility() == View.GONE)
                        progressbar.setVisibility(View.VISIBLE);
                    progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        mAdDetailWebview.loadUrl(mAdUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeAllViews then destroy releases the WebView; skipped when the blank view was used
        // and no WebView exists.
        if (mAdDetailWebview != null) {
            mAdDetailWebview.removeAllViews();
            mAdDetailWebview.destroy();
        }
    }

    private void doCallAction(String url) {
        // Splits at the first colon only, so "tel:123:4" yields "123:4"; that number is shown in
        // the confirm dialog and dialed if confirmed.
        final String phoneNumber = url.split(":", 2)[1];
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setMessage(String.format("请确定是否拨打该号码？\n%s", phoneNumber))
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling also closes the page, so either choice leaves the detail
                        // page.
                        dialog.dismiss();
                        finish();
                    }
                }).setPositiveButton("拨打", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A confirmed call counts as a load-finish report too, if no page finish
                        // has reported yet; it is sent before dialing and closing.
                        if (!isReport) {
                            reportWebViewLoadFinish();
                        }

                        Methods.makeCall(mActivity, phoneNumber);
                        dialog.dismiss();
                        finish();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Builds the download request from the Intent extras and the global RmobDeviceInfo.mAppId; the
     * saved name is the MD5 of the app name, so ads with the same app name get the same saved
     * name.
     */
    private void downloadApp(String url) {
        AppDownloadInfo info = new AppDownloadInfo();
        info.downloadUrl = url;
        info.appId = RmobDeviceInfo.mAppId;
        info.adId = mAdId;
        info.appName = mAppName;
        info.appSavedName = RmobSecureKits.MD5.getMD5(mAppName);
        mDownloadManager.download(info, new AppDownloadListener(this));
    }

    private void reportWebViewLoadFinish() {
        // Set before the request goes out, so any later trigger, even while the request is still
        // pending, is already blocked.
        isReport = true;
        RmobServiceProvider.reportWebViewLoadFinish(mActivity, mAdId, AdManager.getInstance(this).getAdPositionId(),
                RmobDeviceInfo.mAdMode, new RmobResponse() {
                    @Override
                    public void onReceive(Object result) {
                        // The response handler only inspects the reply: a JsonObject is read for
                        // its result field, with nothing further done whatever its value, and any
                        // other reply is logged.
                        if (result instanceof JsonObject) {
                            JsonObject obj = (JsonObject) result;
                            int reportResult = obj.getInt("result");
                            if (reportResult == 0) {
                                return;
                            }
                        } else {
                            RmobLogUtils.i("reportWebViewLoadFinish reportResult not obj" + result);
                        }

                    }
                });
    }
}
