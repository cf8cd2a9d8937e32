package me.guide4.app.util;

import android.content.Context;

import com.seppius.i18n.plurals.PluralResources;

public class LanguageUtils {

    public static String getQuantityString(Context ctx, int resId, int quantity) {
        String strResult = null;
        // Before Honeycomb the plural rules come from PluralResources. A null result or any
        // failure there falls through to the platform lookup below.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                PluralResources pluralizer = new PluralResources(ctx.getResources());
                // The quantity serves both to pick the plural form and to fill the format
                // placeholder.
                strResult = pluralizer.getQuantityString(resId, quantity, quantity);
            } catch (Throwable t) {
                // Just catch everything: if there's any mistake in form name or
                // in plural rules, i18n should not crash an app.
            }
        }

        if (strResult == null) {
            strResult = ctx.getResources().getQuantityString(resId, quantity, quantity);
        }

        return strResult;
    }

    /**
     * The float is rounded to pick the plural form, and the exact value is kept as the format
     * argument. Formatter rounds half up, so 2.5 selects the form for 3 and 1.4 the form for 1. A
     * value outside int range makes parseInt throw.
     */
    public static String getQuantityString(Context ctx, int resId, float quantity) {
        String strResult = null;
        int q = Integer.parseInt(String.format("%.0f" , quantity));
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                PluralResources pluralizer = new PluralResources(ctx.getResources());
                strResult = pluralizer.getQuantityString(resId, q, quantity);
            } catch (Throwable t) {
                // Just catch everything: if there's any mistake in form name or
                // in plural rules, i18n should not crash an app.
            }
        }

        if (strResult == null) {
            strResult = ctx.getResources().getQuantityString(resId, q, quantity);
        }

        return strResult;
    }

}
