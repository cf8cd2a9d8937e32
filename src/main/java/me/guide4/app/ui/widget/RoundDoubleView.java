/*
 * A round two-button control drawn entirely in onDraw: a top half-ring for button 1 and a bottom
 * half-ring for button 2. Each half has a thin white outline, a thick translucent ring, a shutter
 * icon and a label curved along a circle. The field state is 0 when nothing is pressed, 1 for top
 * and 2 for bottom. onTouch sets state on touch-down and resets it on release or cancel, then
 * calls the listener for the half where the finger lifted, and onDraw reads state to choose
 * colours, clips and which icons to show. Sizes are in dp and are multiplied by the display
 * density before drawing.
 */
package me.guide4.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import me.guide4.app.R;

public class RoundDoubleView extends View implements View.OnTouchListener {

    private Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF outerRect = new RectF();

    private Paint middlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF middleRect = new RectF();

    private Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect textRect = new Rect();
    private Matrix matrix;

    private Bitmap innerBitmap;

    private Path cwPath = new Path();
    private Path ccwPath = new Path();

    /**
     * These four sizes are dp values. The gap is the vertical space cut out between the halves
     * when one is pressed.
     */
    private float buttonGap = 6;
    private float outerWidth = 2;
    private float middleWidth = 62;
    private float middleOffset = 11;

    private String textButton1;
    private String textButton2;

    private float pixelSize;
    /**
     * 0 means idle, 1 means the top button is pressed and 2 means the bottom button is pressed.
     */
    private int state = 0;

    private Listener listener;

    public RoundDoubleView(Context context) {
        super(context);
        init(null);
    }

    public RoundDoubleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RoundDoubleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // On API 11 to 15 the view renders in software, because hardware acceleration on those
        // versions does not support drawTextOnPath, which onDraw uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.RoundDoubleView, 0, 0);

        // Indices 0 and 1 follow the attribute order in R.styleable.RoundDoubleView. An absent
        // attribute gives null, and onDraw skips null or empty labels.
        textButton1 = a.getString(0);
        textButton2 = a.getString(1);
        a.recycle();

        // This is the dp-to-pixel factor. For example, at a density of 2 the 62 dp ring stroke
        // becomes 124 px.
        pixelSize = getResources().getDisplayMetrics().density;

        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeWidth(outerWidth * pixelSize);

        middlePaint.setStyle(Paint.Style.STROKE);
        middlePaint.setStrokeWidth(middleWidth * pixelSize);

        innerBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.icon_shutter_);
        matrix = new Matrix();
        
        setOnTouchListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {

        float width = getWidth();
        float height = getHeight();

        // A pressed top half hides its outline and turns its thick ring white. Otherwise the
        // outline is white and the ring is white at alpha 26 of 255, about 10% opaque.
        if (state == 1) {
            outerPaint.setColor(Color.TRANSPARENT);
            middlePaint.setColor(Color.WHITE);
        } else {
            outerPaint.setColor(Color.WHITE);
            middlePaint.setColor(Color.argb(26, 255, 255, 255));
        }

        // The oval is inset by half the outline stroke so the stroke stays inside the view. At
        // density 2 the stroke is 4 px and the inset is 2 px.
        outerRect.set((outerWidth / 2 * pixelSize), (outerWidth / 2 * pixelSize),
                width - (outerWidth / 2 * pixelSize), height - (outerWidth / 2 * pixelSize));
        // REPLACE discards any earlier clip, so the top outline is drawn only above the gap.
        canvas.clipRect(0, 0, width, (height / 2) - (buttonGap * pixelSize), Region.Op.REPLACE);
        canvas.drawArc(outerRect, 0, 360, true, outerPaint);

        // The thick ring is inset by half its stroke plus the 11 dp offset, so its outer edge sits
        // 11 dp inside the view.
        middleRect.set((middleWidth / 2 * pixelSize) + (middleOffset * pixelSize), (middleWidth / 2 * pixelSize)
                + (middleOffset * pixelSize), width - (middleWidth / 2 * pixelSize) 
                - (middleOffset * pixelSize), height - (middleWidth / 2 * pixelSize) - (middleOffset * pixelSize));

        // When idle, the top ring's clip reaches the centre line and the bottom ring's clip starts
        // there, so the ring looks continuous. A press opens the gap on both halves.
        if (state == 0) {
            canvas.clipRect(0, 0, width, height / 2, Region.Op.REPLACE);
        } else {
            canvas.clipRect(0, 0, width,
                    (height / 2) - (buttonGap * pixelSize),
                    Region.Op.REPLACE);
        }

        canvas.drawArc(middleRect, 0, 360, true, middlePaint);

        // The clip is reset to the whole view so the icons are not cut off.
        canvas.clipRect(0, 0, width, height, Region.Op.REPLACE);

        // The top icon is hidden while the top half is pressed. It is centred horizontally with
        // its bottom edge 5 dp above the centre line.
        if (state != 1) {
            // draw inner top
            matrix.reset();
            matrix.postTranslate((width - innerBitmap.getWidth()) / 2,
                    (height / 2) - innerBitmap.getHeight() - 5 * pixelSize);
            canvas.drawBitmap(innerBitmap, matrix, innerPaint);
        }

        if (state != 2) {
            // draw inner bottom
            matrix.reset();
            // The bottom icon is the same bitmap rotated 180° about its own centre and placed 5 dp
            // below the centre line, shifted right by 1 dp.
            matrix.setRotate(180, innerBitmap.getWidth() / 2, innerBitmap.getHeight() / 2);
            matrix.postTranslate((width - innerBitmap.getWidth()) / 2 + (1 * pixelSize),
                    (height / 2) + 5 * pixelSize);
            canvas.drawBitmap(innerBitmap, matrix, innerPaint);
        }

        // bottom
        if (state == 2) {
            outerPaint.setColor(Color.TRANSPARENT);
            middlePaint.setColor(Color.WHITE);
        } else {
            outerPaint.setColor(Color.WHITE);
            middlePaint.setColor(Color.argb(26, 255, 255, 255));
        }

        canvas.clipRect(0, (height / 2) + (buttonGap * pixelSize), width, height, Region.Op.REPLACE);
        canvas.drawArc(outerRect, 0, 360, true, outerPaint);

        if (state == 0) {
            canvas.clipRect(0, (height / 2), width, height, Region.Op.REPLACE);
        } else {
            canvas.clipRect(0, (height / 2) + (buttonGap * pixelSize), width,
                    height, Region.Op.REPLACE);
        }

        canvas.drawArc(middleRect, 0, 360, true, middlePaint);
        canvas.clipRect(0, 0, width, height, Region.Op.REPLACE);

        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(16 * pixelSize);
        // The height of "A" is used as the cap height. The counter-clockwise circle is larger by
        // that amount, so the bottom label, whose glyphs face inward on that path, sits in about
        // the same band as the top label.
        textPaint.getTextBounds("A", 0, "A".length(), textRect);

        float innerRadius = 85 * pixelSize;
        float outerRadius = innerRadius + textRect.height();

        final float startAngle = -180;

        // addCircle starts its contour at the 3 o'clock point. Rotating the canvas by -180° moves
        // that start to 9 o'clock, so the clockwise path runs over the top and the
        // counter-clockwise path runs under the bottom.
        canvas.rotate(startAngle, width / 2, height / 2);

        cwPath.reset();
        ccwPath.reset();
        cwPath.addCircle(width / 2, height / 2, innerRadius, Path.Direction.CW);
        ccwPath.addCircle(width / 2, height / 2, outerRadius, Path.Direction.CCW);

        // Circumference is 2 * PI * radius
        int cwSegmentSize = (int) (2 * Math.PI * innerRadius) / 2;

        int ccwSegmentSize = (int) (2 * Math.PI * outerRadius) / 2;

        if (!TextUtils.isEmpty(textButton1)) {

            // A pressed label is drawn black so it stays readable on the white ring.
            if (state == 1) {
                textPaint.setColor(Color.BLACK);
            } else {
                textPaint.setColor(Color.WHITE);
            }
            textPaint.getTextBounds(textButton1, 0,
                    textButton1.length(), textRect);

            float textWidth = textRect.width();
            canvas.drawTextOnPath(
                    textButton1, cwPath,
                    (cwSegmentSize / 2) - (textWidth / 2), 0, textPaint);

        }

        if (!TextUtils.isEmpty(textButton2)) {

            if (state == 2) {
                textPaint.setColor(Color.BLACK);
            } else {
                textPaint.setColor(Color.WHITE);
            }
            textPaint.getTextBounds(textButton2, 0,
                    textButton2.length(), textRect);

            float textWidth = textRect.width();

            canvas.drawTextOnPath(textButton2, ccwPath, (ccwSegmentSize / 2) - (textWidth / 2), 0,
                    textPaint);

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {

            // Both coordinates are centred using the width, so the computed centre is correct only
            // when the view is square.
            float x = event.getX() - (v.getWidth() / 2);
            float y = event.getY() - (v.getWidth() / 2);
            int button = getButtonTouched(x, y);

            // A touch-down only changes the look of the control. No listener is called until
            // release.
            switch (button) {
                case 1:
                    state = 1;
                    invalidate();
                    break;
                case 2:
                    state = 2;
                    invalidate();
                    break;
                default:
                    break;
            }
            break;
        }
        case MotionEvent.ACTION_UP: {
            // The state is always reset on release, then the listener for the half under the lift
            // point is called. Dragging into the other half fires that half instead, and lifting
            // outside fires nothing.
            state = 0;
            invalidate();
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
                default:
                    break;
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL:
            state = 0;
            invalidate();
            break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    private int getButtonTouched(float x, float y) {

        // Screen y grows downward, so negative angles are the upper half (button 1) and positive
        // angles are the lower half (button 2). For example, x=0 and y=-50 give -90°, which is
        // button 1. A touch exactly on the horizontal centre line (0° or ±180°), or 135 dp or more
        // from the centre, returns 0.
        double angle = Math.toDegrees(Math.atan2(y, x));
        double dist = Math.sqrt(x * x + y * y);

        if (dist < 135 * pixelSize) {
            if ((angle > -180 && angle < 0)) {
                return 1;
                
            }
            if ((angle > 0 && angle < 180)) {
                return 2;
            }
        }

        return 0;
    }

    public interface Listener {
        public void onButton1Pressed();

        public void onButton2Pressed();

    }

}
