/*
 * Stand-in for Google Play services' UiSettings (com.google.android.gms.maps): the map's controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        // Only stores the flag; unlike the library, nothing on screen changes.
        mapToolbarEnabled = enabled;
    }
}
