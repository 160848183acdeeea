/*
 * Exercises RmobSDKView against the recording ad server: first show and refresh, failure
 * reporting, a missing app id or permission, pausing while hidden or with the screen off, the
 * close button, late layout, and removing an inflated RmobView. setUp opens a visible activity and
 * attaches a listener that records show and fail callbacks as strings. run waits for one of them
 * through Renderer.runUntil, and advance moves the main looper's clock so frequency timers fire.
 * tearDown sets RmobSdkInfo.SDK4MONGO back to true, because theCloseButtonReportsAndStops changes
 * that shared static.
 */
package com.meltavex.rmob.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meltavex.rmob.banner.view.RmobView;import com.meltavex.rmob.base.utils.RmobSdkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AdServer;
import standin.AndroidServices;
import standin.Renderer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private AdServer server;
    private Activity activity;
    private RmobSDKView view;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        AndroidServices.bindAdService();
        activity = AndroidServices.startVisible(Activity.class);
        view = new RmobSDKView(activity);
        view.setListener(new RmobListener() {
            @Override
            public void onShow(int code) {
                events.add("show " + code);
            }

            @Override
            public void onFail(String msg) {
                events.add("fail " + msg);
            }
        });
    }

    @After
    public void tearDown() {
        RmobSdkInfo.SDK4MONGO = true;
        server.stop();
    }

    /**
     * Starts the service before the view is attached;
     * anAdThatArrivesBeforeTheFirstMeasureIsShownOnceLaidOut uses the opposite order.
     */
    private void startShown(String positionId) {
        view.startService("pub-1", positionId, true);
        activity.setContentView(view);
    }

    private boolean run(String event) {
        return Renderer.runUntil(() -> events.contains(event));
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showsAnAdThenTheNextOneAfterItsFrequency() {
        // Puts rmob_appid into the app's manifest metadata, so the startService form without a
        // publisher argument reads it; the conf request must then carry pub-meta.
        Bundle metaData = new Bundle();
        metaData.putString("rmob_appid", "pub-meta");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        view.startService("banner-1", false);
        activity.setContentView(view);

        assertTrue(run("show 1"));
        assertEquals("pub-meta", server.requests("/prime/conf").get(0).get("publisherid"));
        // The false passed to startService above shows up as dev_mode 1 in the ad request.
        assertEquals("1", server.requests("/prime/getBanner").get(0).get("dev_mode"));
        List<WebView> webViews = Renderer.webViews(view);
        // The banner switches between two web views: the first ad appears in the second one, and
        // after the refresh the first is visible and the second is gone.
        assertEquals(View.VISIBLE, webViews.get(1).getVisibility());
        assertTrue(Renderer.runUntil(() -> server.requests("/prime/active").size() == 1));
        Map<String, String> firstShow = server.requests("/prime/active").get(0);
        assertEquals("9", firstShow.get("repoType"));
        assertEquals("b101", firstShow.get("adid"));

        advance(30);
        assertTrue(run("show 2"));
        assertEquals(2, server.requests("/prime/getBanner").size());
        assertEquals(View.VISIBLE, webViews.get(0).getVisibility());
        assertEquals(View.GONE, webViews.get(1).getVisibility());
    }

    @Test
    public void failuresReachTheListenerAndStopTheService() {
        // An unknown zone reaches onFail with the server's message naming the zone.
        startShown("no-such-zone");
        assertTrue(run("fail unknown adzoneid no-such-zone"));

        RmobSDKView down = new RmobSDKView(activity);
        final List<String> downEvents = new ArrayList<String>();
        down.setListener(new RmobListener() {
            public void onShow(int code) {
            }

            public void onFail(String msg) {
                downEvents.add(msg);
            }
        });
        // With the server stopped, the run ends with the ad view emptied, and by then onFail has
        // been called exactly three times.
        server.stop();
        down.startService("pub-1", "banner-1", true);
        activity.setContentView(down);
        assertTrue(Renderer.runUntil(() -> ((ViewGroup) down.getChildAt(0)).getChildCount() == 0));
        assertEquals(3, downEvents.size());
    }

    @Test
    public void noAppIdOrAMissingPermissionStartsNothing() {
        // With no publisher argument and no rmob_appid metadata, the view hides itself and sends
        // no request.
        view.startService("banner-1", true);
        activity.setContentView(view);
        // With only INTERNET declared, the second view also hides and sends nothing, so
        // /prime/conf is never called.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = new String[] { "android.permission.INTERNET" };
        RmobSDKView noPermission = new RmobSDKView(activity);
        noPermission.startService("pub-1", "banner-1", true);

        advance(5);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.GONE, noPermission.getVisibility());
        assertEquals(0, server.requests("/prime/conf").size());
    }

    @Test
    public void hidingOrScreenOffPausesAndShowingResumes() {
        startShown("banner-1");
        assertTrue(run("show 1"));

        // Window visibility GONE stops refreshing, so 60 s pass with still one getBanner request;
        // VISIBLE resumes it, and 30 s later the second ad shows.
        view.dispatchWindowVisibilityChanged(View.GONE);
        advance(60);
        assertEquals(1, server.requests("/prime/getBanner").size());
        view.dispatchWindowVisibilityChanged(View.VISIBLE);
        advance(30);
        assertTrue(run("show 2"));

        // The screen-off broadcast pauses refreshing in the same way, and screen-on resumes it.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(60);
        assertEquals(2, server.requests("/prime/getBanner").size());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        advance(30);
        assertTrue(run("show 3"));

        ((ViewGroup) view.getParent()).removeView(view);
        // Removing the view from its parent also stops requests, so the count stays at three.
        advance(60);
        assertEquals(3, server.requests("/prime/getBanner").size());
    }

    @Test
    public void theCloseButtonReportsAndStops() {
        // With SDK4MONGO false the close button is visible; tearDown restores the flag for the
        // other tests.
        RmobSdkInfo.SDK4MONGO = false;
        startShown("banner-1");
        assertTrue(run("show 1"));
        ViewGroup adView = (ViewGroup) view.getChildAt(0);
        ImageView close = (ImageView) adView.getChildAt(1);
        assertEquals(View.VISIBLE, close.getVisibility());

        // One close click sends one close report for ad b101, empties the ad view and stops
        // further banner requests.
        close.performClick();
        assertTrue(Renderer.runUntil(() -> server.requests("/prime/close").size() == 1));
        assertEquals("b101", server.requests("/prime/close").get(0).get("adid"));
        assertEquals(0, adView.getChildCount());
        advance(60);
        assertEquals(1, server.requests("/prime/getBanner").size());
    }

    @Test
    public void anAdThatArrivesBeforeTheFirstMeasureIsShownOnceLaidOut() {
        // A GONE parent keeps the banner from being measured; once the ad has arrived, making the
        // parent visible must still lead to the first show.
        FrameLayout hidden = new FrameLayout(activity);
        hidden.setVisibility(View.GONE);
        hidden.addView(view);
        activity.setContentView(hidden);
        view.startService("pub-1", "banner-1", true);
        // The ad has reached the banner's view, which has not been measured yet.
        assertTrue(Renderer.runUntil(() -> ReflectionHelpers.getField(view.getChildAt(0), "adData") != null));

        hidden.setVisibility(View.VISIBLE);
        assertTrue(run("show 1"));
    }

    @Test
    public void aBannerViewLaidOutFromAttributesCanBeRemoved() {
        // Built with a null attribute set, as the attribute constructor receives it; replacing the
        // content must detach it from the window.
        RmobView inflated = new RmobView(activity, null);
        activity.setContentView(inflated);
        activity.setContentView(new View(activity));
        assertFalse(inflated.isAttachedToWindow());
    }
}
