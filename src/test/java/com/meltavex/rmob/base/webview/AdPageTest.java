/*
 * Drives the ad page activity RmobAdAcitivity, and the banner RmobSDKView that opens it, against
 * an AdServer inside a visible host activity. A link clicked in the banner starts the page with
 * the link and the app name as extras. The page sends a type 8 report once its first page loads,
 * hides its progress bar and shows a four-button bar for back, forward, reload and close. An apk
 * link starts a download and closes the page, and a tel link asks before dialing. A page with no
 * address still keeps its bar working.
 */
package com.meltavex.rmob.base.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.meltavex.rmob.banner.RmobListener;
import com.meltavex.rmob.banner.RmobSDKView;
import com.meltavex.rmob.base.service.ServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import standin.AndroidServices;
import standin.Renderer;

@RunWith(RobolectricTestRunner.class)
public class AdPageTest {

    private AdServer server;
    private Activity activity;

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

    /** The page-loaded reports, by their ad ids. */
    private List<String> loadFinishReports() {
        List<String> adIds = new ArrayList<String>();
        // Keeps only repoType 8, so download and other reports are not counted.
        for (java.util.Map<String, String> report : server.requests("/prime/active")) {
            if ("8".equals(report.get("repoType"))) {
                adIds.add(report.get("adid"));
            }
        }
        return adIds;
    }

    private RmobAdAcitivity open(String url) {
        Intent intent = new Intent(activity, RmobAdAcitivity.class);
        intent.putExtra("ad_url", url);
        intent.putExtra("app_name", "Star Puzzle");
        intent.putExtra("ad_id", "b101");
        // setup takes the activity through creation, start and resume, so its layout and WebView
        // exist on return.
        return Robolectric.buildActivity(RmobAdAcitivity.class, intent).setup().get();
    }

    private static WebView webView(Activity page) {
        // Takes the first WebView under the decor view, since the page holds a single one.
        return Renderer.webViews(page.getWindow().getDecorView()).get(0);
    }

    @Test
    public void aBannerLinkOpensThePageWithItsBar() {
        RmobSDKView banner = new RmobSDKView(activity);
        final List<Integer> shows = new ArrayList<Integer>();
        banner.setListener(new RmobListener() {
            public void onShow(int code) {
                shows.add(code);
            }

            public void onFail(String msg) {
            }
        });
        banner.startService("pub-1", "banner-1", true);
        activity.setContentView(banner);
        // onShow fires once, after the banner has loaded its ad.
        assertTrue(Renderer.runUntil(() -> shows.size() == 1));
        // The banner holds at least two WebViews, and the second one shows the ad.
        WebView shown = Renderer.webViews(banner).get(1);
        // Renderer.click reports whether the link was taken as a click; a link on the ad host
        // starts the page activity.
        assertTrue(Renderer.click(shown, AdServer.HOST + "/detail/b101"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdServer.HOST + "/detail/b101", intent.getStringExtra("ad_url"));
        assertEquals("Star Puzzle", intent.getStringExtra("app_name"));
        // An https link on another host starts the page as well, with the URL unchanged.
        assertTrue(Renderer.click(shown, "https://ads.example/detail/b101"));
        assertEquals("https://ads.example/detail/b101", shadowOf(activity).getNextStartedActivity().getStringExtra("ad_url"));

        RmobAdAcitivity page = Robolectric.buildActivity(RmobAdAcitivity.class, intent).setup().get();
        WebView pageView = webView(page);
        assertTrue(Renderer.runUntil(() -> loadFinishReports().size() == 1));
        assertEquals("[b101]", loadFinishReports().toString());
        ViewGroup layout = (ViewGroup) pageView.getParent();
        // In the page's layout, child 1 is the progress bar, gone once loading ends; child 2 is
        // the button bar.
        assertEquals(View.GONE, ((ProgressBar) layout.getChildAt(1)).getVisibility());

        // A link inside the page loads in the same WebView instead of starting a new activity.
        assertTrue(Renderer.click(pageView, AdServer.HOST + "/detail/b102"));
        assertEquals(AdServer.HOST + "/detail/b102", shadowOf(pageView).getLastLoadedUrl());
        // Renderer.play runs one step here, and the second page's load sends no second type 8
        // report.
        assertEquals(1, Renderer.play());
        assertEquals(1, loadFinishReports().size());

        ViewGroup bar = (ViewGroup) layout.getChildAt(2);
        assertEquals(4, bar.getChildCount());
        for (int i = 0; i < 4; i++) {
            BitmapDrawable image = (BitmapDrawable) ((ImageView) bar.getChildAt(i)).getDrawable();
            // All four bar images are 96 pixels wide.
            assertEquals(96, image.getBitmap().getWidth());
        }
        bar.getChildAt(0).performClick();
        assertEquals(1, shadowOf(pageView).getGoBackInvocations());
        bar.getChildAt(1).performClick();
        assertEquals(1, shadowOf(pageView).getGoForwardInvocations());
        bar.getChildAt(2).performClick();
        assertEquals(1, shadowOf(pageView).getReloadInvocations());
        // The fourth button finishes the page.
        bar.getChildAt(3).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void anApkLinkDownloadsAndATelLinkAsksThenDials() {
        RmobAdAcitivity page = open(AdServer.HOST + "/detail/b101");
        assertTrue(Renderer.runUntil(() -> loadFinishReports().size() == 1
                && !ServiceManager.getInstance(page).isBinderNull()));
        assertTrue(Renderer.click(webView(page), AdServer.HOST + "/app/b101.apk"));
        // The apk link closes the page at once; the fetch and the view intent come afterwards.
        assertTrue(page.isFinishing());
        assertTrue(Renderer.runUntil(() -> server.requests("/app/b101.apk").size() == 1));
        assertTrue(Renderer.runUntil(() -> shadowOf(page).peekNextStartedActivity() != null));
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());

        RmobAdAcitivity callPage = open(AdServer.HOST + "/detail/b101");
        assertTrue(Renderer.click(webView(callPage), "tel:4008001234"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dial intent is started only after the positive button is clicked and the main looper
        // is idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(callPage).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        // Dialing also finishes the page.
        assertTrue(callPage.isFinishing());
    }

    @Test
    public void aPageWithoutAnAddressKeepsItsBarWorking() {
        // With a null ad_url the page still builds its full layout.
        RmobAdAcitivity page = open(null);
        ViewGroup content = page.findViewById(android.R.id.content);
        // The layout order is the same as with an address: the bar is the third child of the
        // content's first child.
        ViewGroup bar = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(2);
        for (int i = 0; i < 3; i++) {
            // Back, forward and reload must not throw on a page that never loaded.
            bar.getChildAt(i).performClick();
        }
        bar.getChildAt(3).performClick();
        assertTrue(page.isFinishing());
    }
}
