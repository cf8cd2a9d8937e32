/*
 * Stand-in for the Flurry analytics agent: the served Flurry SDK no longer has
 * onStartSession(Context, String). Events are only written to the log; nothing is sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static String apiKey;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String key) {
        apiKey = key;
        Log.i(TAG, "session started for " + key);
    }

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + (params == null ? "" : " " + params) + " (" + apiKey + ")");
    }
}
