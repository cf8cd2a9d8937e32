/*
 * The Facebook and Google sign-in paths share one flow: fbLogin or signInGPlus posts a request to
 * the main looper, deliver stores any non-empty token in the injected PrefsManager and then tells
 * the listener. Logging out signs the provider out and clears the stored token. The constructor
 * must run Injector.inject before any login or logout, because every path writes through
 * prefsManager.
 */
package me.guide4.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import me.guide4.app.persist.PrefsManager;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.util.L;

import stubs.signin.SocialSignIn;

/**
 * Facebook and Google sign-in. The token is stored in PrefsManager before the listener hears
 * onChanged(type, true); a refused or failed sign-in gives onChanged(type, false). The answer
 * comes on the main thread.
 */
public class SocialNetworkUtils {

    public interface SocialAuthListener {
        void onChanged(int type, boolean opened);
    }

    // Same values as CreateSessionViaSocialTask: 1 is Facebook, anything else Google.
    private static final int TYPE_FACEBOOK = 1;
    private static final int TYPE_GOOGLE = 2;
    private static final String PROVIDER_FACEBOOK = "facebook";
    private static final String PROVIDER_GOOGLE = "google";
    /**
     * This is 60 days in milliseconds, 5,184,000,000. The L suffix keeps the product in long,
     * since it is larger than Integer.MAX_VALUE.
     */
    private static final long FB_TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    /**
     * This field is filled by Injector.inject in the constructor; it is read by deliver and both
     * logout methods.
     */
    @InjectDependency
    private PrefsManager prefsManager;

    private final Context ctx;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SocialAuthListener listener;

    public SocialNetworkUtils(Activity activity) {
        // Only the application context is kept for the sign-in and sign-out calls; the activity
        // itself is used just for injection.
        this.ctx = activity.getApplicationContext();
        Injector.inject(activity, this);
    }

    public void setListener(SocialAuthListener listener) {
        this.listener = listener;
    }

    public void fbLogin() {
        requestToken(TYPE_FACEBOOK, PROVIDER_FACEBOOK);
    }

    public void signInGPlus() {
        requestToken(TYPE_GOOGLE, PROVIDER_GOOGLE);
    }

    public void fbLogout() {
        SocialSignIn.signOut(ctx, PROVIDER_FACEBOOK);
        // A Facebook logout clears both the token and its expiry. The Google path stores no
        // expiry, so logOutGPlus clears only the token.
        prefsManager.setFbToken("");
        prefsManager.setFbExpDate(0);
    }

    public void logOutGPlus() {
        SocialSignIn.signOut(ctx, PROVIDER_GOOGLE);
        prefsManager.setGPToken("");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sign-in answers through requestToken, no activity result carries it.
    }

    private void requestToken(final int type, final String provider) {
        // Posted, so the listener hears the answer after the caller's own work is done.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String token = null;
                try {
                    token = SocialSignIn.requestToken(ctx, provider);
                } catch (RuntimeException e) {
                    L.w(e);
                }
                deliver(type, token);
            }
        });
    }

    private void deliver(int type, String token) {
        // Null and "" are both treated as a refusal. Nothing is stored then, but the listener
        // still hears opened false.
        boolean opened = token != null && token.length() > 0;
        if (opened) {
            if (type == TYPE_FACEBOOK) {
                prefsManager.setFbToken(token);
                // The expiry is counted from the moment the token arrives: now plus the 60-day
                // lifetime.
                prefsManager.setFbExpDate(System.currentTimeMillis() + FB_TOKEN_LIFETIME);
            } else {
                prefsManager.setGPToken(token);
            }
        }
        // With no listener set, a successful token is still saved; only the notification is
        // skipped.
        if (listener != null) {
            listener.onChanged(type, opened);
        }
    }
}
