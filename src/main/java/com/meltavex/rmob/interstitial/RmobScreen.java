/*
 * Entry point for interstitial ads: a constructor resolves the app id from the argument or from
 * the manifest meta-data rmob_appid, checks the listed permissions, picks a mode and builds an
 * RmobInterstitialService. Every other public method only forwards to that service, so if setup
 * stops early the service stays null; load, show and the listener setters then do nothing and
 * isReady returns false.
 */
package com.meltavex.rmob.interstitial;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobApplicationUtil;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.interstitial.service.RmobInterstitialService;

/**
 * 描述：插屏广告入口类
 * 
 */
public class RmobScreen {

    /**
     * 权限列表 INTERNET 访问网络的权限；ACCESS_NETWORK_STATE 访问网络连接的信息；ACCESS_WIFI_STATE
     * 访问WIFI的信息；READ_PHONE_STATE 读取手机状态；WRITE_EXTERNAL_STORAGE 写外部存储
     */
    private final String[] PERMISSION_LIST = { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE","android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Null when initialisation stopped on a missing app id or a failed permission check.
     */
    private RmobInterstitialService mService;

    /**
     * 构造方法
     * 
     * @param activity
     *            不能为空，与展示广告时的父窗口环境一致。
     * @param isTestMode
     *            当App处于测试时，需要设置为true。发布时，为false。
     * @param positionId 广告位ID    
     */
    public RmobScreen(Activity activity, Boolean isTestMode,String positionId) {
        // An empty pid tells initialRmob to take the app id from the manifest.
        initialRmob(activity, "", isTestMode,positionId);
    }

    /**
     * 构造方法，表明使用动态appid方式
     * 
     * @param activity
     *            不能为空，与展示广告时的父窗口环境一致。
     * @param isTestMode
     *            当App处于测试时，需要设置为true。发布时，为false。
     * @param pid
     *            appid
     * @param positionId
     *            广告位ID
     */
    public RmobScreen(Activity activity, Boolean isTestMode, String pid,String positionId) {
        initialRmob(activity, pid, isTestMode,positionId);
    }

    private void initialRmob(Activity activity, String pid, Boolean isTestMode,String positionId) {
        String appId = "";
        if (TextUtils.isEmpty(pid)) {
            // Whatever the rmob_appid meta-data holds is used; an empty or missing value stops
            // setup below with only a log line.
            appId = Methods.getAppLicationMetaData(activity, "rmob_appid");
        } else {
            appId = pid;
        }
        if (TextUtils.isEmpty(appId)) {
            Log.e("com.meltavex.rmob", "初始化失败，请检查传入参数是否正确！");
            return;
        } else {
            // The app id reaches AdManager before the permission check, so it stays set there even
            // when setup then stops; RmobDeviceInfo.mAppId is written only after both checks pass.
            AdManager.getInstance(activity).setAdAppId(appId);
        }

        if (!RmobApplicationUtil.checkApplictionPermissions(activity, PERMISSION_LIST)) {
            Log.e("com.meltavex.rmob", "请添加相关权限");
            return;
        }

        // isTestMode is unboxed, so passing null throws NullPointerException. Mode is "0" when
        // test mode is requested or the host app is debuggable, otherwise "1"; a release build
        // with isTestMode false gets "1".
        String mode;
        if (isTestMode) {
            mode = "0";
        } else if (RmobApplicationUtil.isApplicationDebugable(activity)) {
            mode = "0";
        } else {
            mode = "1";
        }

        RmobDeviceInfo.mAppId = appId;

        this.mService = new RmobInterstitialService(activity, positionId,mode);
    }

    /**
     * 加载广告
     */
    public void load() {
        if (this.mService != null) {
            this.mService.load();
        }
    }

    public boolean isReady() {
        if (this.mService != null) {
            return this.mService.isReady();
        }

        return false;
    }

    /**
     * 展示插屏广告
     */
    public void show() {
        if (this.mService != null) {
            this.mService.showInterstitialAd();
        }
    }

    /**
     * 直接展示广告，不调用load接口
     */
    public void showAdOlny() {
        if (this.mService != null) {
            this.mService.showInterstitialAdOnly();
        }
    }

    /**
     * When setup failed there is no service, so the listener is dropped without notice.
     */
    public void setAdListener(RmobScreenListener listener) {
        if (this.mService != null) {
            this.mService.setInterstitialListener(listener);
        }
    }
    
    public void setAdClickListener(final RmobAdClickListener listener) {
        if (this.mService != null) {
            this.mService.setInterstitialClickListener(listener);
        }
    }
}
