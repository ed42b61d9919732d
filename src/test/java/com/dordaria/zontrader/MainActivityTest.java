/*
 * Checks MainActivity's WebView settings and drives its WebViewClient directly with hand-built
 * requests, so no network is involved. For each test the fields build in order: the activity is
 * set up, then its WebView and that view's client are looked up. get() and open() pass GET
 * requests to shouldInterceptRequest and shouldOverrideUrlLoading.
 */
package com.dordaria.zontrader;

import static com.dordaria.zontrader.Launch.request;
import static com.dordaria.zontrader.Launch.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView web = webView(activity);
    private final WebViewClient client = shadowOf(web).getWebViewClient();

    /**
     * Always a sub-frame request; the method check builds its POST request directly.
     */
    private WebResourceResponse get(String url) {
        return client.shouldInterceptRequest(web, request("GET", url, false));
    }

    private boolean open(String url, boolean mainFrame) {
        return client.shouldOverrideUrlLoading(web, request("GET", url, mainFrame));
    }

    @Test
    public void launchSetsUpTheWebViewAndLoadsTheBrokerPage() {
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getUserAgentString().endsWith(" ZonTraderAndroid"));
        assertEquals("https://chart.broker.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void servesBundledAssetsWithTheirPolicy() {
        WebResourceResponse page = get("https://chart.broker.example/");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        // A .tar.gz asset is sent as application/gzip under the stricter default-src 'none'
        // policy.
        WebResourceResponse pine = get("https://chart.broker.example/pine-engine/openpinescript-source.tar.gz");
        assertEquals("application/gzip", pine.getMimeType());
        assertTrue(pine.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
    }

    @Test
    public void refusesOtherOriginsPathsAndMethods() {
        assertEquals(403, get("https://evil.example/index.html").getStatusCode());
        // A path containing .. is refused with 403 rather than resolved to index.html.
        assertEquals(403, get("https://chart.broker.example/a/../index.html").getStatusCode());
        // Only GET is served: a POST to an existing asset gets 405.
        assertEquals(405, client.shouldInterceptRequest(web,
            request("POST", "https://chart.broker.example/index.html", false)).getStatusCode());
        assertEquals(404, get("https://chart.broker.example/missing.js").getStatusCode());
        // Null leaves the /api/ request to the WebView's own network load instead of an asset.
        assertNull(get("https://chart.broker.example/api/quotes"));
    }

    @Test
    public void navigationStaysOnTheBrokerStartPageAndOpensAllowedLinksOutside() {
        // false lets the WebView load the start page itself.
        assertFalse(open("https://chart.broker.example/", true));
        // A different main-frame path on the broker host returns true and starts no activity, as
        // the final null check confirms.
        assertTrue(open("https://chart.broker.example/other", true));
        // Sub-frames on the broker host still load in the WebView.
        assertFalse(open("https://chart.broker.example/frame", false));
        assertTrue(open("https://www.tradingview.com/chart", true));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.tradingview.com/chart", intent.getDataString());
        // Plain http and the bare broker.example host are consumed as well, in a main frame or
        // not, and open nothing outside.
        assertTrue(open("http://broker.example/", true));
        assertTrue(open("https://broker.example/frame", false));
        // After the earlier intent was taken, null here shows that none of the other consumed
        // links started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void textZoomFollowsTheFontScale() {
        assertEquals(100, web.getSettings().getTextZoom());
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.fontScale = 1.3f;
        // The assertion reads the WebView found at setup, so the new zoom has to reach that same
        // view: fontScale 1.3 × 100 gives 130.
        controller.configurationChange(configuration);
        assertEquals(130, web.getSettings().getTextZoom());
    }
}
