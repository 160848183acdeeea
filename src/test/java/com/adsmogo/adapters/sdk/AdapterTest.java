/*
 * Drives the banner and interstitial adapters the way a mediation host would and checks the exact
 * sequence of events each one reports. The banner and interstitial helpers build an adapter on a
 * new MediationHost, attach listeners that append short strings to events, and call handle.
 * Renderer.runUntil lets asynchronous page work finish, and advance moves the main looper's clock
 * so refresh timers fire.
 */
package com.adsmogo.adapters.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.meltavex.rmob.banner.RmobSDKView;
import com.meltavex.rmob.interstitial.webView.AderInterstitialAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import standin.AndroidServices;
import standin.MediationHost;
import standin.Renderer;

/** Calls the adapters as the mediation host does, noting each event they report. */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {

    private AdServer server;
    private Activity activity;
    /**
     * Every host in creation order, so a test can check by index which views each adapter added.
     */
    private final List<MediationHost> hosts = new ArrayList<MediationHost>();
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, so its request counts start at zero.
        server = AdServer.start();
        AndroidServices.bindAdService();
        activity = AndroidServices.startVisible(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MediationHost host(int adType) {
        MediationHost host = new MediationHost(activity, adType);
        hosts.add(host);
        return host;
    }

    /**
     * An adapter needs both publisher ID and adzoneid in this key: the banner failure test drops
     * the zone and the interstitial failure test drops the publisher, and each gets a failure.
     */
    private static String key(String zone) {
        return "{\"publisher ID\":\"pub-1\",\"adzoneid\":\"" + zone + "\"}";
    }

    private RenRenAdapter banner(int adType, String key) {
        RenRenAdapter adapter = new RenRenAdapter(host(adType), MediationHost.ration(key));
        adapter.setAdsMogoCoreListener(new AdsMogoAdapter.AdsMogoCoreListener() {
            public void requestAdSuccess(ViewGroup adView, int type) {
                events.add("success " + type);
            }

            public void requestAdFail(ViewGroup adView) {
                events.add("fail");
            }
        });
        adapter.handle();
        return adapter;
    }

    private RenRenInterstitalAdapter interstitial(int adType, String key) {
        RenRenInterstitalAdapter adapter = new RenRenInterstitalAdapter(host(adType), MediationHost.ration(key));
        adapter.setAdsMogoInterstitialListener(new AdsMogoAdapter.AdsMogoInterstitialListener() {
            public void onInterstitialRequestResult(boolean isSucceed) {
                events.add("request " + isSucceed);
            }

            public void onInterstitialShowSucceed() {
                events.add("shown");
            }

            public void onInterstitialClickCount() {
                events.add("click");
            }
        });
        adapter.setAdsMogoInterstitialCloseedListener(new AdsMogoAdapter.AdsMogoInterstitialCloseedListener() {
            public void onInterstitialCloseed(boolean isAutoClose) {
                events.add("closed");
            }
        });
        adapter.handle();
        return adapter;
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theBannerAdapterReportsTheFirstShowOnceAndFinishStopsIt() {
        // Type 2 is the type the banner adapter accepts; success reports type 50, and the host
        // receives an RmobSDKView.
        RenRenAdapter adapter = banner(2, key("banner-1"));
        assertTrue(Renderer.runUntil(() -> events.contains("success 50")));
        assertTrue(hosts.get(0).addedViews.get(0) instanceof RmobSDKView);
        // After 30 s the banner refreshes and a second first-show report reaches /prime/active,
        // but requestAdSuccess must not be called again, so events still holds one entry.
        advance(30);
        assertTrue(Renderer.runUntil(() -> server.requests("/prime/active").size() == 2));
        assertEquals("[success 50]", events.toString());

        // After finish, 60 more seconds bring no third getBanner request, so finish also cancels
        // the refresh.
        adapter.finish();
        advance(60);
        assertEquals(2, server.requests("/prime/getBanner").size());
    }

    @Test
    public void theBannerAdapterReportsEachFailure() {
        // Ad type 128 and a key without adzoneid fail at once, so events is checked right away.
        // The unknown zone fails only after the server answers, hence runUntil.
        banner(128, key("banner-1"));
        assertEquals("[fail]", events.toString());
        banner(2, "{\"publisher ID\":\"pub-1\"}");
        assertEquals("[fail, fail]", events.toString());
        banner(2, key("no-such-zone"));
        assertTrue(Renderer.runUntil(() -> events.size() == 3));
        assertEquals("[fail, fail, fail]", events.toString());
        // This adapter has a valid key yet must also end in one fail within 30 s, and neither of
        // the first two hosts may have received a view.
        banner(2, key("banner-1"));
        advance(30);
        assertEquals("[fail, fail, fail, fail]", events.toString());
        assertEquals(0, hosts.get(0).addedViews.size() + hosts.get(1).addedViews.size());
    }

    @Test
    public void theInterstitialAdapterLoadsShowsAndPassesClicksAndCloses() {
        // Type 128 with the full-1 zone is the working interstitial case.
        RenRenInterstitalAdapter adapter = interstitial(128, key("full-1"));
        assertTrue(Renderer.runUntil(() -> events.contains("request true")));
        adapter.showInterstitialAd();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertTrue(overlay instanceof AderInterstitialAdView);

        // A link clicked inside the ad's web view gives the click event; tapping child 1, the
        // close button, gives closed.
        Renderer.click(Renderer.webViews(overlay).get(0), AdServer.HOST + "/detail/f201");
        ((ImageView) overlay.getChildAt(1)).performClick();
        assertTrue(Renderer.runUntil(() -> events.size() == 5));
        // The five events must arrive in exactly this order, with closed reported twice for the
        // one tap.
        assertEquals("[request true, shown, click, closed, closed]", events.toString());
        adapter.finish();
    }

    @Test
    public void theInterstitialAdapterReportsEachFailure() {
        // Type 2 and a key without publisher ID both fail before any server round trip, so events
        // is checked without waiting.
        interstitial(2, key("full-1"));
        interstitial(128, "{\"adzoneid\":\"full-1\"}");
        assertEquals("[request false, request false]", events.toString());
        interstitial(128, key("no-such-zone"));
        assertTrue(Renderer.runUntil(() -> events.size() == 3));
        // A show called before the ad is ready and one more fresh adapter must each still end in a
        // single request false within 30 s, for five entries in all.
        RenRenInterstitalAdapter notReady = interstitial(128, key("full-1"));
        notReady.showInterstitialAd();
        interstitial(128, key("full-1"));
        advance(30);
        assertEquals("[request false, request false, request false, request false, request false]",
                events.toString());
    }
}
