/*
 * Shows the broker chart site in a single WebView whose pages are served from bundled app assets
 * rather than fetched. Every request goes through resource(), which maps paths under BASE to asset
 * files and adds security and cache headers; only api/ subresources go out to the network.
 * shouldOverrideUrlLoading lets broker-origin subframe loads and main-frame loads of "/" proceed,
 * and passes main-frame links to a small set of other https hosts to an external app. AppUpdates
 * follows the activity's resume and pause. The system font scale sets the WebView text zoom at
 * creation and on configuration changes.
 */
package com.dordaria.zontrader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mt5server.mobile.AppUpdates;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class MainActivity extends Activity {
    private static final String START = "https://" + BrandProfile.HOST + BrandProfile.BASE;
    /**
     * Content policy for ordinary assets; sockets may connect only to wss on HOST.
     */
    private static final String APP_POLICY = "default-src 'self'; script-src 'self'; " +
        "style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self' data:; " +
        "connect-src 'self' wss://" + BrandProfile.HOST + "; worker-src 'self' blob:; " +
        "object-src 'none'; base-uri 'self'; form-action 'self'; frame-ancestors 'none'";
    /**
     * Content policy for pine-engine/ assets: blob workers and eval are allowed, but no network or
     * images, and only same-origin framing.
     */
    private static final String PINE_POLICY = "default-src 'none'; script-src 'self' blob: 'unsafe-eval'; " +
        "worker-src blob:; child-src blob:; connect-src 'none'; img-src 'none'; " +
        "frame-ancestors 'self'; base-uri 'none'; form-action 'none'";

    private WebView web;
    private AppUpdates updates;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        updates = new AppUpdates(this, "https://" + BrandProfile.WEBSITE);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(10, 10, 10));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends a marker to the default user agent instead of replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " ZonTraderAndroid");
        // Must follow the assignment of web, which applyFontScale reads.
        applyFontScale(getResources().getConfiguration());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (isBrokerOrigin(url)) {
                    // Returning false lets the load proceed, so broker subframes always load,
                    // while a main-frame navigation to a path such as /chart is cancelled and only
                    // "/" loads.
                    return request.isForMainFrame() && !"/".equals(url.getPath());
                }
                // Non-broker URLs never load in the view; only main-frame ones are offered to
                // openExternal.
                if (request.isForMainFrame()) openExternal(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                return resource(request);
            }
        });
        setContentView(web);
        web.loadUrl(START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.resume();
    }

    @Override
    protected void onPause() {
        updates.pause();
        super.onPause();
    }

    private WebResourceResponse resource(WebResourceRequest request) {
        Uri url = request.getUrl();
        // Any request to another origin, including plain http, is refused with 403.
        if (!isBrokerOrigin(url)) return error(403, "Forbidden");
        String path = url.getPath();
        // Rejects paths outside BASE or containing ".." or a backslash, so the asset name stays
        // inside the assets folder.
        if (path == null || !path.startsWith(BrandProfile.BASE) || path.contains("..") || path.contains("\\")) {
            return error(403, "Forbidden");
        }
        // With BASE "/", a path of /js/app.js gives the asset name js/app.js.
        String asset = path.substring(BrandProfile.BASE.length());
        // API subresource requests go to the network instead of the bundled assets
        if (asset.startsWith("api/") && !request.isForMainFrame()) return null;
        // Checked after the api/ pass-through, so non-GET API calls still reach the network.
        if (!"GET".equals(request.getMethod())) return error(405, "Method Not Allowed");
        if (asset.isEmpty()) asset = "index.html";
        // Requests for the .tar.gz name are served from the .tgz asset, which mimeType maps to
        // application/gzip.
        if ("pine-engine/openpinescript-source.tar.gz".equals(asset)) {
            asset = "pine-engine/openpinescript-source.tgz";
        }
        try {
            // A missing asset throws IOException and becomes a 404; an opened stream is handed to
            // the response as its body.
            InputStream stream = getAssets().open(asset);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Security-Policy",
                asset.startsWith("pine-engine/") ? PINE_POLICY : APP_POLICY);
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Referrer-Policy", "same-origin");
            return new WebResourceResponse(mimeType(asset), "UTF-8", 200, "OK", headers, stream);
        } catch (IOException error) {
            return error(404, "Not Found");
        }
    }

    private static String mimeType(String asset) {
        // With no dot, lastIndexOf gives -1, so the whole name is the extension; for example,
        // "LICENSE" stays "LICENSE" and falls through to the lookup.
        String extension = asset.substring(asset.lastIndexOf('.') + 1);
        switch (extension) {
            case "js": return "text/javascript";
            case "wasm": return "application/wasm";
            case "woff2": return "font/woff2";
            case "svg": return "image/svg+xml";
            case "tgz": return "application/gzip";
            default:
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                return type == null ? "application/octet-stream" : type;
        }
    }

    private static WebResourceResponse error(int status, String text) {
        // Carries no headers and no body, only the status and reason text.
        return new WebResourceResponse("text/plain", "UTF-8", status, text, null, null);
    }

    private static boolean isBrokerOrigin(Uri url) {
        // A port of -1 means none was written; an explicit 443 is accepted too, and any user info
        // fails.
        return "https".equals(url.getScheme())
            && BrandProfile.HOST.equals(url.getHost())
            && (url.getPort() == -1 || url.getPort() == 443)
            && url.getUserInfo() == null;
    }

    private void openExternal(Uri url) {
        String host = url.getHost();
        String path = url.getPath();
        // Matches only Google News article links on the default https port.
        boolean newsArticle = "news.google.com".equals(host) && path != null
            && path.startsWith("/rss/articles/")
            && url.getUserInfo() == null && (url.getPort() == -1 || url.getPort() == 443);
        boolean crmPortal = "partner.example".equals(BrandProfile.WEBSITE)
            && "crm.partner.example".equals(host);
        // Any URL that is not https, carries user info, uses a non-default port or has a host
        // outside the list is dropped silently.
        if (!"https".equals(url.getScheme()) || url.getUserInfo() != null
            || (url.getPort() != -1 && url.getPort() != 443)
            || !(newsArticle || crmPortal
                || BrandProfile.WEBSITE.equals(host)
                || "www.tradingview.com".equals(host) || "tradingview.com".equals(host))) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException ignored) {}
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyFontScale(configuration);
    }

    private void applyFontScale(Configuration configuration) {
        // For example, a fontScale of 1.3 gives a text zoom of 130 percent.
        web.getSettings().setTextZoom(Math.round(configuration.fontScale * 100));
    }
}
