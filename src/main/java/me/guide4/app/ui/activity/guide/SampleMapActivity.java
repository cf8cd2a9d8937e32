/*
 * Shows a guide's points of interest and walking route on a Google map, and opens a point's detail
 * screen when its marker is tapped. onResume checks Google Play services: on success, populateView
 * asks the map fragment for its map once; otherwise a resolution dialog is shown under request
 * code 103, and onActivityResult either retries or closes the screen. onMapReady adds one coloured
 * marker per point, fits the camera around them, draws the route and logs an analytics event.
 * onMarkerClick finds the point by name, takes a map snapshot and passes a scaled copy to
 * PoiActivity. The map, guide and purchasedGuide fields are set in onMapReady and then read by
 * onMarkerClick.
 */
package me.guide4.app.ui.activity.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Map;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.persist.sql.PoiManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.util.MiscUtils;

import org.droidparts.activity.support.v7.ActionBarActivity;
import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectFragment;

public class SampleMapActivity extends ActionBarActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    @InjectDependency
    private PoiManager poiManager;

    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;
    
    @InjectDependency
    private GuideDownloadManager guideDownloadManager;

    @InjectDependency
    private MediaManager mediaManager;

    @InjectDependency
    private AnalyticManager analyticManager;

    /**
     * Guide id from the "gid" extra; it keys both the purchased-guide record and the downloaded
     * guide content loaded in onMapReady.
     */
    @InjectBundleExtra(key = "gid")
    private int gid;

    /**
     * Key of the point to highlight; it may be null, and when it equals a point key that point's
     * marker is drawn yellow.
     */
    @InjectBundleExtra(key = "poi")
    private String selectedPoiId;
    
    @InjectFragment(id = R.id.simple_map_map)
    private SupportMapFragment mapFragment;
    private PurchasedGuide purchasedGuide;
    private Guide guide;

    private GoogleMap map;
    /**
     * Stops a second map request, since onResume runs on every return to the screen and
     * onActivityResult can also call populateView.
     */
    private boolean isViewPopulated = false;

    public static Intent getIntent(Context ctx, int gid,
                                   String selectedPoiId) {
        Intent intent = new Intent(ctx, SampleMapActivity.class);
        intent.putExtra("gid", gid);
        intent.putExtra("poi", selectedPoiId);
        return intent;
    }

    @Override
    public void onPreInject() {
        setContentView(R.layout.activity_map);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setTitle(R.string.activity_guide_name);
        getSupportActionBar().setIcon(R.drawable.ic_logo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    public void onResume() {
        super.onResume();
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if(status == ConnectionResult.SUCCESS) {
            populateView();
        } else {
            // Request code 103 links this dialog's outcome to the check in onActivityResult.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 103);
            // null when the error cannot be resolved by the user
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A resolved services error retries populating the map; any other result closes the
        // screen, because the map cannot be shown.
        if(requestCode == 103) {
            if(resultCode == RESULT_OK) {
                populateView();
            } else {
                finish();
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                handled = true;
                break;
            }

            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes the low-memory signal on to the map fragment as well.
        mapFragment.onLowMemory();
    }

    private void populateView() {
        if(!isViewPopulated) {
            mapFragment.getMapAsync(this);

            isViewPopulated = true;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setOnMarkerClickListener(this);
        // The purchase record is used only to work out the guide status for the analytics calls
        // here and in onMarkerClick.
        purchasedGuide = purchasedGuideManager.selectPurchasedGuide(gid);

        guide = guideDownloadManager.getPurchasedGuide(gid);
        if (guide != null) {
            // LatLngBounds.Builder.build throws when no point was included, so the camera fit is
            // skipped for a guide with no points.
            if (guide.pois.size() > 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                Poi poi;
                LatLng position;

                for (String poiKey : guide.pois.keySet()) {
                    poi = guide.pois.get(poiKey);

                    // The stored copy of the point supplies the marker title, while colour,
                    // position and category come from the guide content.
                    Poi dbPoi = poiManager.selectPoiByPid(poiKey);

                    MediaManager.PoiColor color;
                    // Selection beats media: a selected point that has media is still yellow, and
                    // only unselected points are green (with media) or grey (without).
                    if (selectedPoiId != null
                            && TextUtils.equals(selectedPoiId, poiKey)) {
                        color = MediaManager.PoiColor.PoiColorYellow;
                    } else if (poi.hasMedia()) {
                        color = MediaManager.PoiColor.PoiColorGreen;
                    } else {
                        color = MediaManager.PoiColor.PoiColorGrey;
                    }

                    position = new LatLng(poi.point.latitude, poi.point.longitude);
                    int markerId = mediaManager.getMarkerImageForCategory(poi.category, color);
                    map.addMarker(new MarkerOptions().position(position)
                            .title(dbPoi.name)
                            .icon(BitmapDescriptorFactory.fromResource(markerId)));
                    builder.include(position);
                }

                LatLngBounds bounds = builder.build();
                Point p = MiscUtils.getScreenSize(this);
                // Fits all markers inside a box the size of the screen with 20 px of padding;
                // passing an explicit width and height lets this run before the map view is laid
                // out.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, p.x, p.y, 20);
                map.animateCamera(cu);
            }

            // The route is drawn whenever the guide loaded, even if it has no points.
            addRoute(guide.route);
        }
        
        String guideType = analyticManager
                .getGuideStatus(purchasedGuide);
        analyticManager.guideMapOpened(guideType, gid);
    }

    /**
     * Returns true only when the tapped point has media, which stops the map's default marker
     * handling; otherwise the map shows its usual behaviour.
     */
    public boolean onMarkerClick(Marker marker) {
        boolean handled = false;

        String guideType = analyticManager
                .getGuideStatus(purchasedGuide);
        analyticManager.guideMapPoiClick(guideType, gid, marker.getTitle());
        
        // Linear scan that stops at the first point whose name equals the marker title; the
        // point's key is what PoiActivity receives.
        for (Map.Entry<String, Poi> entry : guide.pois.entrySet()) {
            final String key = entry.getKey();
            final Poi poi = entry.getValue();
            if (poi.name.equals(marker.getTitle())) {
                if (poi.hasMedia()) {
                    // The snapshot arrives asynchronously, so PoiActivity starts from the callback
                    // after this method has already returned.
                    map.snapshot(new GoogleMap.SnapshotReadyCallback() {

                        public void onSnapshotReady(Bitmap bitmap) {
                            // Shrinks the snapshot to a quarter on each side, e.g. 1080x1920
                            // becomes 270x480, before it is put into the intent.
                            Bitmap bm = Bitmap.createScaledBitmap(bitmap,
                                    bitmap.getWidth() / 4,
                                    bitmap.getHeight() / 4, true);

                            Intent intent = PoiActivity.getIntent(SampleMapActivity.this, gid, key, bm, false, false);
                            startActivity(intent);
                        }
                    });

                    handled = true;
                }

                break;
            }
        }

        return handled;
    }

    /**
     * Each inner list becomes its own polyline, so separate chunks are never joined to each other,
     * and empty chunks are skipped.
     */
    private void addRoute(ArrayList<ArrayList<LatLng>> route) {
        PolylineOptions polylineOptions;

        for (ArrayList<LatLng> chunk : route) {
            if (chunk.size() > 0) {
                polylineOptions = new PolylineOptions();
                polylineOptions.add(chunk.toArray(new LatLng[chunk.size()]));
                polylineOptions.width(4);
                // Alpha 150 out of 255 makes the 4 px grey-blue line partly see-through over the
                // map.
                polylineOptions.color(Color.argb(150, 93, 100, 112));

                map.addPolyline(polylineOptions);
            }
        }
    }
}
