/*
 * Stand-in for MobileAppTracker (com.mobileapptracker, the MAT attribution SDK): init keeps the
 * advertiser id, getInstance returns the tracker init made, measureAction logs
 * the action (nothing is sent anywhere).
 */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";
    private static MobileAppTracker instance;

    private final String advertiserId;

    private MobileAppTracker(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    /**
     * context and conversionKey go unused here; the library needs the conversion key to send its
     * measurements.
     */
    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker(advertiserId);
        Log.i(TAG, "init advertiser " + advertiserId);
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void measureAction(String eventName) {
        Log.i(TAG, "measureAction \"" + eventName + "\" (advertiser " + advertiserId + ")");
    }
}
