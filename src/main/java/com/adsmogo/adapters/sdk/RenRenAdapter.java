/*
 * Connects the RenRen banner SDK to the AdsMogo mediation framework. handle() resolves the config
 * interface, activity and config center through weak references, builds an RmobSDKView from the
 * ration's JSON key and adds it, centred, to the mogo container. The SDK callbacks, the framework
 * timeout and any exception all lead to sendResult. sendResult stops the timer and reports to
 * adsMogoCoreListener at most once, because it then drops that listener. finish() stops the banner
 * service and closes the AdManager.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.L;
import com.meltavex.rmob.banner.RmobListener;
import com.meltavex.rmob.banner.RmobSDKView;
import com.meltavex.rmob.base.manager.AdManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 人人接入50广告。
 * 
 * @ClassName: RenRenAdapter
 */
public class RenRenAdapter extends AdsMogoAdapter {

    /**
     * Filled in by handle() and read later by sendResult and finish; while activity is still null,
     * sendResult reports nothing.
     */
    private AdsMogoConfigCenter configCenter;
    /** 上下文 activity. */
    private Activity activity;

    private AdsMogoConfigInterface adsMogoConfigInterface;
    /** banner view. */
    private RmobSDKView bannerView;
    /** 像素 密度 */
    private double density;
    /** The px50. */
    private double px50;
    /** The px320. */
    private double px320;

    /**
     * 構造函数。
     * 
     * @param adsMogoConfigInterface
     *            the ads mogo config interface
     * @param ration
     *            the ration
     */
    public RenRenAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
        super(adsMogoConfigInterface, ration);
    }

    /**
     * 请求并展示banner广告。
     */
    @Override
    public void handle() {
        L.i("AdsMOGO SDK", "renren sdk Banner handle");
        // Each missing reference ends handle() silently: no result is sent and the timer has not
        // been started.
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
        density = AdsMogoScreenCalc.getDensity(adsMogoConfigInterfaceReference.get().getActivityReference()
                .get());
        try {
            // Only config ad type 2 is accepted. Any other type fails at once, before the timer
            // starts.
            if (configCenter.getAdType() != 2) {
                L.e("AdsMOGO SDK", "renren sdk Banner nonsupport type");
                sendResult(false, null);
                return;
            }
            // The timer starts before any SDK work, so requestTimeOut can fail the request if
            // neither onShow nor onFail ever arrives.
            startTimer();
            AdManager.getInstance(activity);

            // The ration key must be JSON with the fields "publisher ID" (with the space) and
            // "adzoneid". A missing field throws a JSONException, which the catch below turns into
            // a failure.
            JSONObject jsonObject = new JSONObject(getRation().key);
            String publisherId = jsonObject.getString("publisher ID");
            String positionId = jsonObject.getString("adzoneid");
            bannerView = new RmobSDKView(activity);
            // Boolean.valueOf yields true only for the string "true", ignoring case; null or any
            // other text means production mode.
            bannerView.startService(publisherId, positionId, Boolean.valueOf(getRation().testmodel));
            // onShow reports success with the banner view. onFail reports failure with the same
            // view. Whichever arrives first wins, because sendResult then clears the listener.
            bannerView.setListener(new RmobListener() {

                @Override
                public void onShow(int code) {
                    L.d_developer("AdsMOGO SDK", "renren SDK banner onShow");
                    sendResult(true, bannerView);
                }

                @Override
                public void onFail(String msg) {
                    L.e("AdsMOGO SDK", "renren SDK banner onFail msg:" + msg);
                    sendResult(false, bannerView);
                }
            });
            // 两种尺寸下都用WRAP_CONTENT
            if (configCenter.getAdSize() == 3) {
                px320 = RelativeLayout.LayoutParams.WRAP_CONTENT;
                px50 = RelativeLayout.LayoutParams.WRAP_CONTENT;
            } else if (adsMogoConfigInterface.getIsOtherSizes()) {
                px320 = RelativeLayout.LayoutParams.WRAP_CONTENT;
                px50 = RelativeLayout.LayoutParams.WRAP_CONTENT;
            } else {
                sendResult(false, null);
                return;
            }
            // px320 and px50 hold WRAP_CONTENT (-2) as doubles, so the int casts give back exactly
            // -2.
            RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams((int) (px320),
                    (int) (px50));
            adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            adsMogoConfigInterface.addMogoView(bannerView,adViewLayoutParams);
            
        } catch (Exception e) {
            L.e("AdsMOGO SDK", "exception e:" + e.getMessage());
            sendResult(false, null);
        }

    }

    /**
     * Send result.
     * 
     * @param isSucceed the is succeed
     * @param adView the ad view
     */
    private void sendResult(boolean isSucceed, ViewGroup adView) {
        // The timer is stopped first, on every path, so a timeout cannot fire after a result has
        // already been decided.
        shoutdownTimer();
        // If handle() returned before setting activity, or the activity is finishing, the result
        // is dropped without being reported.
        if (activity == null) { return; }
        if (!activity.isFinishing()) {
            if (adsMogoCoreListener != null) {
                if (!isSucceed) {
                    // On failure the interstitial close listener is also cleared before the core
                    // listener is told.
                    if (adsMogoInterstitialCloseedListener != null) {
                        adsMogoInterstitialCloseedListener = null;
                    }
                    adsMogoCoreListener.requestAdFail(adView);

                } else {
                    adsMogoCoreListener.requestAdSuccess(adView,getRation().type);
                }
                // The listener is cleared so that only the first of success, failure, timeout or
                // exception reaches it; later calls only stop the timer.
                adsMogoCoreListener = null;
            }
        }
    }

    /** 超时 */
    @Override
    public void requestTimeOut() {
        super.requestTimeOut();
        L.e("AdsMOGO SDK", "renren sdk Banner Time out");
        // bannerView is null if handle() failed before creating it, so requestAdFail can receive
        // null.
        sendResult(false, bannerView);
    }

    /**
     * Click.
     * 
     * @return the ration
     */
    @Override
    public Ration click() {
        return getRation();
    }

    /** 广告关闭 ，释放内存 */
    @Override
    public void finish() {
        // Any exception from stopping the service or closing the AdManager is printed and
        // swallowed, so finish() never throws.
        try {
            if (bannerView != null) {
                bannerView.stopService();
            }
            AdManager.getInstance(activity).close();
           
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearCache() {
        super.clearCache();
    }

}
