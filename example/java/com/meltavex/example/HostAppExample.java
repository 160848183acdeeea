/*
 * Runs the sample host app as a single Robolectric test and prints each step. An activity lays out
 * a banner and waits for two shows. An interstitial is then loaded, shown and closed, and after
 * that the banner and interstitial mediation adapters are driven the same way. Every listener
 * callback goes through event, which prints it and records it in EVENTS. await spins the renderer
 * until the expected entry appears, so the steps run strictly in order. After each step the ad
 * server is asked for the answers it sent and the requests it received.
 */
package com.meltavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.sdk.RenRenAdapter;
import com.adsmogo.adapters.sdk.RenRenInterstitalAdapter;
import com.meltavex.rmob.banner.RmobListener;
import com.meltavex.rmob.banner.RmobSDKView;
import com.meltavex.rmob.interstitial.RmobScreen;
import com.meltavex.rmob.interstitial.RmobScreenListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import standin.AndroidServices;
import standin.MediationHost;
import standin.Renderer;

/**
 * The README's example. A host app's activity lays out a banner and starts it, then builds an
 * interstitial, loads it and shows it when ready; a mediation host then loads both adapters.
 * It runs under Robolectric against the stand-ins in stubs/ and prints what comes back at each
 * step. Run it with: mvn -B -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /**
     * Runs the test through JUnitCore so the example starts as a plain program, prints the trace
     * of each failure, and exits with 0 only when the test passed, so a calling script can rely on
     * the exit code.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostAppExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Every callback seen so far, in arrival order; static because the listeners live in the
     * nested activity and in anonymous classes, and never cleared, so an await also matches an
     * entry recorded earlier.
     */
    private static final List<String> EVENTS = new ArrayList<String>();

    private static void say(String line) {
        System.out.println(line);
    }

    private static void event(String event) {
        say("  <- " + event);
        EVENTS.add(event);
    }

    /**
     * A false result from Renderer.runUntil means the event never arrived, which fails the test
     * with the missing event's text.
     */
    private static void await(String event) {
        if (!Renderer.runUntil(() -> EVENTS.contains(event))) {
            throw new AssertionError("no " + event);
        }
    }

    /** The host app's activity: a banner at the bottom of its layout. */
    public static class HostActivity extends Activity {
        /**
         * Package-visible so run can stop the banner service after its second show.
         */
        RmobSDKView banner;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            RelativeLayout layout = new RelativeLayout(this);
            banner = new RmobSDKView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Full width, wrapped height and ALIGN_PARENT_BOTTOM make the banner a strip at the
            // foot of the layout.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout.addView(banner, params);
            setContentView(layout);
            // Each callback becomes an EVENTS entry, and run awaits the exact strings built here,
            // so changing their format breaks those awaits.
            banner.setListener(new RmobListener() {
                public void onShow(int code) {
                    event("banner onShow(" + code + ")");
                }

                public void onFail(String msg) {
                    event("banner onFail(" + msg + ")");
                }
            });
            banner.startService("pub-demo", "banner-1", true);
        }
    }

    @Test
    public void run() throws Exception {
        // The server is started and the ad service bound before the activity, because onCreate
        // already calls startService.
        AdServer server = AdServer.start();
        AndroidServices.bindAdService();
        say("ad server stand-in on 127.0.0.1:" + server.port());

        say("host app: banner for position banner-1");
        HostActivity activity = AndroidServices.startVisible(HostActivity.class);
        // onShow(1) means the first ad is on screen; by then the server has answered /prime/conf
        // and /prime/getBanner once each, and the next two lines print those answers.
        await("banner onShow(1)");
        say("  config: " + server.answers("/prime/conf").get(0));
        say("  ad: " + describe(server.answers("/prime/getBanner").get(0)));
        // Moves the main looper 30 s ahead so the refresh set by the configured frequency fires,
        // and a second getBanner answer brings onShow(2).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await("banner onShow(2)");
        say("  next ad after the frequency: " + describe(server.answers("/prime/getBanner").get(1)));
        activity.banner.stopService();

        say("host app: interstitial for position full-1");
        RmobScreen screen = new RmobScreen(activity, true, "pub-demo", "full-1");
        screen.setAdListener(new RmobScreenListener() {
            public void onReady() {
                event("interstitial onReady");
            }

            public void onFail(String reason) {
                event("interstitial onFail(" + reason + ")");
            }

            public void onDismiss() {
                event("interstitial onDismiss");
            }
        });
        screen.load();
        await("interstitial onReady");
        say("  ad: " + describe(server.answers("/prime/getFull").get(0)));
        screen.showAdOlny();
        // The overlay is the last child added to the activity's content frame, and its child 1 is
        // the close button, because the service adds the ad view first and the close image second.
        ViewGroup overlay = topView(activity);
        say("  shown: " + overlay.getClass().getSimpleName() + " over the activity");
        say("  the user taps its close button");
        ((ImageView) overlay.getChildAt(1)).performClick();
        await("interstitial onDismiss");
        // The close report carries the id of the ad that was shown, read from the request the
        // server recorded.
        say("  close report: " + server.requests("/prime/close").get(0).get("adid"));

        say("mediation host: banner adapter");
        // Ad type 2 is the one the banner adapter accepts; AdapterTest shows that type 128 makes
        // it fail at once.
        RenRenAdapter bannerAdapter = new RenRenAdapter(new MediationHost(activity, 2), MediationHost.ration(key("banner-1")));
        bannerAdapter.setAdsMogoCoreListener(new AdsMogoAdapter.AdsMogoCoreListener() {
            public void requestAdSuccess(ViewGroup adView, int type) {
                event("adapter requestAdSuccess(" + adView.getClass().getSimpleName() + ", " + type + ")");
            }

            public void requestAdFail(ViewGroup adView) {
                event("adapter requestAdFail");
            }
        });
        bannerAdapter.handle();
        // On success the adapter hands the host an RmobSDKView with type 50, so the awaited string
        // names both.
        await("adapter requestAdSuccess(RmobSDKView, 50)");
        bannerAdapter.finish();

        say("mediation host: interstitial adapter");
        // Ad type 128 for the interstitial adapter; AdapterTest shows that type 2 gives a failed
        // request.
        RenRenInterstitalAdapter fullAdapter = new RenRenInterstitalAdapter(new MediationHost(activity, 128),
                MediationHost.ration(key("full-1")));
        fullAdapter.setAdsMogoInterstitialListener(new AdsMogoAdapter.AdsMogoInterstitialListener() {
            public void onInterstitialRequestResult(boolean isSucceed) {
                event("adapter request result " + isSucceed);
            }

            public void onInterstitialShowSucceed() {
                event("adapter show succeeded");
            }

            public void onInterstitialClickCount() {
                event("adapter click");
            }
        });
        fullAdapter.setAdsMogoInterstitialCloseedListener(new AdsMogoAdapter.AdsMogoInterstitialCloseedListener() {
            public void onInterstitialCloseed(boolean isAutoClose) {
                event("adapter closed");
            }
        });
        fullAdapter.handle();
        await("adapter request result true");
        // Shows the ready ad; the close tap on child 1 of the new overlay then leads to the closed
        // callback awaited below.
        fullAdapter.showInterstitialAd();
        ((ImageView) topView(activity).getChildAt(1)).performClick();
        await("adapter closed");
        fullAdapter.finish();

        server.stop();
        // The counts are read after stop and only printed; nothing is asserted about them.
        say("done: " + server.requests("/prime/active").size() + " reports to /prime/active, "
                + server.requests("/prime/close").size() + " close reports");
    }

    /**
     * Turns an ad answer into one line, adding the size only when the answer has a width. For
     * example, {"id":"b101","appName":"Demo","width":320,"height":50} gives "id b101, app Demo,
     * 320x50".
     */
    private static String describe(String answer) throws Exception {
        JSONObject ad = new JSONObject(answer);
        String size = ad.has("width") ? ", " + ad.getInt("width") + "x" + ad.getInt("height") : "";
        return "id " + ad.getString("id") + ", app " + ad.getString("appName") + size;
    }

    /**
     * Returns the view most recently added to the content frame, which is where addContentView
     * places the interstitial overlay.
     */
    private static ViewGroup topView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * Builds the JSON key the adapters read; AdapterTest shows that a key without adzoneid or
     * without publisher ID makes the request fail.
     */
    private static String key(String zone) {
        return "{\"publisher ID\":\"pub-demo\",\"adzoneid\":\"" + zone + "\"}";
    }
}
