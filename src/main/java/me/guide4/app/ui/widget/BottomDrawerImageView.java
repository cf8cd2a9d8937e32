/*
 * Draws its bitmap drawable scaled to the view width, shifted so that the bottom visibleHeight
 * pixels of the scaled image sit at the top of the view. It then keeps only a top band: a
 * half-circle of radius 65 dp plus a 1 dp strip below it. setFrame recomputes the scale on each
 * layout, and scrollY changes the visible height and redraws.
 */
package me.guide4.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.droidparts.util.ResourceUtils;

/**
 * Bottom-drawer image view, drawn through a circular mask.
 */
public class BottomDrawerImageView extends ImageView {

    private float radius;
    private float scaledHeight;
    private float scaleFactor;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PorterDuffXfermode modeDstIn = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private int visibleHeight = 0;

    public BottomDrawerImageView(Context context) {
        super(context);
        init();
    }

    public BottomDrawerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomDrawerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
        // The radius is stored in pixels and sets the height of the masked layer in onDraw.
        radius = ResourceUtils.dpToPx(getContext(), 65);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // For example, a frame 360 px wide and a drawable of 720×480 give a scale of 0.5 and a
        // scaled height of 240. Without a drawable the previous values are kept.
        float frameWidth = r - l;
        if (getDrawable() != null) {
            float dWidth = getDrawable().getIntrinsicWidth();
            float dHeight = getDrawable().getIntrinsicHeight();
            scaleFactor = frameWidth / dWidth;
            scaledHeight = scaleFactor * dHeight;
        }
        return super.setFrame(l, t, r, b);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (getDrawable() != null) {
            // The offscreen layer covers the mask, the top radius pixels and the 1 dp strip below
            // them, so the DST_IN pass below masks just that band.
            canvas.saveLayerAlpha(0, 0, canvas.getWidth(), radius + ResourceUtils.dpToPx(getContext(), 1), 0xFF,
                    Canvas.ALL_SAVE_FLAG);
            Matrix matrix = getImageMatrix();
            // setScale replaces the whole matrix, so nothing from an earlier draw carries over.
            // The translate puts the image's bottom edge at y = visibleHeight.
            matrix.setScale(scaleFactor, scaleFactor, 0, 0);
            matrix.postTranslate(0, -scaledHeight + visibleHeight);
            // The drawable must be a BitmapDrawable; any other type fails this cast.
            Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            paint.reset();
            paint.setFilterBitmap(true);
            paint.setXfermode(null);
            canvas.drawBitmap(bitmap, matrix, paint);

            Bitmap maskBitmap = getMaskBitmap();
            // DST_IN keeps the image pixels only where the mask is opaque. canvas.restore then
            // composites the layer back onto the view.
            paint.setXfermode(modeDstIn);
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
            canvas.restore();
            // A new mask is built for every draw and recycled once it has been drawn.
            maskBitmap.recycle();
        }
    }

    public void setVisibleHeight(int visibleHeight) {
        this.visibleHeight = visibleHeight;
    }

    /**
     * Nothing happens without a drawable. With a scaled height of 240, t = 100 puts the image top
     * at -140, so its bottom 100 px are shown.
     */
    public void scrollY(int t) {
        if (getDrawable() != null) {
            setVisibleHeight(t);
            invalidate();
        }
    }

    private Bitmap getMaskBitmap() {
        int radiusPx = ResourceUtils.dpToPx(getContext(), 65);
        int lineHeight = ResourceUtils.dpToPx(getContext(), 1);
        // The mask needs an alpha channel for DST_IN, and ARGB_4444 has one.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), radiusPx + lineHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        // The circle is centred radiusPx down with that same radius, and the bitmap is only
        // radiusPx + lineHeight tall, so only the upper half of the circle fits. For example, at a
        // density of 2 that is a 130 px radius in a 132 px tall bitmap.
        canvas.drawCircle(getWidth() / 2, radiusPx, radiusPx, paint);
        canvas.drawRect(0, radiusPx, getWidth(), radiusPx + lineHeight, paint);
        return bitmap;
    }
}
