/*
 * Stand-in for SwipeListView (com.fortysevendeg.swipelistview): a small working replacement.
 * A row holds a front view (id `swipelist_frontview`) over a back view (id `swipelist_backview`);
 * both ids are looked up by name in the app's package, and rows without them don't swipe.
 * Dragging a row sideways slides its front view (translationX); let go past a third of its width
 * it stays open, three quarters aside (onOpened), else it springs back. One row is open at a time.
 * A tap on the uncovered back view fires onClickBackView; any other touch closes the open row
 * (onClosed). Vertical drags scroll as usual. onLastListItem fires when the last row comes into
 * view. Positions are ListView positions (headers counted).
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

public class SwipeListView extends ListView {
    private static final int NONE = 0, SCROLL = 1, SWIPE = 2, BACK_TAP = 3, CLOSE_TAP = 4;
    private static final long ANIMATION_MS = 150;

    private int frontId, backId, touchSlop;
    private SwipeListViewListener listener;
    private int mode = NONE;
    private float downX, downY;
    private int downPosition;
    private View swipeFront;
    private int openPosition = INVALID_POSITION;
    private boolean openToRight;
    private int lastItemCount = -1;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The swipe attributes in attrs, such as offsets, swipe mode or animation time, are never read
     * here. The real widget takes them from XML.
     */
    private void init() {
        String pkg = getContext().getPackageName();
        frontId = getResources().getIdentifier("swipelist_frontview", "id", pkg);
        backId = getResources().getIdentifier("swipelist_backview", "id", pkg);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (state == SCROLL_STATE_TOUCH_SCROLL)
                    closeOpenedItems();
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (total == 0 || first + visible < total) {
                    lastItemCount = -1;
                } else if (total != lastItemCount && listener != null) {
                    lastItemCount = total;
                    listener.onLastListItem();
                }
            }
        });
    }

    public void setSwipeListViewListener(SwipeListViewListener listener) {
        this.listener = listener;
    }

    public void closeOpenedItems() {
        if (openPosition == INVALID_POSITION)
            return;
        int position = openPosition;
        openPosition = INVALID_POSITION;
        View front = frontAt(position);
        if (front != null)
            front.animate().translationX(0).setDuration(ANIMATION_MS);
        if (listener != null)
            listener.onClosed(position, openToRight);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Without both ids, touches pass straight through and rows don't swipe. The real widget
        // instead throws a RuntimeException when neither its swipeFrontView/swipeBackView
        // attributes nor these default ids resolve.
        if (frontId == 0 || backId == 0)
            return super.dispatchTouchEvent(ev);
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                mode = NONE;
                if (openPosition != INVALID_POSITION) {
                    if (downPosition == openPosition) {
                        // The open row takes the whole gesture: no item click, no scroll.
                        mode = isOnBackView(downX, downY) ? BACK_TAP : CLOSE_TAP;
                        return true;
                    }
                    closeOpenedItems();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == BACK_TAP || mode == CLOSE_TAP)
                    return true;
                if (mode == NONE) {
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
                        mode = SCROLL;
                    } else if (Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(dy)
                            && (swipeFront = frontAt(downPosition)) != null) {
                        mode = SWIPE;
                        if (getParent() != null)
                            getParent().requestDisallowInterceptTouchEvent(true);
                        // The list and the row lose the gesture: no press state, no click.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (mode == SWIPE) {
                    int width = swipeFront.getWidth();
                    swipeFront.setTranslationX(Math.max(-width, Math.min(width, dx)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int last = mode;
                mode = NONE;
                boolean tap = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop;
                if (last == BACK_TAP) {
                    if (tap && listener != null)
                        listener.onClickBackView(openPosition);
                    return true;
                } else if (last == CLOSE_TAP) {
                    closeOpenedItems();
                    return true;
                } else if (last == SWIPE) {
                    float tx = swipeFront.getTranslationX();
                    if (Math.abs(tx) > swipeFront.getWidth() / 3f) {
                        openPosition = downPosition;
                        openToRight = tx > 0;
                        swipeFront.animate().translationX(openOffset(swipeFront)).setDuration(ANIMATION_MS);
                        if (listener != null)
                            listener.onOpened(openPosition, openToRight);
                    } else {
                        swipeFront.animate().translationX(0).setDuration(ANIMATION_MS);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (frontId == 0)
            return;
        // Recycled rows come back closed; only the open row stays aside.
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View front = getChildAt(i).findViewById(frontId);
            if (front == null || (mode == SWIPE && front == swipeFront))
                continue;
            front.setTranslationX(first + i == openPosition ? openOffset(front) : 0);
        }
    }

    private float openOffset(View front) {
        // The open offset is fixed at three quarters of the row width. The real widget takes it
        // from its swipeOffsetLeft and swipeOffsetRight attributes.
        return (openToRight ? 0.75f : -0.75f) * front.getWidth();
    }

    private View frontAt(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        return row == null || frontId == 0 ? null : row.findViewById(frontId);
    }

    private boolean isOnBackView(float x, float y) {
        View row = getChildAt(openPosition - getFirstVisiblePosition());
        View front = row == null ? null : row.findViewById(frontId);
        View back = row == null ? null : row.findViewById(backId);
        if (front == null || back == null)
            return false;
        Rect frontRect = new Rect(0, 0, front.getWidth(), front.getHeight());
        offsetDescendantRectToMyCoords(front, frontRect);
        frontRect.offset((int) front.getTranslationX(), 0);
        Rect backRect = new Rect(0, 0, back.getWidth(), back.getHeight());
        offsetDescendantRectToMyCoords(back, backRect);
        return backRect.contains((int) x, (int) y) && !frontRect.contains((int) x, (int) y);
    }
}
