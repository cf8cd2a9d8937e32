/*
 * ViewPager that keeps paging working when a touch event makes its intercept logic throw
 * IllegalArgumentException.
 */
package me.guide4.app.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for PhotoView pages: a multi-touch zoom can make ViewPager throw
 * IllegalArgumentException (pointer index out of range), which is swallowed here.
 */
public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // Not intercepting leaves this event to the child page instead of letting the
            // exception escape.
            return false;
        }
    }
}
