/*
 * A RelativeLayout that hosts a RenRen banner and delegates all ad work to an AderBannerService.
 * Every constructor stores the context, hides the view and creates the service. startService
 * resolves the app id, checks permissions, picks a test-mode flag and starts the service with this
 * view as its host. stopService stops the service and hides the view again. setListener and window
 * visibility changes are passed straight through to the service.
 */
package com.meltavex.rmob.banner;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.meltavex.rmob.banner.service.AderBannerService;
import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobApplicationUtil;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;

public class RmobSDKView extends RelativeLayout {
   
    /** 当前的AderBannerService实例 */
    private AderBannerService mBannerService;
  
    private Context mContext;
 
    /**
     * 要检查的权限列表
     */
    private final String[] PERMISSION_LIST = { "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    public RmobSDKView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // Only this constructor also sets a transparent background.
        this.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        setVisibility(View.GONE);
        initBannerService(context);
    }

    public RmobSDKView(Context context) {
        super(context);
        this.mContext = context;
        setVisibility(View.GONE);
        initBannerService(context);
    }

    public RmobSDKView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        this.mContext = context;
        setVisibility(View.GONE);
        initBannerService(context);
    }

    private void initBannerService(Context context) {
        mBannerService = new AderBannerService(context);
    }

    /**
     * 启动Banner广告服务
     * @param publisherId appid
     * @param positionId 广告片ID
     * @param isTestModel test or production
     */
    public void startService(String publisherId, String positionId,
            Boolean isTestModel) {

        String appId = "";

        // An empty or null publisherId makes the method fall back to the manifest meta-data key
        // "rmob_appid"; the two-argument overload passes "" to force this fallback.
        if (TextUtils.isEmpty(publisherId)) {

            appId = Methods.getAppLicationMetaData(mContext, "rmob_appid");
        } else {
            appId = publisherId;
        }
        // With no app id from either source, the method logs and returns; no listener callback is
        // made from here.
        if (TextUtils.isEmpty(appId)) {

            Log.e("com.meltavex.rmob", "启动广告服务失败，请在配置文件中设置appId");
            return;
        } else {

            // The app id is stored on the AdManager before the permission and running checks, so
            // it is kept even when those checks stop the start.
            AdManager.getInstance(mContext).setAdAppId(appId);
        }
        // 检查当前上下文是否包含了必须的权限
        if (!RmobApplicationUtil.checkApplictionPermissions(mContext,
                PERMISSION_LIST)) {

            Log.e("com.meltavex.rmob", "请添加相关权限");
            return;
        }

        // A repeated call while the service is already running is logged and ignored.
        if (mBannerService.serviceIsRuning()) {
            Log.e("com.meltavex.rmob", "广告后台服务已经启动！");
            return;
        }

        // The default is "1". It becomes "0" when isTestModel is true or when the app is
        // debuggable, so a debug build gets "0" even in production mode.
        String testMode = "1";

        if (isTestModel) {
            testMode = "0";
        } else if (RmobApplicationUtil.isApplicationDebugable(mContext)) {

            testMode = "0";
        }

        // Also kept in the static RmobDeviceInfo.mAppId, alongside the AdManager.
        RmobDeviceInfo.mAppId = appId;

        mBannerService.startService(positionId, testMode, this);
       
    }
    
    public void startService(String positionId,Boolean isTestModel) {

        startService("", positionId, isTestModel);
    }

    /**
     * 停止Banner广告服务
     */
    public void stopService() {

        // Stopping also hides the view; if mBannerService is null, nothing happens.
        if (mBannerService != null) {
            mBannerService.stopService();
            setVisibility(View.GONE);
        }
    }

    /**
     * 监听广告加载相关事件
     * @param aListener
     */
    public void setListener(RmobListener aListener) {
        if (mBannerService != null) {
            mBannerService.setBannerListener(aListener);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
    
        RmobLogUtils.d("-----RmobSDKView onWindowVisibilityChanged visibility ---- : "
                + visibility);
        if (mBannerService != null) {

            // Each window visibility change is passed on with this view, so the service can react
            // to the banner being hidden or shown.
            mBannerService.windowVisibilityChanged(visibility, this);
        }
    }
}
