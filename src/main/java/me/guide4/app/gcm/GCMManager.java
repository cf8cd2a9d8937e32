/*
 * Asks Google Cloud Messaging for a registration ID on a background thread as soon as it is
 * constructed, using the app ID from resources, then saves the ID through PrefsManager.
 */
package me.guide4.app.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import me.guide4.app.R;
import me.guide4.app.persist.PrefsManager;

public class GCMManager {

    private String regId;
    private GoogleCloudMessaging gcm;

    public GCMManager(final Context ctx) {
        gcm = GoogleCloudMessaging.getInstance(ctx);
        // register blocks on the network, so it runs off the caller's thread and the constructor
        // returns before regId is set; on IOException nothing is stored and regId stays null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    regId = gcm.register(ctx.getString(R.string.google_app_id));
                    storeRegistrationId(regId, ctx);
                } catch (IOException ex) {
                }
            }
        }).start();
    }

    private void storeRegistrationId(String regId, Context ctx) {
        PrefsManager prefsManager = new PrefsManager(ctx);
        prefsManager.setGCMId(regId);
    }

}
