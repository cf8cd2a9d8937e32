/*
 * Stand-in for the map SDK's SKPosition (com.zentatec.ngx.positioner): a GPS fix taken from an
 * android.location.Location.
 */
package com.zentatec.ngx.positioner;

import android.location.Location;

public class SKPosition {

    private final double latitude;
    private final double longitude;

    public SKPosition(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
