/*
 * Stand-in for the mediation host's adapter base class (the host SDK can't be had here): only the
 * members that the two adapters use. Its timers call requestTimeOut() on the main looper unless a
 * result stops them, and the send... methods hand each event to the listeners that the host set.
 */
package com.adsmogo.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;

public abstract class AdsMogoAdapter {

    /** The host's banner listener. */
    public interface AdsMogoCoreListener {
        void requestAdSuccess(ViewGroup adView, int type);

        void requestAdFail(ViewGroup adView);
    }

    /** The host's interstitial listener. */
    public interface AdsMogoInterstitialListener {
        void onInterstitialRequestResult(boolean isSucceed);

        void onInterstitialShowSucceed();

        void onInterstitialClickCount();
    }

    public interface AdsMogoInterstitialCloseedListener {
        void onInterstitialCloseed(boolean isAutoClose);
    }

    public static final int TIMEOUT = 30 * 1000;
    public static final int FULL_TIMEOUT = 30 * 1000;

    protected WeakReference<AdsMogoConfigInterface> adsMogoConfigInterfaceReference;
    protected AdsMogoCoreListener adsMogoCoreListener;
    protected AdsMogoInterstitialListener adsMogoInterstitialListener;
    protected AdsMogoInterstitialCloseedListener adsMogoInterstitialCloseedListener;

    private final Ration ration;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeOutTask = new Runnable() {
        @Override
        public void run() {
            requestTimeOut();
        }
    };

    public AdsMogoAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
        this.adsMogoConfigInterfaceReference = new WeakReference<AdsMogoConfigInterface>(adsMogoConfigInterface);
        this.ration = ration;
    }

    public void setAdsMogoCoreListener(AdsMogoCoreListener listener) {
        adsMogoCoreListener = listener;
    }

    public void setAdsMogoInterstitialListener(AdsMogoInterstitialListener listener) {
        adsMogoInterstitialListener = listener;
    }

    public void setAdsMogoInterstitialCloseedListener(AdsMogoInterstitialCloseedListener listener) {
        adsMogoInterstitialCloseedListener = listener;
    }

    public abstract void handle();

    public abstract Ration click();

    public abstract void finish();

    public Ration getRation() {
        return ration;
    }

    protected void startTimer() {
        shoutdownTimer();
        timerHandler.postDelayed(timeOutTask, TIMEOUT);
    }

    protected void startFullTimer() {
        shoutdownTimer();
        timerHandler.postDelayed(timeOutTask, FULL_TIMEOUT);
    }

    protected void shoutdownTimer() {
        timerHandler.removeCallbacks(timeOutTask);
    }

    public void requestTimeOut() {
        shoutdownTimer();
    }

    public void showInterstitialAd() {
    }

    public void clearCache() {
    }

    protected void sendInterstitialRequestResult(boolean isSucceed) {
        shoutdownTimer();
        if (adsMogoInterstitialListener != null) {
            adsMogoInterstitialListener.onInterstitialRequestResult(isSucceed);
        }
    }

    protected void sendInterstitialShowSucceed() {
        if (adsMogoInterstitialListener != null) {
            adsMogoInterstitialListener.onInterstitialShowSucceed();
        }
    }

    protected void sendInterstitialClickCount() {
        if (adsMogoInterstitialListener != null) {
            adsMogoInterstitialListener.onInterstitialClickCount();
        }
    }

    protected void sendInterstitialCloseed(boolean isAutoClose) {
        if (adsMogoInterstitialCloseedListener != null) {
            adsMogoInterstitialCloseedListener.onInterstitialCloseed(isAutoClose);
        }
    }
}
