/*
 * Connects the RenRen interstitial SDK to the AdsMogo framework in two phases. handle() checks the
 * ad type, starts the full-screen timer, builds an RmobScreen from the ration's JSON key, wires
 * its callbacks and calls load(). Readiness or failure is reported through
 * sendInterstitialRequestResult, and the framework's timeout also reports failure.
 * showInterstitialAd() is called later and displays the ad only if the screen reports ready.
 * Dismiss and close clicks report a close, and ad clicks are counted.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;
import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.interstitial.RmobAdClickListener;
import com.meltavex.rmob.interstitial.RmobScreen;
import com.meltavex.rmob.interstitial.RmobScreenListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 人人接入50插屏广告。
 * 
 * @ClassName: RenRenInterstitalAdapter
 */
public class RenRenInterstitalAdapter extends AdsMogoAdapter {

    private Activity activity;

    private AdsMogoConfigCenter configCenter;

    private AdsMogoConfigInterface adsMogoConfigInterface;

    private RmobScreen rmobScreen;

    /**
     * 構造函数。
     * 
     * @param adsMogoConfigInterface the ads mogo config interface
     * @param ration the ration
     */
    public RenRenInterstitalAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
        super(adsMogoConfigInterface, ration);
    }

    /** 加载插屏。 */
    @Override
    public void handle() {
        L.i("AdsMOGO SDK", "renren sdk Interstital handle");
        // As in the banner adapter, any missing reference ends handle() without reporting a result
        // or starting the timer.
        adsMogoConfigInterface = this.adsMogoConfigInterfaceReference.get();
        if (adsMogoConfigInterface == null) {
            return;
        }
        WeakReference<Activity> activityReference = adsMogoConfigInterface.getActivityReference();
        if (activityReference == null) {
            return;
        }
        activity = activityReference.get();
        if (activity == null) {
            return;
        }
        configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
        if (configCenter == null) {
            return;
        }
        try {
            // Only config ad type 128 is accepted; other types fail before the timer is started.
            if (configCenter.getAdType() != 128) {
                L.e("AdsMOGO SDK", "renren sdk Interstital nonsupport type");
                sendInterstitialRequestResult(false);
                return;
            }
            // Started before loading, so requestTimeOut can report failure if onReady or onFail
            // never arrives.
            startFullTimer();
            AdManager.getInstance(activity);
            // The key needs the "publisher ID" and "adzoneid" JSON fields; a missing field lands
            // in the catch as a failure.
            JSONObject jsonObject = new JSONObject(getRation().key);
            String publisherId = jsonObject.getString("publisher ID");
            String positionId = jsonObject.getString("adzoneid");
            // The test flag is parsed with Boolean.valueOf, so only "true" (any case) selects test
            // mode.
            rmobScreen = new RmobScreen(activity, Boolean.valueOf(getRation().testmodel), publisherId, positionId);
            // Both listeners are attached before load() so that every readiness, failure, dismiss
            // and click callback is caught.
            rmobScreen.setAdListener(new RmobScreenListener() {

                @Override
                public void onReady() {
                    L.d("AdsMOGO SDK", "RenRen SDK Interstital onReady");
                    sendInterstitialRequestResult(true);
                }

                @Override
                public void onFail(String reason) {
                    L.e("AdsMOGO SDK", "RenRen SDK Interstital onFail msg:" + reason);
                    sendInterstitialRequestResult(false);
                }

                @Override
                public void onDismiss() {
                    L.d("AdsMOGO SDK", "RenRen SDK Interstital onDismiss");
                    // onDismiss and onAdCloseClick both report a close with the same false
                    // argument, so a close is reported whichever path the SDK takes.
                    sendInterstitialCloseed(false);
                }
            });
            rmobScreen.setAdClickListener(new RmobAdClickListener() {
                
                @Override
                public void onAdCloseClick() {
                    L.d("AdsMOGO SDK", "RenRen SDK Interstital onAdCloseClick");
                    sendInterstitialCloseed(false);
                }
                
                @Override
                public void onAdClick() {
                    L.d("AdsMOGO SDK", "RenRen SDK Interstital onAdClick");
                    // Each ad click is counted through the framework.
                    sendInterstitialClickCount();
                }
            });
            if (rmobScreen != null) {
                rmobScreen.load();
            }
        } catch (Exception e) {

            L.e("AdsMOGO SDK", "renren sdk Interstital Exception e:" + e.getMessage());
            sendInterstitialRequestResult(false);
        }
    }

    /** 网络超时 */
    @Override
    public void requestTimeOut() {
        super.requestTimeOut();
        L.e("AdsMOGO SDK", "renren sdk Interstital Time out");
        sendInterstitialRequestResult(false);
    }

    /** 显示插屏 */
    @Override
    public void showInterstitialAd() {
        L.d("AdsMOGO SDK", "renren sdk Interstital show");
        // The activity is read again from the config interface stored by handle(). The local
        // variable shadows the field, so the field keeps whatever handle() set.
        WeakReference<Activity> activityReference = adsMogoConfigInterface.getActivityReference();
        if (activityReference == null) {
            return;
        }
        Activity activity = activityReference.get();
        if (activity == null) {
            return;
        }
        // A finishing activity makes the call return before anything is shown or reported.
        if (activity.isFinishing()) { return; }
        super.showInterstitialAd();
        // The ad is shown only when it was created and reports ready. Otherwise the show attempt
        // is reported as a failed request.
        if (rmobScreen != null && rmobScreen.isReady()) {
            rmobScreen.showAdOlny();
            sendInterstitialShowSucceed();
        } else {
            sendInterstitialRequestResult(false);
        }

    }

    /**
     * Click.
     * 
     * @return the ration
     */
    @Override
    public Ration click() {
        // Returns null, whereas the banner adapter returns its ration.
        return null;
    }

    /** 广告关闭，释放内存 */
    @Override
    public void finish() {
        try {
            // Only the AdManager is closed here; rmobScreen is left as it is. Exceptions are
            // printed and swallowed.
            AdManager.getInstance(activity).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   
}
