package com.mt5server.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the website for a newer version of the app while the activity is resumed: the body of
 * website + "/android/version" is the latest versionCode. A newer one is offered in a prompt.
 */
public final class AppUpdates {
    private final Activity activity;
    private final String website;
    private Object check;
    private AlertDialog prompt;

    public AppUpdates(Activity activity, String website) {
        this.activity = activity;
        this.website = website;
    }

    public void resume() {
        Object token = new Object();
        check = token;
        new Thread(() -> {
            if (newer()) activity.runOnUiThread(() -> {
                // A check that pause() dropped, or that a later resume() replaced, shows nothing.
                if (check == token) offer();
            });
        }).start();
    }

    public void pause() {
        check = null;
        if (prompt != null) prompt.dismiss();
        prompt = null;
    }

    private boolean newer() {
        try {
            HttpURLConnection connection =
                (HttpURLConnection) new URL(website + "/android/version").openConnection();
            try {
                if (connection.getResponseCode() != 200) return false;
                String body = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine();
                int installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
                return Long.parseLong(body.trim()) > installed;
            } finally {
                connection.disconnect();
            }
        } catch (Exception failed) {
            // A failed request or a body that is not a number offers nothing.
            return false;
        }
    }

    private void offer() {
        prompt = new AlertDialog.Builder(activity)
            .setTitle("Update available")
            .setPositiveButton("Update", (dialog, which) -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website)));
                } catch (ActivityNotFoundException ignored) {}
            })
            .setNegativeButton("Later", null)
            .show();
    }
}
