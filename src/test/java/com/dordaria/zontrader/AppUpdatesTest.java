/*
 * Runs AppUpdates against an HttpServer on a free loopback port that answers a fixed body at
 * /android/version. check() starts the server, points a new AppUpdates at it and calls resume().
 * prompt() waits for the reply, then pumps the main looper so the posted offer can run. The
 * expectations hold only while the installed versionCode is 1: a body of 2 is offered and 1 is
 * not.
 */
package com.dordaria.zontrader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.mt5server.mobile.AppUpdates;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Counted down by the handler after the reply is written, so prompt() looks for a dialog only
     * once the server has answered.
     */
    private final CountDownLatch answered = new CountDownLatch(1);
    private HttpServer server;
    private String website;

    /** A website on this machine answers body. */
    private AppUpdates check(String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the website
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/android/version", exchange -> {
            // The length is body.length(), which matches the byte count only for ASCII bodies like
            // the ones these tests send.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
            answered.countDown();
        });
        server.start();
        website = "http://127.0.0.1:" + server.getAddress().getPort();
        AppUpdates updates = new AppUpdates(activity, website);
        updates.resume();
        return updates;
    }

    /** Runs what the answered check posted to the UI thread. */
    private AlertDialog prompt() throws Exception {
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // The checking thread may still be parsing after the reply, so this polls up to 100 times
        // at 20 ms and idles the main looper each round to run what runOnUiThread queued. If no
        // dialog exists after about 2 seconds, prompt() returns null.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aNewerVersionIsOfferedAndUpdateOpensTheWebsite() throws Exception {
        check("2\n");
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(website, intent.getDataString());
    }

    @Test
    public void theInstalledVersionIsNotOffered() throws Exception {
        check("1");
        assertNull(prompt());
    }

    @Test
    public void aBodyThatIsNotANumberIsNotOffered() throws Exception {
        check("soon");
        assertNull(prompt());
    }

    @Test
    public void pauseDismissesThePrompt() throws Exception {
        AppUpdates updates = check("2");
        AlertDialog dialog = prompt();
        updates.pause();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anAnswerAfterPauseIsNotOffered() throws Exception {
        // pause() clears the token right after resume(). When the reply of 2 arrives, the queued
        // runnable finds check != token and skips offer().
        check("2").pause();
        assertNull(prompt());
    }
}
