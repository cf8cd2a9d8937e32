/*
 * Extends the support pull-to-refresh layout with a listener interface of its own, colour setup
 * from resource ids and a helper that places the spinner relative to a top offset in pixels.
 * setOnRefreshListener wraps the app listener in a support listener; setProgressOffset converts
 * the spinner travel to pixels and passes start and end positions to setProgressViewOffset.
 */
package me.guide4.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Support SwipeRefreshLayout with the app's own listener type and a spinner offset for lists
 * that start below an overlaid header.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    // Support library default for how far the spinner travels.
    private static final int SPINNER_DISTANCE_DP = 64;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes colour resource ids.
     */
    @Override
    public void setColorScheme(int... colorResIds) {
        setColorSchemeResources(colorResIds);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        if (listener == null) {
            // Null clears any listener set before.
            super.setOnRefreshListener(null);
            return;
        }
        super.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    /**
     * Moves the spinner down by px: it starts hidden just above px and comes to rest below it.
     */
    public void setProgressOffset(int px) {
        int distance = Math.round(SPINNER_DISTANCE_DP * getResources().getDisplayMetrics().density);
        // Example at density 2 with a 40 px circle and px 100: distance is 128, so the spinner
        // starts at 60 and rests at 228. The false argument keeps the spinner from scaling as it
        // appears.
        setProgressViewOffset(false, px - getProgressCircleDiameter(), px + distance);
    }
}
