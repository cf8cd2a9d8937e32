/*
 * Bound service that follows the device's position and keeps a status for fences built from one
 * purchased guide's POIs. A client binds, gets the binder through PoiTrackingServiceConnection,
 * and calls startTracking. The service then connects the Play services client, and onConnected
 * subscribes to fused location updates. Each fix is rebroadcast as LOCATION_CHANGED and moves
 * fence statuses, which are announced through GEOFENCES_CURRENT and GEOFENCES_CHANGED. Fences
 * reach status 2 when a local GEOFENCES_ENTERED broadcast names them, as GeofenceCurrentReceiver
 * sends.
 */
package me.guide4.app.map;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import me.guide4.app.model.Geofence;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.persist.file.GuideDownloadManager;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.util.L;

public class PoiTrackingService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private GoogleApiClient googleApiClient;

    @InjectDependency
    private GuideDownloadManager guideDownloadManager;

    private GeofenceEnteredReceiver receiver;

    /**
     * Holds the fences of the guide most recently started; the binder hands out this list itself,
     * so clients see status changes as they happen.
     */
    private ArrayList<Geofence> geofences = new ArrayList<Geofence>();

    /**
     * Set on start and cleared on stop; isTracking on the binder also needs a non-empty fence
     * list.
     */
    private boolean isTracking = false;

    public static Intent getIntent(Context ctx) {
        return new Intent(ctx, PoiTrackingService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fills guideDownloadManager, which startLocalTracking needs before any call arrives
        // through the binder.
        Injector.inject(this);

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same stub, created with the service.
        return binder;
    }

    private void startLocalTracking(int gid) {
        // A new start replaces the fences and the receiver of an earlier one.
        geofences.clear();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        // A guide that is not found or has no POIs leaves the list empty, yet tracking still
        // starts and location updates still flow.
        Guide guide = guideDownloadManager.getPurchasedGuide(gid);
        if (guide != null && guide.pois != null) {
            for (String poiKey : guide.pois.keySet()) {
                Poi poi = guide.pois.get(poiKey);
                geofences.add(new Geofence(gid, poiKey, poi.point.latitude,
                        poi.point.longitude, poi.radius));
            }
        }

        // The flag is set before the connection completes, so isTracking can report true before
        // any fix has arrived.
        isTracking = true;

        // connect is asynchronous; location updates begin only in onConnected.
        googleApiClient.connect();

        //Registering broadcast
        IntentFilter enteredFilter = new IntentFilter("me.guide4.app.map.GEOFENCES_ENTERED");
        receiver = new GeofenceEnteredReceiver();
        // The filter matches the action GeofenceCurrentReceiver sends through
        // LocalBroadcastManager, so only that local copy reaches this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, enteredFilter);
    }

    private void stopLocalTracking() {
        // Updates can be removed only while connected; a stop before onConnected just disconnects.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        isTracking = false;
        googleApiClient.disconnect();

        if (receiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // The service ends itself; whether it is destroyed also depends on clients that are still
        // bound.
        stopSelf();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // High accuracy with a 5000 ms interval: the provider aims for a fix every 5 s, but may
        // deliver one as often as every 1 s when other apps request faster updates.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        L.e("Connection to service suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        L.e("Connection to service failed");
    }

    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {
            Intent intent = new Intent("me.guide4.app.map.LOCATION_CHANGED");
            // setPackage limits the system-wide broadcast to receivers in this app.
            intent.setPackage(getPackageName());
            intent.putExtra("location", location);
            sendBroadcast(intent);
        }

        // Both lists are rebuilt on every fix, so each broadcast carries only the fences whose
        // status this fix changed.
        ArrayList<Geofence> currentGeofences = new ArrayList<Geofence>();
        ArrayList<Geofence> changedGeofences = new ArrayList<Geofence>();

        // A fence inside the location while isNotEntered gets status 1 and is reported as current.
        // One outside while isCurrentEntered or isCurrentNotEntered gets 3 or 0 respectively and
        // is reported as changed. Any other fence keeps its status. Status 2 comes only from
        // GeofenceEnteredReceiver.
        for (Geofence geofence : geofences) {
            if (geofence.isNotEntered() && geofence.isContains(location)) {
                geofence.setStatus(1);
                currentGeofences.add(geofence);
            } else if (geofence.isCurrentEntered() && !geofence.isContains(location)) {
                geofence.setStatus(3);
                changedGeofences.add(geofence);
            } else if (geofence.isCurrentNotEntered() && !geofence.isContains(location)) {
                geofence.setStatus(0);
                changedGeofences.add(geofence);
            }
        }

        if (currentGeofences.size() > 0) {
            //Sending broadcast
            Intent currentGeofencesIntent = new Intent("me.guide4.app.map.GEOFENCES_CURRENT");
            currentGeofencesIntent.setPackage(getPackageName());
            currentGeofencesIntent.putParcelableArrayListExtra("geofences", currentGeofences);
            // Sent as an ordered broadcast: receivers get it one at a time in priority order, and
            // GeofenceCurrentReceiver handles this list.
            sendOrderedBroadcast(currentGeofencesIntent, null);
        }

        if (changedGeofences.size() > 0) {
            //Sending broadcast
            Intent changedGeofencesIntent = new Intent("me.guide4.app.map.GEOFENCES_CHANGED");
            changedGeofencesIntent.setPackage(getPackageName());
            changedGeofencesIntent.putParcelableArrayListExtra("geofences", changedGeofences);
            // Fences that moved to status 0 or 3 go out as a plain broadcast, with no order among
            // receivers.
            sendBroadcast(changedGeofencesIntent);
        }
    }

    /**
     * Linear scan by id that returns the first match, or null when no fence has that id.
     */
    private Geofence getGeofenceFromList(String geofenceId) {
        Geofence geofence = null;
        for (Geofence temp : geofences) {
            if (temp.getGeofenceId().equals(geofenceId)) {
                geofence = temp;
                break;
            }
        }
        return geofence;
    }

    private class GeofenceEnteredReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Geofence> enteredGeofences = intent.getParcelableArrayListExtra("geofences");
            for (Geofence enteredGeofence : enteredGeofences) {
                // Matching by id sets the status on this service's own list entries, whatever
                // objects the broadcast carries; ids not in the list are ignored.
                Geofence geofence = getGeofenceFromList(enteredGeofence.getGeofenceId());
                if (geofence != null) {
                    geofence.setStatus(2);
                }
            }
        }
    }

    /**
     * Each method calls straight into the service on the caller's thread; for in-process clients
     * that is the client's own thread.
     */
    private final IPoiTrackingService.Stub binder = new IPoiTrackingService.Stub() {

        @Override
        public void startTracking(int gid) throws RemoteException {
            startLocalTracking(gid);
        }

        @Override
        public void stopTracking() throws RemoteException {
            stopLocalTracking();
        }

        @Override
        public boolean isTracking(int gid) throws RemoteException {
            // When tracking, gid must equal the first fence's gid; a guide with no fences is not
            // tracked.
            return isTracking && !geofences.isEmpty() && gid == geofences.get(0).getGid();
        }

        @Override
        public List<Geofence> getGeofences() throws RemoteException {
            // Returns the live list, not a copy, so later fixes change it under the caller.
            return geofences;
        }
    };

    public static class PoiTrackingServiceConnection implements ServiceConnection {

        private PoiTrackingServiceConnectionListener poiTrackingServiceConnectionListener;

        public PoiTrackingServiceConnection(PoiTrackingServiceConnectionListener poiTrackingServiceConnectionListener) {
            this.poiTrackingServiceConnectionListener = poiTrackingServiceConnectionListener;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // the service runs in the same process, so the binder is the stub itself
            IPoiTrackingService binder = (IPoiTrackingService) service;

            // The listener receives the service before onPoiTrackingServiceReady, so it can make
            // calls from that callback.
            poiTrackingServiceConnectionListener.setPoiTrackingService(binder);
            poiTrackingServiceConnectionListener.onPoiTrackingServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On an unexpected disconnect the reference is cleared and no ready callback follows
            // until the service reconnects.
            poiTrackingServiceConnectionListener.setPoiTrackingService(null);
        }

        public static interface PoiTrackingServiceConnectionListener {
            public void setPoiTrackingService(IPoiTrackingService service);
            public void onPoiTrackingServiceReady();
        }
    }
}
