/*
 * Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps): a map that draws
 * nothing but a plain background. It keeps its markers, polylines and last camera update; a tap
 * ending within 40 px of a marker's position goes to the marker click listener, and a snapshot is
 * the map view drawn into a bitmap. Positions on screen: the camera's bounds fit linearly into the
 * view less the padding.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final float TAP_RADIUS_PX = 40f;
    static final int LAND_COLOR = Color.rgb(238, 238, 238);

    private final SupportMapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private OnMarkerClickListener onMarkerClickListener;
    private CameraUpdate camera;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void animateCamera(CameraUpdate update) {
        // The update is only stored for onTap's projection and nothing moves. The real map
        // animates its camera to the bounds.
        camera = update;
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                View view = fragment.getView();
                int[] size = viewSize(view);
                Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                // The real map captures its rendered tiles, markers and lines. Here the bitmap
                // holds only this background colour and whatever the fragment's view draws itself.
                bitmap.eraseColor(LAND_COLOR);
                if (view != null) {
                    view.draw(new Canvas(bitmap));
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** A tap on the map view at (x, y) view pixels. */
    void onTap(float x, float y) {
        if (camera == null || onMarkerClickListener == null) {
            return;
        }
        int[] size = viewSize(fragment.getView());
        LatLngBounds bounds = camera.bounds;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lonSpan < 0) {
            lonSpan += 360;
        }
        double scaleX = lonSpan > 0 ? (size[0] - 2 * camera.padding) / lonSpan : Double.MAX_VALUE;
        double scaleY = latSpan > 0 ? (size[1] - 2 * camera.padding) / latSpan : Double.MAX_VALUE;
        double scale = Math.min(scaleX, scaleY);
        double centerLat = bounds.southwest.latitude + latSpan / 2;
        double centerLon = bounds.southwest.longitude + lonSpan / 2;

        Marker nearest = null;
        double nearestDistance = TAP_RADIUS_PX;
        // From the last added down, so the one drawn on top wins a tie.
        for (int i = markers.size() - 1; i >= 0; i--) {
            LatLng position = markers.get(i).getPosition();
            if (position == null) {
                continue;
            }
            double lon = position.longitude - centerLon;
            if (lon < -180) {
                lon += 360;
            }
            double px = size[0] / 2.0 + lon * scale;
            // Latitude maps linearly here, unlike the real map's Mercator projection, so on tall
            // bounds a tap can hit a different marker than on the real map.
            double py = size[1] / 2.0 - (position.latitude - centerLat) * scale;
            double distance = Math.hypot(px - x, py - y);
            // A marker counts as hit within a fixed 40 px circle around its position, not by its
            // icon's bounds as on the real map.
            if (distance < nearestDistance || (nearest == null && distance == nearestDistance)) {
                nearest = markers.get(i);
                nearestDistance = distance;
            }
        }
        if (nearest != null) {
            // A false answer asks for the default (info window, centring), which draws nothing here.
            onMarkerClickListener.onMarkerClick(nearest);
        }
    }

    // The view's size once laid out, before that the camera's area, else the display's.
    private int[] viewSize(View view) {
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            return new int[]{view.getWidth(), view.getHeight()};
        }
        if (camera != null && camera.width > 0 && camera.height > 0) {
            return new int[]{camera.width, camera.height};
        }
        DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
        return new int[]{Math.max(1, metrics.widthPixels), Math.max(1, metrics.heightPixels)};
    }
}
