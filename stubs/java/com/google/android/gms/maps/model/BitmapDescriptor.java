/*
 * Stand-in for Google Play services' BitmapDescriptor (com.google.android.gms.maps.model): the
 * image of a marker, here a drawable resource id.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
