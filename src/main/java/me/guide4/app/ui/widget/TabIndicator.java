/*
 * Builds a horizontal tab bar from TextViews and keeps one selected index. addTab inserts a tab
 * and restyles all of them; clicks go through onClick, which asks the listener before switching;
 * setCurrentItem stores the index, restyles and notifies. dispatchDraw paints the underline after
 * the children, under the selected tab. currentItem is the state all these steps share, -1 meaning
 * nothing selected.
 */
package me.guide4.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of equal-width text tabs. The selected tab is bold, fully opaque and underlined in its
 * text colour; the others are dimmed.
 */
public class TabIndicator extends LinearLayout implements View.OnClickListener {

    public interface OnTabChangedListener {
        /**
         * Asked first when a tab is tapped; true keeps the current tab.
         */
        boolean onTabPressed(int position);

        void onTabChanged(int position);
    }

    private static final float UNSELECTED_ALPHA = 0.6f;

    private OnTabChangedListener listener;
    /**
     * An index, not a tab: inserting a tab at or before it moves the highlight to whichever tab
     * now sits there, since addTab does not adjust it.
     */
    private int currentItem = -1;
    private final Paint underlinePaint = new Paint();
    private final int underlineHeight;
    private final int tabPadding;

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Converted once: at density 3 the underline is 9 px and the padding 36 px.
        underlineHeight = Math.round(3 * density);
        tabPadding = Math.round(12 * density);
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Adds a tab at index (or at the end when index is past the last tab).
     */
    public void addTab(int index, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
        tab.setOnClickListener(this);
        // Width 0 with weight 1 splits the row equally: three tabs in 900 px get 300 px each.
        tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        // Clamps the index: -2 goes to 0, and 7 with three tabs appends at index 3.
        addView(tab, Math.max(0, Math.min(index, getChildCount())));
        updateTabs();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Selects the tab and always tells the listener, also when it was already selected.
     */
    public void setCurrentItem(int position) {
        // Not range-checked; an index with no tab leaves every tab unselected and draws no
        // underline.
        currentItem = position;
        updateTabs();
        if (listener != null) {
            listener.onTabChanged(position);
        }
    }

    @Override
    public void onClick(View v) {
        int position = indexOfChild(v);
        // indexOfChild gives -1 for a view that is not a tab; tapping the current tab never
        // reaches the listener.
        if (position < 0 || position == currentItem) {
            return;
        }
        // Without a listener the tap always switches.
        if (listener != null && listener.onTabPressed(position)) {
            return;
        }
        setCurrentItem(position);
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is cast to TextView, so only views added by addTab may live in this
            // layout.
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == currentItem;
            // Set before dispatchDraw reads the text colour, so a colour state list with a
            // selected state decides the underline colour.
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (currentItem >= 0 && currentItem < getChildCount()) {
            TextView tab = (TextView) getChildAt(currentItem);
            underlinePaint.setColor(tab.getCurrentTextColor());
            // The underline spans the tab from its left to its right edge, in the bottom
            // underlineHeight pixels of this layout.
            canvas.drawRect(tab.getLeft(), getHeight() - underlineHeight, tab.getRight(), getHeight(), underlinePaint);
        }
    }
}
