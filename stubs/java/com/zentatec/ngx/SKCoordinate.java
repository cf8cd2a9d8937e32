/*
 * Stand-in for the map SDK's SKCoordinate (com.zentatec.ngx): a position, longitude first.
 */
package com.zentatec.ngx;

public class SKCoordinate {

    private final double longitude;
    private final double latitude;

    public SKCoordinate(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
