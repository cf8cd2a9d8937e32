/*
 * Runs the guided-tour map: on resume it registers three receivers (current geofences, changed
 * geofences, new location) and starts and binds the POI tracking service, and on pause it undoes
 * all of that. When the service connection reports ready, the fragment either restores a tour
 * already tracking this gid or clears the playlist and starts tracking. Geofence updates go to
 * both the bottom pager adapter and the map annotations, whose colours come from
 * getColorForGeofence. An annotation's unique ID is used as the index into geofences, the pager
 * and the guide's POI positions, so these orders must stay aligned.
 */
package me.guide4.app.ui.fragment.guide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.positioner.SKPosition;

import java.util.ArrayList;

import me.guide4.app.R;
import me.guide4.app.map.IPoiTrackingService;
import me.guide4.app.map.PoiTrackingService;
import me.guide4.app.model.Geofence;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.ui.activity.AbstractAudioPlayerActivity;
import me.guide4.app.ui.adapter.PoiPlayerPagerAdapter;
import me.guide4.app.ui.widget.SwipeSwitchViewPager;
import me.guide4.app.util.DialogFactory;
import me.guide4.app.util.MiscUtils;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;
import org.droidparts.util.L;
import org.droidparts.util.ResourceUtils;

public class PlayerFragment extends MapFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, PoiTrackingService.PoiTrackingServiceConnection.PoiTrackingServiceConnectionListener, PoiPlayerPagerAdapter.Listener, DialogFactory.PoiListener {

    @InjectBundleExtra(key = "gid")
    private int gid;
    @InjectDependency
    private MediaManager mediaManager;
    @InjectDependency
    private DialogFactory dialogFactory;
    @InjectDependency
    private PrefsManager prefsManager;
    @InjectParentActivity
    private Activity activity;
    @InjectParentActivity
    private PlayerFragment.Listener listener;
    @InjectView(id = R.id.pager)
    private SwipeSwitchViewPager viewPager;
    @InjectView(id = R.id.bottom)
    private View bottomView;

    @InjectView(id = R.id.btn_camera, click = true)
    private ImageButton btnCamera;

    /**
     * Holds a POI key to select once the map surface exists. onSurfaceCreated consumes it and then
     * clears it.
     */
    private String selectedPoi;
    private IPoiTrackingService poiTrackingService;
    private PoiTrackingService.PoiTrackingServiceConnection poiTrackingServiceConnection = new PoiTrackingService.PoiTrackingServiceConnection(this);
    private PoiPlayerPagerAdapter adapter;
    /**
     * Snapshot taken from the tracking service by startNavigation and onPoiTrackingServiceReady.
     * The receivers below declare a local list of the same name, so broadcasts never replace this
     * field.
     */
    private ArrayList<Geofence> geofences = new ArrayList<Geofence>();
    private Location currentLocation;
    /**
     * Flips on every tap of the location menu item, so taps alternate between centring on the user
     * and fitting all POIs.
     */
    private boolean currentLocationTapped = false;
    /**
     * The one highlighted annotation. While it is set, getColorForGeofence paints it yellow.
     */
    private SKAnnotation selectedAnnotation;

    private BroadcastReceiver geofenceCurrentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // abortBroadcast stops an ordered broadcast from reaching lower-priority receivers.
            abortBroadcast();
            final ArrayList<Geofence> geofences = intent.getParcelableArrayListExtra("geofences");

            adapter.updateGeofences(geofences);

            updateGeofences(geofences);

            // The first geofence decides which page to show, so an empty list throws here.
            int scrollTo = adapter.getGeofencePosition(geofences.get(0));

            // A result of -1 means the adapter does not hold that geofence, so the pager stays
            // where it is.
            if (scrollTo != -1) {
                viewPager.setCurrentItem(scrollTo, true);
            }

            dialogFactory.showPoiListDialog(gid, geofences, PlayerFragment.this);

