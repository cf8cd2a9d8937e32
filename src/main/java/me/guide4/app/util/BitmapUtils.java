/*
 * Image helpers for loading and snapshotting. decodeSampledBitmap and decodeUri both feed the
 * private decode, which reads each image twice, first for its size and then at a power-of-two
 * sample size; decodeSampledBitmap also rotates by getRotation. getBitmapFromView draws a laid-out
 * view into a capped RGB_565 bitmap. Failures are logged and turned into null or 0, not thrown.
 */
package me.guide4.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import org.droidparts.util.IOUtils;
import org.droidparts.util.L;

public class BitmapUtils {

    /**
     * Snapshots are passed in Intent extras, so they are kept small: at most 240 x 400 px in
     * RGB_565 (under 200 KB).
     */
    private static final int SNAPSHOT_MAX_WIDTH = 240;
    private static final int SNAPSHOT_MAX_HEIGHT = 400;

    /**
     * Decodes the image sampled down to about the screen size and turned upright by its EXIF
     * orientation. Null when the image can't be read.
     */
    public static Bitmap decodeSampledBitmap(Context ctx, Uri uri) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // The larger screen side, e.g. 1920 on a 1080 x 1920 screen, compared with the image's
        // larger side, so the result still spans the screen in either orientation.
        int reqSize = Math.max(dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = decode(ctx, uri, reqSize);
        if (bitmap == null) {
            return null;
        }
        int rotation = getRotation(ctx, uri);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // Needs memory for both bitmaps at once; filter true smooths the rotated pixels.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can hand back the same bitmap; recycling it then would destroy the
            // result.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }

    /**
     * Decodes an image given as a file path or a uri string, sampled so that its larger side stays
     * at or above requiredSize. Null when it can't be read.
     */
    public static Bitmap decodeUri(Context ctx, String pathOrUri, int requiredSize) {
        if (pathOrUri == null) {
            return null;
        }
        Uri uri = Uri.parse(pathOrUri);
        // A plain path such as /sdcard/a.jpg parses with no scheme and is turned into a file uri;
        // content and file uri strings pass through as parsed.
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new java.io.File(pathOrUri));
        }
        return decode(ctx, uri, requiredSize);
    }

    /**
     * Draws the view into a small bitmap. Null when the view is null or not laid out yet.
     */
    public static Bitmap getBitmapFromView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // Scales down to fit both caps, never up: a 480 x 800 view gives 0.5 and a 240 x 400
        // snapshot; a 1080 x 1200 view gives min(0.222, 0.333) = 0.222 and 240 x 267; a 200 x 300
        // view stays at 1.
        float scale = Math.min(1f, Math.min((float) SNAPSHOT_MAX_WIDTH / view.getWidth(),
                (float) SNAPSHOT_MAX_HEIGHT / view.getHeight()));
        // At least 1 px each way, since createBitmap rejects a zero size.
        int width = Math.max(1, Math.round(view.getWidth() * scale));
        int height = Math.max(1, Math.round(view.getHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Transparent parts of the view come out black.
        canvas.drawColor(Color.BLACK);
        canvas.scale(scale, scale);
        // Undoes the view's scroll offset so the part currently shown is what lands in the bitmap.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The EXIF orientation of a file or content uri in degrees (0, 90, 180 or 270); 0 when
     * unknown.
     */
    public static int getRotation(Context ctx, Uri uri) {
        if (uri == null) {
            return 0;
        }
        InputStream is = null;
        try {
            ExifInterface exif;
            // No scheme is read as a plain path, like file; anything else, content uris included,
            // is read through a ContentResolver stream.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
                exif = new ExifInterface(uri.getPath());
            } else {
                is = ctx.getContentResolver().openInputStream(uri);
                if (is == null) {
                    return 0;
                }
                exif = new ExifInterface(is);
            }
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Mirrored and transposed orientations fall into default and give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            L.w(e);
            return 0;
        } finally {
            IOUtils.silentlyClose(is);
        }
    }

    private static Bitmap decode(Context ctx, Uri uri, int reqSize) {
        InputStream is = null;
        try {
            ContentResolver resolver = ctx.getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            is = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            // The bounds pass consumes the stream, so it is closed here and the uri opened again
            // for the real decode; the finally closes the second one.
            IOUtils.silentlyClose(is);
            // Not an image, or an empty stream: nothing to decode.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // Power of two, halved while the larger side stays at or above reqSize.
            int sampleSize = 1;
            int largest = Math.max(options.outWidth, options.outHeight);
            // Example: a 4000 x 3000 image with reqSize 1920 stops at 2, since 4000 / 2 = 2000 is
            // still at least 1920 but 4000 / 4 = 1000 is not, giving about 2000 x 1500. A reqSize
            // of 0 or less keeps the full size.
            while (reqSize > 0 && largest / (sampleSize * 2) >= reqSize) {
                sampleSize *= 2;
            }
            // Fresh options, so inJustDecodeBounds from the first pass is not carried over.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            is = resolver.openInputStream(uri);
            return BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            L.w(e);
            return null;
        } finally {
            IOUtils.silentlyClose(is);
        }
    }
}
