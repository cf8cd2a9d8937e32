/*
 * Describes a circular area around a point of one guide and tracks the visitor's progress through
 * it in an int status. Callers set status with setStatus and query it through the is* checks,
 * which group the four states; isContains decides whether a location falls inside the circle. The
 * whole object, status included, travels in a Parcel.
 */
package me.guide4.app.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A circle around a POI of guide gid. Status: 0 not entered, 1 inside but not played yet,
 * 2 inside and played, 3 left after playing.
 */
public class Geofence implements Parcelable {

    private int gid;
    private String geofenceId;
    private double lat;
    private double lng;
    private int radius;
    /**
     * Starts at 0 (not entered) since the constructor never sets it; setStatus does not check the
     * range, so any value outside 0..3 makes every is* check false.
     */
    private int status;

    public Geofence(int gid, String geofenceId, double lat, double lng, int radius) {
        this.gid = gid;
        this.geofenceId = geofenceId;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
    }

    public int getGid() {
        return gid;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isNotEntered() {
        return status == 0;
    }

    public boolean isCurrentNotEntered() {
        return status == 1;
    }

    public boolean isCurrentEntered() {
        return status == 2;
    }

    /**
     * True for 1 and 2: the visitor is inside now, whether or not it has played.
     */
    public boolean isCurrent() {
        return status == 1 || status == 2;
    }

    /**
     * True for 2 and 3: it has played at some point, whether or not the visitor is still inside.
     */
    public boolean isEntered() {
        return status == 2 || status == 3;
    }

    /**
     * True when the location is within radius metres of the centre.
     */
    public boolean isContains(Location location) {
        float[] distance = new float[1];
        // Fills distance[0] with the distance in metres; a point exactly on the edge counts as
        // inside.
        Location.distanceBetween(lat, lng, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field.
        dest.writeInt(gid);
        dest.writeString(geofenceId);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeInt(radius);
        dest.writeInt(status);
    }

    private Geofence(Parcel in) {
        gid = in.readInt();
        geofenceId = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        radius = in.readInt();
        status = in.readInt();
    }

    public static final Parcelable.Creator<Geofence> CREATOR = new Parcelable.Creator<Geofence>() {

        public Geofence createFromParcel(Parcel in) {
            return new Geofence(in);
        }

        public Geofence[] newArray(int size) {
            return new Geofence[size];
        }

    };
}