            // With voiceover on, every current geofence is queued and announced as entered.
            boolean isAutoplay = prefsManager.getVoiceover();
            if (isAutoplay) {
                onPlayAll(geofences);
            }
        }
    };

    private BroadcastReceiver geofenceChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Geofence> geofences = intent.getParcelableArrayListExtra("geofences");
            adapter.updateGeofences(geofences);
            updateGeofences(geofences);
        }
    };

    private BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("location");
            currentLocation = location;
            SKPosition skPosition = new SKPosition(location);
            mapView.reportNewGPSPosition(skPosition);
            adapter.updateCurrentPosition(skPosition);
        }
    };

    public static PlayerFragment getInstance(int gid) {
        PlayerFragment instance = new PlayerFragment();
        Bundle args = new Bundle();
        args.putInt("gid", gid);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(Bundle savedState, LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_map, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.registerAnnotatedReceiver(this);

        // The registrations here are undone one for one in onPause, so the receivers only fire
        // while the fragment is resumed.
        IntentFilter geofenceCurrentFilter = new IntentFilter("me.guide4.app.map.GEOFENCES_CURRENT");
        activity.registerReceiver(geofenceCurrentReceiver, geofenceCurrentFilter);

        IntentFilter geofenceChangedFilter = new IntentFilter("me.guide4.app.map.GEOFENCES_CHANGED");
        activity.registerReceiver(geofenceChangedReceiver, geofenceChangedFilter);

        IntentFilter locationChangedFilter = new IntentFilter("me.guide4.app.map.LOCATION_CHANGED");
        activity.registerReceiver(locationChangedReceiver, locationChangedFilter);

        Intent intent = PoiTrackingService.getIntent(activity);
        // Starting the service before binding keeps it alive after onPause unbinds, so tracking
        // continues in the background.
        activity.startService(intent);
        activity.bindService(intent, poiTrackingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregisterAnnotatedReceiver(this);
        activity.unregisterReceiver(geofenceCurrentReceiver);
        activity.unregisterReceiver(geofenceChangedReceiver);
        activity.unregisterReceiver(locationChangedReceiver);
        activity.unbindService(poiTrackingServiceConnection);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.guide_player, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_location:
                // First tap: centre the map at the current zoom over 200 ms, or show a toast if no
                // fix has arrived yet. Either way the title and icon change.
                if (!currentLocationTapped) {
                    if (currentLocation != null) {
                        float zoom = mapView.getZoomLevel();
                        mapView.centerMapOnCurrentPositionSmooth(zoom, 200);
                    } else {
                        dialogFactory.showToast(R.string.error_no_current_position);
                    }
                    item.setTitle(R.string.menu_current_position);
                    item.setIcon(R.drawable.location);
                    currentLocationTapped = true;
                } else {
                    // Second tap: fit the map to every POI in the guide and restore the fit title
                    // and icon.
                    if (guide != null && guide.pois != null) {
                        ArrayList<Poi> pois = new ArrayList<Poi>(guide.pois.values());
                        fitToAnnotations(pois);
                    }
                    item.setTitle(R.string.menu_fit);
                    item.setIcon(R.drawable.fit);
                    currentLocationTapped = false;
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * This only takes effect if called before the map surface is created.
     */
    public void setSelectedPoi(String selectedPoi) {
        this.selectedPoi = selectedPoi;
    }

    /**
     * Stops tracking, greys every annotation and empties the host's playlist.
     */
    public void onBackPressed() {
        stopNavigation();
    }

    @Override
    public void populateView() {
        super.populateView();

        adapter = new PoiPlayerPagerAdapter(activity, gid);
        adapter.setListener(this);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // Swiping stays off until prepareUIForTrackingState builds the tracking adapter.
        viewPager.setSwipeEnabled(false);

        Point screenSize = MiscUtils.getScreenSize(activity);
        int itemW = ResourceUtils.dpToPx(activity, 67);
        int margin = ResourceUtils.dpToPx(activity, 16);

        // A negative margin makes pages overlap, so neighbouring items show about itemW + margin
        // apart. For example, on a 1080 px screen at density 3: itemW is 201 and margin is 48,
        // giving -(1080 - 201 - 48) = -831, so pages start 249 px apart.
        viewPager.setPageMargin(-(screenSize.x - itemW - margin));
        viewPager.setClipToPadding(false);
        // Keeps up to 10 pages on each side alive so the overlapped neighbours stay drawn.
        viewPager.setOffscreenPageLimit(10);
    }

    private void startNavigation() {
        // This does nothing until setPoiTrackingService has supplied a binder.
        if (poiTrackingService != null) {
            try {
                poiTrackingService.startTracking(gid);
                geofences = new ArrayList<Geofence>(poiTrackingService.getGeofences());
                prepareUIForTrackingState();
            } catch (RemoteException e) {
                L.e("Start tracking service exception");
                e.printStackTrace();
            }
        }
    }

    private void stopNavigation() {
        if (poiTrackingService != null) {
            try {
                poiTrackingService.stopTracking();
            } catch (RemoteException e) {
                e.printStackTrace();
                L.e("Stop tracking service exception");
            }
        }

        for (SKAnnotation annotation : annotations) {
            // annotations comes from MapFragment. Grey marks a POI as no longer tracked.
            updateAnnotation(annotation, MediaManager.PoiColor.PoiColorGrey);
        }

        ((AbstractAudioPlayerActivity) activity).clearPlaylist();
    }

    private void prepareUIForTrackingState() {
        // 154 out of 255 leaves the bottom bar about 60% opaque.
        bottomView.getBackground().setAlpha(154);

        // A fresh adapter replaces the one from populateView, which loses any page selection, and
        // swiping is enabled for the tour.
        adapter = new PoiPlayerPagerAdapter(activity, gid);
        adapter.setListener(this);
        viewPager.setAdapter(adapter);
        viewPager.setSwipeEnabled(true);
    }

    @Override
    public void setPoiTrackingService(IPoiTrackingService ps) {
        poiTrackingService = ps;
    }

    @Override
    public void onPoiTrackingServiceReady() {
        try {
            // If this gid is already tracking (for example after the fragment resumes), the UI is
            // rebuilt from the service's geofences instead of restarting tracking.
            if (poiTrackingService != null && poiTrackingService.isTracking(gid)) {
                geofences = new ArrayList<Geofence>(poiTrackingService.getGeofences());
                prepareUIForTrackingState();
                adapter.updateGeofences(geofences);
                updateGeofences(geofences);

                // The rebuilt adapter has no selection, so the previously selected annotation is
                // highlighted again.
                if (selectedAnnotation != null) {
                    highlightAnnotation(selectedAnnotation);
                }
            } else {
                ((AbstractAudioPlayerActivity) activity).clearPlaylist();
                startNavigation();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void doSelectBottomPoi(Geofence geofence) {
        Poi poi = guide.pois.get(geofence.getGeofenceId());
        if (poi != null) {
            // The pager position is used directly as the annotation index.
            int position = adapter.getGeofencePosition(geofence);
            if (annotations != null && position < annotations.size()) {
                SKAnnotation annotation = annotations.get(position);
                selectAnnotation(annotation);

                // SKCoordinate takes longitude before latitude. The map pans over 500 ms.
                SKCoordinate coordinate = new SKCoordinate(poi.point.longitude, poi.point.latitude);
                mapView.centerMapOnPositionSmooth(coordinate, 500);
            }
        }
    }

    @Override
    public void onSurfaceCreated() {
        super.onSurfaceCreated();
        if (!TextUtils.isEmpty(selectedPoi)) {
            // Runs the pending selection on the UI thread and clears selectedPoi so it fires only
            // once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.doSelectPoi(selectedPoi);
                    selectedPoi = null;
                }
            });
        }
    }

    @Override
    protected MediaManager.PoiColor getAnnotationColor(String poiKey) {
        // Here current (red) outranks entered (green). getColorForGeofence checks entered first.
        for (Geofence geofence : geofences) {
            if (TextUtils.equals(geofence.getGeofenceId(), poiKey)) {
                if (geofence.isCurrent()) {
                    return MediaManager.PoiColor.PoiColorRed;
                } else if (geofence.isEntered()) {
                    return MediaManager.PoiColor.PoiColorGreen;
                }
            }
        }

        return super.getAnnotationColor(poiKey);
    }

    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        // The annotation's unique ID doubles as the POI's position in the guide.
        int position = annotation.getUniqueID();
        String poiKey = guide.getPoiKey(position);

        mapView.bringToFrontAnnotationWithID(annotation.getUniqueID());
        selectAnnotation(annotation);

        listener.doSelectPoi(poiKey);
    }

    @Override
    public void selectAnnotation(SKAnnotation annotation) {
        // The previous annotation is deselected first so that only one stays highlighted.
        if (selectedAnnotation != null) {
            deselectAnnotation(selectedAnnotation);
        }

        highlightAnnotation(annotation);
        selectedAnnotation = annotation;
    }

    @Override
    public void deselectAnnotation(SKAnnotation annotation) {
        // Cleared before picking a colour, so getColorForGeofence does not return yellow for this
        // annotation. IDs past the end of geofences only clear the field.
        selectedAnnotation = null;

        int id = annotation.getUniqueID();
        if (id < geofences.size()) {
            Geofence geofence = geofences.get(annotation.getUniqueID());
            MediaManager.PoiColor color = getColorForGeofence(geofence);
            updateAnnotation(annotation, color);
            adapter.deselectGeofence(geofence);
        }
    }

    private void highlightAnnotation(SKAnnotation annotation) {
        // Calls MapFragment's selectAnnotation directly, bypassing this class's override so the
        // deselect and field update are skipped.
        super.selectAnnotation(annotation);

        int id = annotation.getUniqueID();
        if (id < geofences.size()) {
            Geofence geofence = geofences.get(id);
            viewPager.setCurrentItem(id);
            adapter.selectGeofence(geofence);
        }
    }

    @Override
    public void onSelectPoi(Geofence geofence) {
        boolean isAutoplay = prefsManager.getVoiceover();
        // With voiceover off, only the tapped geofence is announced as entered, over the local
        // broadcast channel rather than the activity-wide receivers above.
        if (!isAutoplay) {
            ArrayList<Geofence> geofences = new ArrayList<Geofence>();
            geofences.add(geofence);

            Intent intent = new Intent("me.guide4.app.map.GEOFENCES_ENTERED");
            intent.putParcelableArrayListExtra("geofences", geofences);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }

        listener.doSelectPoi(geofence.getGeofenceId());
    }

    public void onPlayAll(ArrayList<Geofence> geofences) {
        for (Geofence geofence : geofences) {
            // Each POI is queued with autoplay true, in list order, before the whole list is
            // announced as entered.
            listener.playPoi(geofence.getGeofenceId(), true);
        }

        Intent intent = new Intent("me.guide4.app.map.GEOFENCES_ENTERED");
        intent.putParcelableArrayListExtra("geofences", geofences);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_camera:
                if (hasCameraHardware(activity)) {
                    listener.makeShot();
                } else {
                    dialogFactory.showToast(R.string.error_nocamera);
                }

                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Tells the adapter which page is centred so it can track the current pager position.
        adapter.updateCurrentPagerPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Priority order is selected (yellow), then entered (green), then current (red), then grey.
     * For example, a geofence that is both entered and current, and not selected, gets green.
     */
    private MediaManager.PoiColor getColorForGeofence(Geofence geofence) {
        int position = guide.getPosition(geofence.getGeofenceId());

        if (selectedAnnotation != null && selectedAnnotation.getUniqueID() == position) {
            return MediaManager.PoiColor.PoiColorYellow;
        } else if (geofence.isEntered()) {
            return MediaManager.PoiColor.PoiColorGreen;
        } else if (geofence.isCurrent()) {
            return MediaManager.PoiColor.PoiColorRed;
        }

        return MediaManager.PoiColor.PoiColorGrey;
    }

    private void updateGeofences(final ArrayList<Geofence> geofences) {
        for (Geofence geofence : geofences) {
            // The guide position is used as an index into annotations, so it must lie within the
            // list when annotations is non-empty.
            int position = guide.getPosition(geofence.getGeofenceId());
            if (annotations != null && annotations.size() > 0) {
                SKAnnotation annotation = annotations.get(position);
                if (annotation != null) {
                    MediaManager.PoiColor color = getColorForGeofence(geofence);
                    updateAnnotation(annotation, color);
                }
            }
        }
    }

    private boolean hasCameraHardware(Context context) {
        // FEATURE_CAMERA reports a back-facing camera.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The host activity implements this. doSelectPoi, which is called throughout this class, comes
     * from MapFragment.Listener.
     */
    public interface Listener extends MapFragment.Listener {
        void playPoi(String poiId, boolean autoplay);

        void makeShot();
    }
}
