/*
 * A round three-sector control built from three stacked, centred ImageViews whose drawables are
 * swapped to show which sector is pressed, with a transparent LabelView on top that draws three
 * curved labels. Touch handling follows a press-and-release pattern: touch-down swaps in the
 * pressed images, and release restores the defaults and calls the listener for the sector under
 * the lift point. The sectors are split by angle from the centre into three 120° ranges, and
 * LabelView places each label at the middle of its sector.
 */
package me.guide4.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import me.guide4.app.R;

import org.droidparts.util.ResourceUtils;

public class RoundTripleView extends RelativeLayout implements View.OnTouchListener {



    private Listener listener;

    private ImageView innerView;
    private ImageView middleView;
    private ImageView outerView;
    private LabelView labelView;

    private String textButton1;
    private String textButton2;
    private String textButton3;

    /**
     * The context is kept for dp-to-pixel conversion in getButtonTouched and in LabelView.onDraw.
     */
    private Context ctx;

    public RoundTripleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundTripleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context ctx, AttributeSet attrs) {

        this.ctx = ctx;

        // On API 11 to 15 the view renders in software, because hardware acceleration there does
        // not support the drawTextOnPath calls in LabelView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs,
                R.styleable.RoundTripleView, 0, 0);

        // Indices 0 to 2 follow the attribute order in R.styleable.RoundTripleView. A missing
        // label is null, and LabelView skips it.
        textButton1 = a.getString(0);
        textButton2 = a.getString(1);
        textButton3 = a.getString(2);
        a.recycle();

        // Inner
        innerView = new ImageView(ctx);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lParams.addRule(CENTER_IN_PARENT);
        addView(innerView, lParams);

        // Middle
        middleView = new ImageView(ctx);
        lParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lParams.addRule(CENTER_IN_PARENT);
        addView(middleView, lParams);

        // Outer
        outerView = new ImageView(ctx);
        lParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lParams.addRule(CENTER_IN_PARENT);
        addView(outerView, lParams);

        // Label
        labelView = new LabelView(ctx);
        lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lParams.addRule(CENTER_IN_PARENT);
        addView(labelView, lParams);

        // The default drawables are set before the first draw, so the rings are visible before any
        // touch.
        setDefaultSelection();

        setOnTouchListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    public interface Listener {
        public void onButton1Pressed();

        public void onButton2Pressed();

        public void onButton3Pressed();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {

            // Both coordinates are centred using the width, so the centre is correct only for a
            // square view.
            float x = event.getX() - (v.getWidth() / 2);
            float y = event.getY() - (v.getWidth() / 2);
            int button = getButtonTouched(x, y);

            switch (button) {
                case 1:
                    setButton1Selection();
                    break;
                case 2:
                    setButton2Selection();
                    break;
                case 3:
                    setButton3Selection();
                    break;
                default:
                    break;
            }
            break;
        }
        case MotionEvent.ACTION_UP: {
            // The default images are always restored on release, then the listener for the sector
            // under the finger is called. A release outside all sectors calls nothing.
            setDefaultSelection();
            float x = event.getX() - (v.getWidth() / 2);
            float y = event.getY() - (v.getWidth() / 2);
            int button = getButtonTouched(x, y);

            switch (button) {
                case 1:
                    if (listener != null) {
                        listener.onButton1Pressed();
                    }
                    break;
                case 2:
                    if (listener != null) {
                        listener.onButton2Pressed();
                    }
                    break;
                case 3:
                    if (listener != null) {
                        listener.onButton3Pressed();
                    }
                    break;
                default:
                    break;
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL:
            setDefaultSelection();
            break;
        }
        return true;
    }

    private int getButtonTouched(float x, float y) {

        double angle = Math.toDegrees(Math.atan2(y, x));
        double dist = Math.sqrt(x * x + y * y);

        if (dist < ResourceUtils.dpToPx(ctx, 135)) {
            // Sector 1 spans -90° to 30° (upper right round to lower right), sector 3 spans 30° to
            // 150° (the bottom) and sector 2 covers the rest, each 120°. The boundary angles
            // themselves (-90°, 30°, 150°, ±180°) return 0. For example, a touch straight above
            // the centre gives -90° and selects nothing.
            if ((angle > -90 && angle < 30)) {
                return 1;
            } else if ((angle < -90 && angle > -180) || (angle > 150 && angle < 180)) {
                return 2;
            } else if ((angle > 30 && angle < 150)) {
                return 3;
            }
        }

        return 0;
    }

    /**
     * Each selection method sets all three drawables, so any earlier selection is fully replaced.
     */
    private void setDefaultSelection() {
        innerView.setImageResource(R.drawable.inner_default);
        middleView.setImageResource(R.drawable.middle_default);
        outerView.setImageResource(R.drawable.outer_default);
    }

    private void setButton1Selection() {
        innerView.setImageResource(R.drawable.inner_button1);
        outerView.setImageResource(R.drawable.outer_button1);
        middleView.setImageResource(R.drawable.middle_button1);
    }

    private void setButton2Selection() {
        innerView.setImageResource(R.drawable.inner_button2);
        outerView.setImageResource(R.drawable.outer_button2);
        middleView.setImageResource(R.drawable.middle_button2);
    }

    private void setButton3Selection() {
        innerView.setImageResource(R.drawable.inner_button3);
        outerView.setImageResource(R.drawable.outer_button3);
        middleView.setImageResource(R.drawable.middle_button3);
    }

    /**
     * Draws the three labels on circles around the centre, using the outer view's context and
     * label strings.
     */
    private class LabelView extends View {

        private Path cwPath = new Path();
        private Path ccwPath = new Path();
        private Rect bounds = new Rect();
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public LabelView(Context ctx) {
            super(ctx);
        }

        @Override
        public void onDraw(Canvas c) {

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.BLACK);
            paint.setTextSize(ResourceUtils.dpToPx(ctx, 16));
            // The cap height of "A" is used to make the counter-clockwise circle larger, so
            // inward-facing text on it lines up with the other labels.
            paint.getTextBounds("A", 0, "A".length(), bounds);

            int w = getWidth();
            int h = getHeight();

            int innerRadius = ResourceUtils.dpToPx(ctx, 85);
            int outerRadius = innerRadius + bounds.height();

            // The rotation moves the path start from 3 o'clock to 12 o'clock, so distances along
            // the clockwise path are measured from the top, going right.
            final float startAngle = -90;

            // Clock wise
            c.rotate(startAngle, w / 2, h / 2);

            cwPath.reset();
            ccwPath.reset();
            cwPath.addCircle(w / 2, h / 2, innerRadius, Path.Direction.CW);
            ccwPath.addCircle(w / 2, h / 2, outerRadius, Path.Direction.CCW);

            // Circumference is 2 * PI * radius
            int cwSegmentSize = (int) (2 * Math.PI * innerRadius) / 3;

            int ccwSegmentSize = (int) (2 * Math.PI * outerRadius) / 3;

            if (!TextUtils.isEmpty(textButton1)) {
                paint.getTextBounds(textButton1, 0,
                        textButton1.length(), bounds);

                float textWidth = bounds.width();

                c.drawTextOnPath(
                        textButton1, cwPath,
                        (cwSegmentSize / 2) - (textWidth / 2), 0, paint);

            }

            if (!TextUtils.isEmpty(textButton2)) {
                paint.getTextBounds(textButton2, 0,
                        textButton2.length(), bounds);

                float textWidth = bounds.width();

                // An offset of 2.5 segments is 300° clockwise from the top, which is screen angle
                // -150°, the middle of sector 2.
                c.drawTextOnPath(
                        textButton2, cwPath,
                        (cwSegmentSize / 2) - (textWidth / 2) + (2 * cwSegmentSize), 0, paint);

            }

            if (!TextUtils.isEmpty(textButton3)) {
                paint.getTextBounds(textButton3, 0,
                        textButton3.length(), bounds);

                float textWidth = bounds.width();

                //Counter clock wise
                c.drawTextOnPath(
                        textButton3, ccwPath,
                        (ccwSegmentSize / 2) - (textWidth / 2) + ccwSegmentSize, 0, paint);

            }

            super.onDraw(c);
        }
    }

}
