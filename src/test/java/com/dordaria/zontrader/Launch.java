/*
 * Launches MainActivity under Robolectric and asks its WebViewClient to intercept a main-frame GET
 * for the URL the WebView last loaded. It prints that URL, the status, the MIME type and the whole
 * body. Its webView and request helpers are shared with MainActivityTest.
 */
package com.dordaria.zontrader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, in its host Robolectric: mvn -B -q test -Dtest=Launch (see the README). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        WebView web = webView(Robolectric.buildActivity(MainActivity.class).setup().get());
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse page = shadowOf(web).getWebViewClient()
            .shouldInterceptRequest(web, request("GET", url, true));
        // The \A delimiter matches only at the start of input, so next() returns the entire body
        // as one token.
        System.out.println(url + "\n" + page.getStatusCode() + " " + page.getMimeType() + "\n"
            + new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next());
    }

    static WebView webView(Activity activity) {
        // Takes the first child of the content view; the cast fails if that child is not a
        // WebView.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebResourceRequest request(String method, String url, boolean mainFrame) {
        // A minimal request: never a redirect or a gesture, and it carries no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
