/*
 * Stand-in for Google Play services' Polyline (com.google.android.gms.maps.model): a line on a
 * GoogleMap, made from its PolylineOptions.
 */
package com.google.android.gms.maps.model;

public final class Polyline {

    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
