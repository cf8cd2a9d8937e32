/*
 * Stand-in for Google Play services' Marker (com.google.android.gms.maps.model): a marker on a
 * GoogleMap, made from its MarkerOptions.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        // Shares the options object, so later edits to it show through here; the library's marker
        // does not follow its options.
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }
}
