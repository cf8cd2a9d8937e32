/*
 * A TextView that paints a shaded bar behind its text, starting at the top of the text area and
 * with a height that is a fraction of it set through setRatio.
 */
package me.guide4.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import me.guide4.app.R;

public class SummaryTextView extends TextView {

    private Paint mPaint;
    /**
     * The default of 0 draws no bar.
     */
    private float ratio = 0f;

    public SummaryTextView(Context context, AttributeSet attrs) {
        super(context,attrs);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(context.getResources().getColor(R.color.changelog_background_shade));
    }

    /**
     * The new ratio takes effect on the next draw, which invalidate requests.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ratio > 0f) { // Nothing to draw without a positive ratio

            // Bounds
            if (ratio > 1f)
                ratio = 1f;
            if (ratio < .15f)
                ratio = .15f;

            // For example, a view 100 px tall with 10 px of top compound padding and a ratio of
            // 0.5 gets a 45 px bar from y=10 to y=55.
            int height = (int) ((getHeight() - getCompoundPaddingTop())  * ratio);
            canvas.drawRect(getPaddingLeft(),
                    getCompoundPaddingTop(),
                    getWidth() - getPaddingRight(),
                    getCompoundPaddingTop() + height,
                    mPaint);
        }
        // The text is drawn after the bar so it appears on top of the shading.
        super.onDraw(canvas);
    }

}
