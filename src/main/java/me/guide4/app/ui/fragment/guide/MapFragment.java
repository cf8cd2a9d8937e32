/*
 * Shows a downloaded guide's points of interest and route on an SKMaps surface inside a fragment.
 * onActivityCreated either starts the map library's initializer or goes straight to populateView.
 * In the first case, populateView runs from onMapInitializeFinished. populateView inflates the map
 * holder, loads the guide and registers the fragment as surface listener. onSurfaceCreated then
 * fits the camera, adds markers and adds route polylines once. Each annotation's unique ID is its
 * list index, which later code maps back to a POI key through guide.getPoiKey. Marker taps and
 * initializer progress are reported to the parent activity through Listener.
 */
package me.guide4.app.ui.fragment.guide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.map.SKAnimationSettings;
import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.map.SKCoordinateRegion;
import com.zentatec.ngx.map.SKMapCustomPOI;
import com.zentatec.ngx.map.SKMapPOI;
import com.zentatec.ngx.map.SKMapSettings;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewHolder;
import com.zentatec.ngx.map.SKPOICluster;
import com.zentatec.ngx.map.SKPolyline;
import com.zentatec.ngx.map.SKScreenPoint;

import java.util.ArrayList;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.map.MapInitializer;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectSystemService;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.fragment.support.v4.Fragment;

/**
 * The parent activity is injected both as Activity and as Listener, so the hosting activity has to
 * implement Listener.
 */
public class MapFragment extends Fragment implements SKMapSurfaceListener, MapInitializer.Listener {
    /*
     * Dependencies
     */
    @InjectBundleExtra(key = "gid")
    private int gid;
    /**
     * Optional, so it stays null when the "poi" extra is absent; getAnnotationColor then
     * highlights nothing.
     */
    @InjectBundleExtra(key = "poi", optional = true)
    private String selectedPoiId;
    @InjectParentActivity
    private Activity activity;
    @InjectParentActivity
    private Listener listener;
    @InjectSystemService
    private LayoutInflater layoutInflater;
    @InjectDependency
    private AnalyticManager analyticManager;
    @InjectDependency
    private MediaManager mediaManager;
    @InjectDependency
    private GuideDownloadManager guideDownloadManager;
    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;
    @InjectDependency
    private PrefsManager prefsManager;
    @InjectDependency
    private MapInitializer mapInitializer;

    /*
     * Model
     */
    protected Guide guide;
    /**
     * Used only to derive the guide status string for analytics on marker taps.
     */
    protected PurchasedGuide purchasedGuide;
    /**
     * Runs the delayed deselect after a marker tap on the thread that created the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Keeps onSurfaceCreated from adding markers and routes again when the surface is created a
     * second time for the same fragment.
     */
    protected boolean isInitialized = false;
    /**
     * Filled in POI order, so the element at index i carries unique ID i.
     */
    protected ArrayList<SKAnnotation> annotations = new ArrayList<SKAnnotation>();

    /*
     * View
     */
    @InjectView(id = R.id.map_container)
    private FrameLayout mapContainer;
    protected SKMapViewHolder mapHolder;
    /**
     * Stays null until populateView runs, which can be after asynchronous map initialization
     * completes.
     */
    protected SKMapSurfaceView mapView;

