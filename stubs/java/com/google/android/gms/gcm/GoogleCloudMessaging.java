/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm): registration
 * answers a registration id made here, "<sender ids>:<app package>:<random UUID>", kept in the
 * app's SharedPreferences so that the same senders get the same id again.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFS = "gcm_registration";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new GoogleCloudMessaging(app != null ? app : context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String senders = TextUtils.join(",", senderIds);
        String key = "registration_id:" + senders;
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String registrationId = prefs.getString(key, null);
            if (registrationId == null) {
                // The id is made locally only, so no GCM server knows it and no message sent to it
                // can arrive.
                registrationId = senders + ":" + context.getPackageName() + ":" + UUID.randomUUID();
                if (!prefs.edit().putString(key, registrationId).commit()) {
                    throw new IOException("Cannot store the registration id");
                }
            }
            return registrationId;
        }
    }
}
