/*
 * Binder interface for controlling POI tracking: start or stop it for a guide, ask whether a guide
 * is tracked, and read the current fences. Stub maps each incoming transaction code to one of the
 * four methods, unpacks the arguments from the request parcel, and writes the result to the reply.
 * A caller's proxy must write the same interface token and arguments in the same order.
 */
package me.guide4.app.map;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import me.guide4.app.model.Geofence;

public interface IPoiTrackingService extends IInterface {

    /**
     * Start POI tracking on specified guide
     *
     * @param gid guide ID
     */
    public void startTracking(int gid) throws RemoteException;

    /**
     * Stop POI tracking
     */
    public void stopTracking() throws RemoteException;

    /**
     * Is service tracking
     *
     * @param gid guide ID
     * @return true if service currently tracks POIs of the guide
     */
    public boolean isTracking(int gid) throws RemoteException;

    /**
     * Returns current tracking geofences
     *
     * @return list of geofences
     */
    public List<Geofence> getGeofences() throws RemoteException;

    /**
     * Local-side IPC implementation stub class
     */
    public abstract static class Stub extends Binder implements IPoiTrackingService {

        /**
         * Construct the stub and attach it to the interface
         */
        public Stub() {
            // attachInterface registers this object under the descriptor, so a lookup of that
            // descriptor in the same process returns the object itself and skips parceling.
            this.attachInterface(this, "me.guide4.app.map.IPoiTrackingService");
        }

        /**
         * Returns this binder
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Called on remote (server) side after receiving transaction
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query with the same string used in
                    // attachInterface and enforceInterface.
                    reply.writeString("me.guide4.app.map.IPoiTrackingService");
                    return true;
                }
                case TRANSACTION_startTracking: {
                    // enforceInterface checks that the caller wrote this descriptor as its token
                    // and rejects the call if it does not.
                    data.enforceInterface("me.guide4.app.map.IPoiTrackingService");
                    int _arg0 = data.readInt();
                    this.startTracking(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopTracking: {
                    data.enforceInterface("me.guide4.app.map.IPoiTrackingService");
                    this.stopTracking();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isTracking: {
                    data.enforceInterface("me.guide4.app.map.IPoiTrackingService");
                    int _arg0 = data.readInt();
                    boolean _result = this.isTracking(_arg0);
                    reply.writeNoException();
                    // Parcels carry no boolean here, so the result goes out as an int: 1 for true,
                    // 0 for false.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getGeofences: {
                    data.enforceInterface("me.guide4.app.map.IPoiTrackingService");
                    List<Geofence> _result = this.getGeofences();
                    reply.writeNoException();
                    // writeTypedList needs Geofence to be Parcelable; the reader must use
                    // Geofence's CREATOR to rebuild the list.
                    reply.writeTypedList(_result);
                    return true;
                }
            }
            // Codes not handled above, such as the framework's ping and dump transactions, fall
            // through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    // method flags
    public static final int TRANSACTION_startTracking = (IBinder.FIRST_CALL_TRANSACTION + 0);
    /**
     * The codes count up from FIRST_CALL_TRANSACTION with one slot per method, so a proxy must use
     * the same numbers.
     */
    public static final int TRANSACTION_stopTracking = (IBinder.FIRST_CALL_TRANSACTION + 1);
    public static final int TRANSACTION_isTracking = (IBinder.FIRST_CALL_TRANSACTION + 2);
    public static final int TRANSACTION_getGeofences = (IBinder.FIRST_CALL_TRANSACTION + 3);
}