    /*
     * Creation
     */
    public static MapFragment getInstance(int gid, String selectedPoiId) {
        // The keys match the injected extras "gid" and "poi"; a null selectedPoiId is stored and
        // later injected as absent.
        MapFragment fragment = new MapFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("gid", gid);
        bundle.putString("poi", selectedPoiId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /*
     * UIFragment
     */
    @Override
    public View onCreateView(Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container) {
        // Returns only the container layout; the map holder is added into it later by
        // populateView.
        return inflater.inflate(R.layout.fragment_guide_map, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If SKMaps was already initialized, the view is populated immediately. Otherwise the
        // initializer calls back onMapInitializeStarted and onMapInitializeFinished, and the
        // latter populates the view.
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            mapInitializer.initialize(this);
        } else {
            populateView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding is skipped while the map view has not been created yet.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Tearing down the shared SKMaps instance means the next MapFragment finds it
        // uninitialized and runs the initializer again.
        SKMaps.getInstance().destroySKMaps();
        super.onDestroy();
    }

    /*
     * Map initialization
     */
    @Override
    public void onMapInitializeStarted() {
        listener.didMapInitializerStarted();
    }

    @Override
    public void onMapInitializeFinished(int responseCode) {
        // populateView runs whatever responseCode the initializer reports.
        listener.didMapInitializerFinished(responseCode);
        populateView();
    }

    /*
     * UI
     */
    public void populateView() {
        // Inflated with attachToRoot false so the container's layout params apply, then attached
        // explicitly.
        mapHolder = (SKMapViewHolder) layoutInflater.inflate(R.layout.widget_map, mapContainer, false);
        mapContainer.addView(mapHolder);

        SKMaps.getInstance().setConnectivityMode((byte) 2);
        // Both the purchase record and the guide are loaded before the surface listener is set, so
        // onSurfaceCreated's setup can read guide.
        purchasedGuide = purchasedGuideManager.selectPurchasedGuide(gid);
        guide = guideDownloadManager.getPurchasedGuide(gid);

        mapView = mapHolder.getMapSurfaceView();
        // Registering here is what later triggers onSurfaceCreated and the one-time marker and
        // route setup.
        mapView.setMapSurfaceListener(this);
        mapView.getMapSettings().setMapRotationEnabled(true);
        mapView.getMapSettings().setMapZoomingEnabled(true);
        mapView.getMapSettings().setMapPanningEnabled(true);
        mapView.getMapSettings().setZoomWithAnchorEnabled(true);
        mapView.getMapSettings().setInertiaRotatingEnabled(true);
        mapView.getMapSettings().setInertiaZoomingEnabled(true);
        mapView.getMapSettings().setInertiaPanningEnabled(true);
        mapView.getMapSettings().setFollowerMode(SKMapSettings.SKMapFollowerMode.NONE);
    }

    private void addAnnotations(ArrayList<Poi> pois) {
        // Removes existing markers first, so calling this again replaces markers rather than
        // duplicating them on the map.
        mapView.deleteAllAnnotationsAndCustomPOIs();
        if (pois.size() > 0) {
            for (int i = 0; i < pois.size(); i++) {
                Poi poi = pois.get(i);
                SKAnnotation annotation = new SKAnnotation();
                // The index doubles as the ID that updateAnnotation and onAnnotationSelected pass
                // to guide.getPoiKey.
                annotation.setUniqueID(i);
                annotation.setLocation(new SKCoordinate(poi.point.longitude, poi.point.latitude)); // X = longitude, Y = latitude
                annotation.setMininumZoomLevel(5);

                // Only the POI whose key equals the selected "poi" extra starts yellow; all others
                // start grey.
                MediaManager.PoiColor color = getAnnotationColor(guide.getPoiKey(i));
                mediaManager.setupMapAnnotationMarker(activity, poi.category, color, annotation);

                mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                annotations.add(i, annotation);
            }
        }
    }

    private void addRoutes() {
        // Clears earlier overlays so repeated calls don't stack polylines.
        mapView.clearAllOverlays();
        if (guide.route.size() > 0) {
            for (ArrayList<LatLng> chunk : guide.route) {
                // Each non-empty chunk becomes its own polyline, so gaps between chunks are not
                // joined; empty chunks are skipped.
                if (chunk.size() > 0) {
                    ArrayList<SKCoordinate> nodes = new ArrayList<SKCoordinate>();
                    for (LatLng latLng : chunk) {
                        // SKCoordinate takes longitude first, the reverse of LatLng's field order.
                        nodes.add(new SKCoordinate(latLng.longitude, latLng.latitude));
                    }
                    SKPolyline polyline = new SKPolyline();
                    polyline.setNodes(nodes);
                    polyline.setColor(new float[]{0.36f, 0.39f, 0.44f, 0.4f});
                    polyline.setOutlineColor(new float[]{0.36f, 0.39f, 0.44f, 0.4f});
                    polyline.setOutlineSize(1);
                    // The outline is dotted, alternating 3 drawn pixels with 3 skipped.
                    polyline.setOutlineDottedPixelsSolid(3);
                    polyline.setOutlineDottedPixelsSkip(3);
                    mapView.addPolyline(polyline);
                }
            }
        }
    }

    /*
     * Annotations
     */
    protected MediaManager.PoiColor getAnnotationColor(String poiKey) {
        MediaManager.PoiColor color = MediaManager.PoiColor.PoiColorGrey;
        // TextUtils.equals also handles a null poiKey, which then simply doesn't match.
        if (selectedPoiId != null && TextUtils.equals(selectedPoiId, poiKey)) {
            color = MediaManager.PoiColor.PoiColorYellow;
        }

        return color;
    }

    /**
     * Only moves the camera; it is called before the markers are added.
     */
    public void fitToAnnotations(ArrayList<Poi> pois) {
        // The box starts inverted so the first point replaces every edge. For points at (10, 20)
        // and (12, 25) as (lat, lon), top-left (north-west) ends at (12, 20) and bottom-right at
        // (10, 25). With an empty list the box keeps its starting values.
        SKBoundingBox box = new SKBoundingBox(-900.0, 900.0, 900.0, -900.0); // start outside the valid coordinate range
        for (Poi poi : pois) {
            box.setTopLeftLatitude(Math.max(box.getTopLeftLatitude(), poi.point.latitude));
            box.setTopLeftLongitude(Math.min(box.getTopLeftLongitude(), poi.point.longitude));
            box.setBottomRightLatitude(Math.min(box.getBottomRightLatitude(), poi.point.latitude));
            box.setBottomRightLongitude(Math.max(box.getBottomRightLongitude(), poi.point.longitude));
        }
        mapView.fitBoundingBox(box, 20, 20);
    }

    public void selectAnnotation(SKAnnotation annotation) {
        // Selection and deselection differ only in the marker color passed to updateAnnotation.
        updateAnnotation(annotation, MediaManager.PoiColor.PoiColorYellow);
    }

    public void deselectAnnotation(SKAnnotation annotation) {
        updateAnnotation(annotation, MediaManager.PoiColor.PoiColorGrey);
    }

    public void updateAnnotation(SKAnnotation annotation, MediaManager.PoiColor color) {
        int position = annotation.getUniqueID();
        String poiKey = guide.getPoiKey(position);
        // A null or empty key for the ID leaves the marker unchanged.
        if (!TextUtils.isEmpty(poiKey)) {
            Poi poi = guide.pois.get(poiKey);
            mediaManager.setupMapAnnotationMarker(activity, poi.category, color, annotation);
            mapView.updateAnnotation(annotation);
        }
    }

    /*
     * Screenshot
     */
    public Bitmap getScreenshot() {
        // Blocks the calling thread on the map view's monitor until a render pass notifies it
        // after the requested screenshot is produced.
        mapView.setDrawingCacheBackgroundColor(0);
        mapView.requestScreenshot();
        synchronized (mapView) {
            mapView.requestRender();
            Bitmap bitmap;
            try {
                // wait until the render pass has produced the screenshot
                mapView.wait();
                Bitmap screenshot = mapView.getScreenshot();
                // Downscaled to one eighth per side with integer division, for example 1080×1920
                // becomes 135×240.
                bitmap = Bitmap.createScaledBitmap(screenshot, screenshot.getWidth() / 8, screenshot.getHeight() / 8, true);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted wait returns the default cover image instead of a map image.
                bitmap = mediaManager.getDefaultCoverImage();
            }
            return bitmap;
        }
    }

    /*
     * SKMapSurfaceListener
     */
    @Override
    public void onActionPan() {
    }

    @Override
    public void onActionZoom() {
    }

    @Override
    public void onSurfaceCreated() {
        if (!isInitialized) {
            // runOnUiThread runs the setup immediately on the UI thread or posts it there from any
            // other thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Poi> pois = new ArrayList<Poi>(guide.pois.values());
                    // The camera is fitted first, then markers are added and routes drawn; the
                    // flag is set only after all three steps.
                    fitToAnnotations(pois);
                    addAnnotations(pois);
                    addRoutes();
                    isInitialized = true;
                }
            });
        }
    }

