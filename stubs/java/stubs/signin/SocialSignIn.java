/*
 * Stand-in for the Facebook and Google sign-in SDKs, called by the app's util.SocialNetworkUtils.
 * Nothing is asked of a user or a network: each install has one account per provider, a random id
 * made at its first sign-in and kept in SharedPreferences (signing out keeps it, as a device keeps
 * its account). Signing in answers the token "<provider>:<account id>". The app sends that token
 * as the code of POST /api/social, and the stub API server takes a code "facebook:<x>" or
 * "google:<x>" as the identity of that social user, so every sign-in on one install reaches the
 * same user.
 */
package stubs.signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class SocialSignIn {

    private static final String PREFS = "social_sign_in";

    private SocialSignIn() {
    }

    /** provider: "facebook" or "google". */
    public static synchronized String requestToken(Context ctx, String provider) {
        // For facebook and google every call here returns a token at once, unlike the real sign-in
        // SDKs, where the user can cancel and a sign-in can fail.
        if (!"facebook".equals(provider) && !"google".equals(provider)) {
            throw new IllegalArgumentException("Unknown provider " + provider);
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String account = prefs.getString("account_" + provider, null);
        if (account == null) {
            account = UUID.randomUUID().toString();
        }
        prefs.edit().putString("account_" + provider, account)
                .putBoolean("signed_in_" + provider, true).commit();
        return provider + ":" + account;
    }

    public static synchronized void signOut(Context ctx, String provider) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("signed_in_" + provider).commit();
    }
}
