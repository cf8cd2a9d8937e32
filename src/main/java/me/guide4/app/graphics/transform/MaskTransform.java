/*
 * Picasso transformation that crops a loaded image to the shape of a mask drawable: the output
 * takes the mask's size, the source is drawn unscaled at the top-left, and only pixels under
 * opaque parts of the mask survive.
 */
package me.guide4.app.graphics.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.squareup.picasso.Transformation;

public class MaskTransform implements Transformation {

    private Context ctx;

    private int maskResourceId;

    public MaskTransform(Context ctx, int maskResourceId) {
        // Keeping the application context avoids holding on to an Activity for as long as Picasso
        // keeps this transformation.
        this.ctx = ctx.getApplicationContext();
        this.maskResourceId = maskResourceId;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result;
        try {
            Bitmap mask = BitmapFactory.decodeResource(ctx.getResources(), maskResourceId);

            // The result takes the mask's size: a 200x200 source with a 100x100 mask gives 100x100
            // holding only the source's top-left quarter.
            result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);
            Paint paint = new Paint();
            c.drawBitmap(source, 0, 0, paint);
            // DST_IN keeps what is already drawn, scaled by the mask's alpha, so transparent mask
            // areas become transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            c.drawBitmap(mask, 0, 0, paint);
            // Picasso expects the input to be recycled when a new bitmap is returned.
            if (result != source) {
                source.recycle();
            }
            if (result != mask) {
                mask.recycle();
            }
        } catch (RuntimeException e) {
            // This covers, for example, a mask resource that decodes to null. The source is then
            // returned unmasked, as Picasso accepts.
            result = source;
        }
        return result;
    }

    @Override
    public String key() {
        // Picasso caches per key, so each mask resource gets its own cache entry.
        return "mask(" + maskResourceId + ")";
    }
}
