/*
 * Makes a blurred copy of a bitmap with a separable box blur run three times, which approaches a
 * gaussian. process(int) copies the pixels into an int array, alternates row and column passes of
 * blur through one scratch array, and wraps the result in a new ARGB_8888 bitmap; process(int,
 * int) paints a colour over that copy. The source is only read, so one manager can serve several
 * radii.
 */
package me.guide4.app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Blurs a bitmap with three box blur passes (close to a gaussian blur). The source bitmap is left
 * untouched; every call returns a new bitmap.
 */
public class StackBlurManager {

    private static final int PASSES = 3;

    private final Bitmap image;

    public StackBlurManager(Bitmap image) {
        this.image = image;
    }

    /**
     * Null when there is no source bitmap.
     */
    public Bitmap process(int radius) {
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        // Zero or a negative radius skips blurring and returns a plain ARGB_8888 copy.
        if (radius > 0) {
            int[] tmp = new int[w * h];
            for (int i = 0; i < PASSES; i++) {
                // Rows into tmp, then columns back into pixels.
                blur(pixels, tmp, h, w, w, 1, radius);
                // lineStep 1 and pixelStep w make line x walk x, x + w, x + 2w down one column,
                // and leave each round's result in pixels.
                blur(tmp, pixels, w, h, 1, w, radius);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * The blurred image with color (its alpha included) laid over it.
     */
    public Bitmap process(int radius, int color) {
        Bitmap result = process(radius);
        if (result != null) {
            // drawColor blends over the blur, so a colour with alpha 0 leaves it unchanged and an
            // opaque colour hides it.
            new Canvas(result).drawColor(color);
        }
        return result;
    }

    /**
     * One box blur pass along lines: line i starts at i * lineStep and its pixels are pixelStep
     * apart. The window is clamped at the line's ends.
     */
    private static void blur(int[] src, int[] dst, int lines, int length, int lineStep, int pixelStep, int radius) {
        // Slides a running sum per channel one pixel at a time, so a line costs about length +
        // radius steps whatever the radius; integer division truncates each average. Example,
        // radius 1 (window 3), line p0..p3: the first sum is p0 + p0 + p1 since index -1 clamps to
        // 0; after writing pixel 0 it adds p2 and drops p0, giving p0 + p1 + p2 for pixel 1.
        int window = radius * 2 + 1;
        int last = length - 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[start + clamp(i, last) * pixelStep];
                // Unsigned shift keeps alpha in 0..255 instead of going negative.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[start + i * pixelStep] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int in = src[start + clamp(i + radius + 1, last) * pixelStep];
                int out = src[start + clamp(i - radius, last) * pixelStep];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    /**
     * Pins an index to 0..last, so end pixels repeat where the window runs past a line.
     */
    private static int clamp(int i, int last) {
        return i < 0 ? 0 : (i > last ? last : i);
    }
}