    @Override
    public void onScreenOrientationChanged() {
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {
    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
    }

    @Override
    public void onDoubleTap(SKScreenPoint skScreenPoint) {
    }

    @Override
    public void onSingleTap(SKScreenPoint skScreenPoint) {
    }

    @Override
    public void onRotateMap() {
    }

    @Override
    public void onLongPress(SKScreenPoint skScreenPoint) {
    }

    @Override
    public void onInternetConnectionNeeded() {
    }

    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {
    }

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {
    }

    @Override
    public void onPOIClusterSelected(SKPOICluster skpoiCluster) {
    }

    @Override
    public void onMapPOISelected(SKMapPOI skMapPOI) {
    }

    @Override
    public void onAnnotationSelected(final SKAnnotation annotation) {
        // Maps the tapped marker's ID back to its POI key and then to the POI itself.
        int position = annotation.getUniqueID();
        String poiKey = guide.getPoiKey(position);
        Poi poi = guide.pois.get(poiKey);

        // Taps on POIs without media are ignored entirely, with no highlight, callback or
        // analytics.
        if (poi.hasMedia()) {
            // Brings the marker to the front so the highlight is not hidden under overlapping
            // markers.
            mapView.bringToFrontAnnotationWithID(annotation.getUniqueID());
            selectAnnotation(annotation);
            // The marker flashes yellow for 200 ms and is then set grey, even if it started yellow
            // as the preselected POI.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deselectAnnotation(annotation);
                }
            }, 200);
            // The activity gets the POI key, the same key used to look up the POI in guide.pois.
            listener.doSelectPoi(poiKey);

            // The guide status derived from the purchase record is sent with the guide ID and POI
            // name.
            String guideType = analyticManager.getGuideStatus(purchasedGuide);
            analyticManager.guideMapPoiClick(guideType, gid, poi.name);
        }
    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI skMapCustomPOI) {
    }

    @Override
    public void onCompassSelected() {
    }

    @Override
    public void onCurrentPositionSelected() {
    }

    @Override
    public void onObjectSelected(int i) {
    }

    @Override
    public void onInternationalisationCalled(int i) {
    }

    @Override
    public void onOffportRequestCompleted(int i) {
    }

    /*
     * Model
     */
    public interface Listener {
        /**
         * Called when the map library starts initializing, before any map view exists.
         */
        void didMapInitializerStarted();

        /**
         * Receives the initializer's response code just before the fragment populates the map.
         */
        void didMapInitializerFinished(int responseCode);

        /**
         * Receives the key of a tapped POI that has media.
         */
        void doSelectPoi(String poiKey);
    }

}
