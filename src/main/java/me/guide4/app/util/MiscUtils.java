/*
 * Stateless static helpers, each standing alone with no shared state or call order: they read the
 * default display's size, pick the largest of several ints, check whether any installed app
 * answers a mailto intent, and read the theme's action bar height converted back to dp.
 */
package me.guide4.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.TypedValue;

public class MiscUtils {

    private static final int DEFAULT_ACTION_BAR_HEIGHT_DP = 56;

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // getSize fills the passed Point in place, so the returned object is the one created just
        // above.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The largest of the values; 0 when none are given.
     */
    public static int findMax(int... values) {
        if (values == null || values.length == 0) {
            return 0;
        }
        // Seeding with the first element, not 0, keeps all-negative input right: for (-3, -1) the
        // result is -1. Visiting index 0 again in the loop changes nothing.
        int max = values[0];
        for (int value : values) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    public static boolean isMailClientPresent(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // An empty "mailto:" URI is enough to match mail apps; a true result means at least one
        // activity can take ACTION_SENDTO.
        return !ctx.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * The theme's action bar height in dp (callers convert it with dpToPx); 56 when the theme
     * has none.
     */
    public static int getActionBarHeight(Activity activity) {
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // The attribute is resolved in pixels and then divided by density. For example, 168 px
            // at density 3.0 gives 56.
            int px = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
            float density = activity.getResources().getDisplayMetrics().density;
            // A resolved but zero or negative size falls through to the default, just as an
            // unresolved attribute does.
            if (px > 0) {
                return Math.round(px / density);
            }
        }
        return DEFAULT_ACTION_BAR_HEIGHT_DP;
    }
}
