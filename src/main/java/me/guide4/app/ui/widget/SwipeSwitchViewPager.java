/*
 * ViewPager with a flag that blocks user swiping: while the flag is off, both touch hooks return
 * false without reaching ViewPager, so children still get touches and setCurrentItem still changes
 * pages.
 */
package me.guide4.app.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; pages can still be changed from code.
 */
public class SwipeSwitchViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public SwipeSwitchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuit: with swiping off, super is never called, so ViewPager does not track the
        // drag at all.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
