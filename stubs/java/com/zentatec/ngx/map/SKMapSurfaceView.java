/*
 * Stand-in for the map SDK's SKMapSurfaceView (com.zentatec.ngx.map): a renderer that draws only a
 * plain background. It keeps what it is given (annotations, polylines, camera, GPS position) and
 * fires what callers wait for: onSurfaceCreated after each attach to a window and each resume after
 * a pause, onAnnotationSelected when a tap ends within 40 px of an annotation's location on screen,
 * and the end of a render pass (notifyAll on this view) after requestRender. The camera maps
 * degrees to pixels linearly: the last fitted box fills the view less its padding, and zoom z is
 * 256 * 2^z / 360 pixels per degree.
 */
package com.zentatec.ngx.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.positioner.SKPosition;

import java.util.ArrayList;
import java.util.List;

public class SKMapSurfaceView extends View {

    private static final float TAP_RADIUS_PX = 40f;
    private static final float DEFAULT_ZOOM = 17f;
    private static final long RENDER_MS = 50;
    private static final int LAND_COLOR = Color.rgb(238, 238, 238);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SKMapSettings mapSettings = new SKMapSettings();
    // Drawing order: the last one is on top.
    private final List<SKAnnotation> annotations = new ArrayList<SKAnnotation>();
    private final List<SKPolyline> polylines = new ArrayList<SKPolyline>();
    private SKMapSurfaceListener listener;
    private SKPosition position;
    private boolean paused;

    // Camera: the centre and the spans (degrees) to show inside the padding.
    private double centerLatitude;
    private double centerLongitude;
    private double latitudeSpan = 180;
    private double longitudeSpan = 360;
    private int horizontalPadding;
    private int verticalPadding;

    public SKMapSurfaceView(Context context) {
        super(context);
        setBackgroundColor(LAND_COLOR);
    }

    public SKMapSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(LAND_COLOR);
    }

    /*
     * Lifecycle and settings
     */
    public void onResume() {
        // The surface released by onPause is created again.
        if (paused) {
            postSurfaceCreated();
        }
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    public void setMapSurfaceListener(SKMapSurfaceListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postSurfaceCreated();
    }

    private void postSurfaceCreated() {
        // Posted, as the real surface is created after the view is attached.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && isAttachedToWindow()) {
                    listener.onSurfaceCreated();
                }
            }
        });
    }

    /*
     * Annotations and overlays
     */
    public void deleteAllAnnotationsAndCustomPOIs() {
        annotations.clear();
    }

    public void addAnnotation(SKAnnotation annotation, int animation) {
        int index = indexOfAnnotation(annotation.getUniqueID());
        if (index >= 0) {
            annotations.remove(index);
        }
        annotations.add(annotation);
    }

    public void updateAnnotation(SKAnnotation annotation) {
        int index = indexOfAnnotation(annotation.getUniqueID());
        if (index >= 0) {
            annotations.set(index, annotation);
        }
    }

    public void bringToFrontAnnotationWithID(int id) {
        int index = indexOfAnnotation(id);
        if (index >= 0) {
            annotations.add(annotations.remove(index));
        }
    }

    public void clearAllOverlays() {
        polylines.clear();
    }

    public void addPolyline(SKPolyline polyline) {
        polylines.add(polyline);
    }

    private int indexOfAnnotation(int id) {
        for (int i = 0; i < annotations.size(); i++) {
            if (annotations.get(i).getUniqueID() == id) {
                return i;
            }
        }
        return -1;
    }

    /*
     * Camera
     */
    public void fitBoundingBox(SKBoundingBox box, int horizontalPadding, int verticalPadding) {
        double minLat = Math.min(box.getTopLeftLatitude(), box.getBottomRightLatitude());
        double maxLat = Math.max(box.getTopLeftLatitude(), box.getBottomRightLatitude());
        double minLon = Math.min(box.getTopLeftLongitude(), box.getBottomRightLongitude());
        double maxLon = Math.max(box.getTopLeftLongitude(), box.getBottomRightLongitude());
        // A box outside the world (e.g. one that no point has narrowed) leaves the camera alone.
        if (minLat < -90 || maxLat > 90 || minLon < -180 || maxLon > 180) {
            return;
        }
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        centerLatitude = (minLat + maxLat) / 2;
        centerLongitude = (minLon + maxLon) / 2;
        latitudeSpan = maxLat - minLat;
        longitudeSpan = maxLon - minLon;
        if (latitudeSpan == 0 && longitudeSpan == 0) {
            setZoom(DEFAULT_ZOOM);
        }
    }

    public float getZoomLevel() {
        return (float) (Math.log(pixelsPerDegree() * 360 / 256) / Math.log(2));
    }

    public void centerMapOnCurrentPositionSmooth(float zoom, int durationMs) {
        if (position != null) {
            centerLatitude = position.getLatitude();
            centerLongitude = position.getLongitude();
        }
        setZoom(zoom);
    }

    public void centerMapOnPositionSmooth(SKCoordinate coordinate, int durationMs) {
        centerLatitude = coordinate.getLatitude();
        centerLongitude = coordinate.getLongitude();
    }

    public void reportNewGPSPosition(SKPosition position) {
        this.position = position;
    }

    private void setZoom(float zoom) {
        double pixelsPerDegree = 256 * Math.pow(2, zoom) / 360;
        longitudeSpan = usableWidth() / pixelsPerDegree;
        latitudeSpan = usableHeight() / pixelsPerDegree;
    }

    private double pixelsPerDegree() {
        double x = longitudeSpan > 0 ? usableWidth() / longitudeSpan : Double.MAX_VALUE;
        double y = latitudeSpan > 0 ? usableHeight() / latitudeSpan : Double.MAX_VALUE;
        return Math.min(x, y);
    }

    // Before the first layout the display's size stands in for the view's.
    private int usableWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, width - 2 * horizontalPadding);
    }

    private int usableHeight() {
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        return Math.max(1, height - 2 * verticalPadding);
    }

    /*
     * Taps
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            SKAnnotation annotation = annotationAt(event.getX(), event.getY());
            if (annotation != null && listener != null) {
                listener.onAnnotationSelected(annotation);
            }
        }
        return true;
    }

    private SKAnnotation annotationAt(float x, float y) {
        double scale = pixelsPerDegree();
        SKAnnotation nearest = null;
        double nearestDistance = TAP_RADIUS_PX;
        // From the top one down, so the topmost wins a tie.
        for (int i = annotations.size() - 1; i >= 0; i--) {
            SKCoordinate location = annotations.get(i).getLocation();
            if (location == null) {
                continue;
            }
            double px = getWidth() / 2.0 + (location.getLongitude() - centerLongitude) * scale;
            double py = getHeight() / 2.0 - (location.getLatitude() - centerLatitude) * scale;
            double distance = Math.hypot(px - x, py - y);
            if (distance < nearestDistance || (nearest == null && distance == nearestDistance)) {
                nearest = annotations.get(i);
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /*
     * Screenshot
     */
    public void requestScreenshot() {
        // getScreenshot draws the view when it is called.
    }

    /**
     * Ends a render pass on another thread: after a short pause it takes this view's lock and
     * wakes its waiters. A caller that holds the lock while calling this and then waits is woken
     * only once its wait() has released the lock.
     */
    public void requestRender() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(RENDER_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                synchronized (SKMapSurfaceView.this) {
                    SKMapSurfaceView.this.notifyAll();
                }
            }
        }, "SKMapSurfaceView-render").start();
    }

    public Bitmap getScreenshot() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(LAND_COLOR);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
