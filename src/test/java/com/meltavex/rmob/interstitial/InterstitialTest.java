/*
 * Exercises the interstitial RmobScreen end to end under Robolectric against a local AdServer.
 * Each test builds a screen whose listeners append event words to the shared events list, then
 * loads or shows it. It then checks three things: the overlay placed on the activity's content
 * view, the requests the server recorded, and the exact order of events. setUp gives every test a
 * fresh server, a bound ad service with the SDK's singletons cleared, and a visible activity.
 */
package com.meltavex.rmob.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.meltavex.rmob.base.webview.RmobAdAcitivity;
import com.meltavex.rmob.interstitial.webView.AderInterstitialAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import standin.AndroidServices;
import standin.Renderer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private AdServer server;
    private Activity activity;
    /**
     * Shared by every listener of a test; JUnit creates a new test instance for each test, so the
     * list starts empty each time.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        AndroidServices.bindAdService();
        activity = AndroidServices.startVisible(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each callback appends one fixed word (fail also adds its reason), so a test can assert the
     * whole sequence, as loadsShowsAndCloses does with its five events.
     */
    private RmobScreen screen(String positionId) {
        RmobScreen screen = new RmobScreen(activity, true, "pub-1", positionId);
        screen.setAdListener(new RmobScreenListener() {
            public void onReady() {
                events.add("ready");
            }

            public void onFail(String reason) {
                events.add("fail " + reason);
            }

            public void onDismiss() {
                events.add("dismiss");
            }
        });
        screen.setAdClickListener(new RmobAdClickListener() {
            public void onAdClick() {
                events.add("click");
            }

            public void onAdCloseClick() {
                events.add("close");
            }
        });
        return screen;
    }

    /**
     * Hands Renderer.runUntil a check on the events list; the tests assert that the result is
     * true.
     */
    private boolean run(String event) {
        return Renderer.runUntil(() -> events.contains(event));
    }

    /** The overlay on top of the activity's content, or null. */
    private ViewGroup overlay() {
        // Only the topmost child of the content view is checked, so the overlay counts as shown
        // only while nothing else has been added above it.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        return top instanceof AderInterstitialAdView ? (ViewGroup) top : null;
    }

    /**
     * Counts what the server recorded for the path; a request it refused for a wrong sid is not
     * counted, since it records a request only after that check.
     */
    private int reports(String path) {
        return server.requests(path).size();
    }

    @Test
    public void loadsShowsAndCloses() {
        RmobScreen screen = screen("full-1");
        screen.load();
        assertTrue(run("ready"));
        assertTrue(screen.isReady());
        // Loading alone must put nothing on screen; the overlay appears only on showAdOlny.
        assertEquals(null, overlay());

        screen.showAdOlny();
        ViewGroup overlay = overlay();
        // Child 0 is the ad view holding the WebViews; child 1 is the close ImageView clicked
        // further down.
        ViewGroup adView = (ViewGroup) overlay.getChildAt(0);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertTrue(Renderer.runUntil(() -> reports("/prime/active") == 1));
        assertEquals("9", server.requests("/prime/active").get(0).get("repoType"));
        assertEquals("f201", server.requests("/prime/active").get(0).get("adid"));

        WebView shown = Renderer.webViews(adView).get(0);
        // A click on the server's detail link and a click on a link to another host must both open
        // RmobAdAcitivity, the first carrying the ad id as the ad_id extra; each click adds one
        // click event.
        assertTrue(Renderer.click(shown, AdServer.HOST + "/detail/f201"));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RmobAdAcitivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("f201", detail.getStringExtra("ad_id"));
        assertTrue(Renderer.click(shown, "https://ads.example/detail/f201"));
        assertEquals(RmobAdAcitivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ((ImageView) overlay.getChildAt(1)).performClick();
        assertTrue(run("dismiss"));
        assertTrue(Renderer.runUntil(() -> reports("/prime/close") == 1));
        assertEquals("f201", server.requests("/prime/close").get(0).get("adid"));
        // The close listener must fire before the dismiss listener, and both after the two clicks.
        assertEquals("[ready, click, click, close, dismiss]", events.toString());
        assertFalse(screen.isReady());
        assertEquals(null, overlay());

        // After dismissal the same screen must be able to load again.
        screen.load();
        assertTrue(Renderer.runUntil(() -> screen.isReady()));
    }

    @Test
    public void failuresReachOnFail() {
        screen("no-such-zone").load();
        // The server answers an unknown position with result 0 and a desc, and that desc must
        // reach onFail unchanged as the reason.
        assertTrue(run("fail unknown adzoneid no-such-zone"));

        // With the server stopped, the second load must fail too; its reason is not fixed, so only
        // the prefix is checked.
        server.stop();
        RmobScreen down = screen("full-1");
        down.load();
        assertTrue(Renderer.runUntil(() -> events.size() == 2));
        assertTrue(events.get(1).startsWith("fail "));
        assertFalse(down.isReady());
        // Showing a screen that never became ready must leave no overlay.
        down.showAdOlny();
        assertEquals(null, overlay());
    }

    @Test
    public void showBeforeReadyShowsOnceLoadedThenRefreshesAndFitsTheScreen() {
        RmobScreen screen = screen("full-1");
        // show is called before any load, so the overlay is expected to appear on its own once the
        // ad arrives.
        screen.show();
        assertTrue(Renderer.runUntil(() -> overlay() != null));
        List<WebView> webViews = Renderer.webViews(overlay());
        assertEquals(View.VISIBLE, webViews.get(0).getVisibility());

        // Advancing the main looper 20 seconds must bring a second getFull request, with the
        // second WebView shown and the first set to GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(Renderer.runUntil(() -> webViews.get(1).getVisibility() == View.VISIBLE));
        assertEquals(2, reports("/prime/getFull"));
        assertEquals(View.GONE, webViews.get(0).getVisibility());

        // Shrinking the screen to 200 by 300 dp and dispatching the change must resize the shown
        // WebView to 188 pixels wide.
        RuntimeEnvironment.setQualifiers("w200dp-h300dp");
        overlay().dispatchConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(188, webViews.get(1).getLayoutParams().width);
    }
}
