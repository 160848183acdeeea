/*
 * Stand-in for the WebView renderer: Robolectric's WebView records what it is given but loads
 * nothing. This plays each page that a WebView was given: onPageStarted, the progress, one
 * onLoadResource for each resource that its HTML names, then onPageFinished. A page given as a URL
 * is fetched first (through the JVM's proxy, so from the ad server stand-in) and goes into the
 * WebView's history. click() plays a link the user follows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Renderer {

    private static final Pattern RESOURCE = Pattern.compile("src=\"([^\"]+)\"");
    private static final Map<WebView, Object> PLAYED = new WeakHashMap<WebView, Object>();
    private static final Map<WebView, Boolean> CREATED = new WeakHashMap<WebView, Boolean>();

    private Renderer() {
    }

    /** Robolectric's WebView, which also tells the renderer of each WebView given a client. */
    @Implements(WebView.class)
    public static class WebViewShadow extends ShadowWebView {
        @RealObject
        private WebView webView;

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            CREATED.put(webView, Boolean.TRUE);
        }

        @Resetter
        public static void reset() {
            ShadowWebView.reset();
            CREATED.clear();
            PLAYED.clear();
        }
    }

    /** Plays the pages given since the last call to every live WebView; returns how many. */
    public static int play() {
        int count = 0;
        for (WebView webView : new ArrayList<WebView>(CREATED.keySet())) {
            if (!shadowOf(webView).wasDestroyCalled() && play(webView)) {
                count++;
            }
        }
        return count;
    }

    private static boolean play(WebView view) {
        ShadowWebView shadow = shadowOf(view);
        WebViewClient client = shadow.getWebViewClient();
        ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
        Object page = data != null ? data : shadow.getLastLoadedUrl();
        if (client == null || page == null || PLAYED.get(view) == page) {
            return false;
        }
        PLAYED.put(view, page);
        String url;
        String html;
        if (data != null) {
            url = data.baseUrl;
            html = data.data;
        } else {
            url = (String) page;
            html = fetch(url);
            shadow.pushEntryToHistory(url);
        }
        WebChromeClient chrome = shadow.getWebChromeClient();
        client.onPageStarted(view, url, null);
        if (chrome != null) {
            chrome.onProgressChanged(view, 10);
        }
        // Android's WebView reports every resource it loads through onLoadResource, including
        // stylesheets named by href and images named in CSS, while this stub reports only values
        // of double-quoted src attributes.
        Matcher resources = RESOURCE.matcher(html);
        while (resources.find()) {
            client.onLoadResource(view, resources.group(1));
        }
        if (chrome != null) {
            chrome.onProgressChanged(view, 100);
        }
        client.onPageFinished(view, url);
        return true;
    }

    /**
     * Runs the main looper and plays new pages, as a device would, until the condition holds; false
     * after ten seconds.
     */
    public static boolean runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            play();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The user follows a link: returns whether the page's client took it over. */
    public static boolean click(WebView view, String url) {
        // Here the link is only offered to shouldOverrideUrlLoading, and nothing loads when it
        // returns false, unlike Android's WebView, which then navigates to the URL.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    public static List<WebView> webViews(View root) {
        List<WebView> found = new ArrayList<WebView>();
        if (root instanceof WebView) {
            found.add((WebView) root);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(webViews(group.getChildAt(i)));
            }
        }
        return found;
    }

    private static String fetch(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return "";
        }
    }
}
