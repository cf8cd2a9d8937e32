/*
 * Shows a guide's POIs and route on a map before the guide is walked. Each onResume checks Play
 * Services; on success, or after the error dialog returns OK for request 103, populateView
 * requests the map once. onMapReady then places grey category markers for the POIs stored for gid,
 * fits the camera around them, and starts GetGuideTask, whose result draws the route as polylines.
 * The map opening and marker clicks are reported to analytics.
 */
package me.guide4.app.ui.activity.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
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
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.model.rest.RequestError;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.persist.sql.PoiManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.guide.GetGuideTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.util.MiscUtils;

import org.droidparts.activity.support.v7.ActionBarActivity;
import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectFragment;

public class PreviewMapActivity extends ActionBarActivity implements GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback {
    public static Intent getIntent(Context ctx, int gid) {
        Intent intent = new Intent(ctx, PreviewMapActivity.class);
        intent.putExtra("gid", gid);
        return intent;
    }

    @InjectFragment(id = R.id.map)
    private SupportMapFragment mapFragment;
    private GoogleMap map;

    @InjectBundleExtra(key = "gid")
    private int gid;

    @InjectDependency
    private PoiManager poiManager;
    /**
     * Injected but not read by any method in this class.
     */
    @InjectDependency
    PurchasedGuideManager purchasedGuideManager;

    @InjectDependency
    private MediaManager mediaManager;

    @InjectDependency
    private AnalyticManager analyticManager;

    /**
     * Set once the map has been requested, so later resumes and activity results do not register
     * the map callback again on this instance.
     */
    private boolean isViewPopulated = false;

    @Override
    public void onPreInject() {
        // The layout is set before injection so that the map fragment inside it exists when
        // @InjectFragment resolves mapFragment.
        setContentView(R.layout.activity_preview_map);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.preview_map_title);
        getSupportActionBar().setIcon(R.drawable.ic_catalog);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (status == ConnectionResult.SUCCESS) {
            populateView();

        } else {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 103);
            // null when the error cannot be resolved by the user
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                populateView();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
        // Passes the low-memory signal on to the map fragment so that the map can release
        // resources too.
        mapFragment.onLowMemory();
    }

    private void populateView() {

        if (!isViewPopulated) {
            mapFragment.getMapAsync(this);
            isViewPopulated= true;
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;
        map.getUiSettings().setMapToolbarEnabled(false);
        ArrayList<Poi> pois = poiManager.getPoisForGid(gid);
        // With no POIs no bounds are built, because LatLngBounds.Builder.build throws on an empty
        // set; the camera then keeps its default position.
        if (pois.size() > 0) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (Poi poi : pois) {

                LatLng position = new LatLng(poi.latitude, poi.longitude);
                // Every marker uses the grey variant of its category image, since nothing on this
                // preview has been visited.
                int markerId = mediaManager.getMarkerImageForCategory(poi.category, MediaManager.PoiColor.PoiColorGrey);
                map.addMarker(new MarkerOptions()
                        .position(position)
                        .title(poi.name)
                        .icon(BitmapDescriptorFactory.fromResource(markerId)));
                builder.include(position);
            }

            LatLngBounds bounds = builder.build();
            Point screenSize = MiscUtils.getScreenSize(this);
            // Passing the screen size as the map size with zero padding fits all markers edge to
            // edge, and the map keeps its normal layout.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, screenSize.x, screenSize.y, 0);
            map.animateCamera(cameraUpdate);
        }

        map.setOnMarkerClickListener(this);

        // A failed task is ignored, so the map then shows markers without a route.
        AsyncTaskResultListener<Guide> getGuideListener = new AsyncTaskResultListener<Guide>() {
            @Override
            public void onAsyncTaskSuccess(Guide guide) {

                addRoute(guide.route);
            }

            @Override
            public void onAsyncTaskFailure(Exception e, int statusCode, List<RequestError> errors) {

            }
        };

        // Add route
        new GetGuideTask(this, gid, getGuideListener).execute();

        // getGuideStatus with a null argument supplies the guide type that is sent with both the
        // open and the click events.
        String guideType = analyticManager.getGuideStatus(null);
        analyticManager.guideMapOpened(guideType, gid);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        String guideType = analyticManager.getGuideStatus(null);
        analyticManager.guideMapPoiClick(guideType, gid, marker .getTitle());
        // Returning false keeps the map's default click handling, which opens the marker's title
        // window and moves the camera to it.
        return false;
    }

    private void addRoute(ArrayList<ArrayList<LatLng>> route) {

        // Each chunk becomes a separate polyline, so gaps between chunks stay unconnected and
        // empty chunks are skipped. For example, chunks [a,b,c], [] and [d,e] draw two lines.
        for (ArrayList<LatLng> chunk : route) {
            if (chunk.size() > 0) {

                PolylineOptions options = new PolylineOptions();
                options.add(chunk.toArray(new LatLng[chunk.size()]));
                options.width(4);
                // Alpha 150 of 255 makes the 4-pixel grey line about 59% opaque, so the map shows
                // through the route.
                options.color(Color.argb(150, 0x5D, 0x64, 0x70));
                map.addPolyline(options);
            }
        }
    }
}
