/*
 * Stand-in for the map SDK's SKMaps (com.zentatec.ngx): the library singleton. Initializing keeps
 * the settings (their resource path also holds the installed map packages) until the next one.
 */
package com.zentatec.ngx;

import android.content.Context;

public class SKMaps {

    private static final SKMaps INSTANCE = new SKMaps();

    private volatile boolean initialized;
    private volatile SKMapsInitSettings initSettings;
    private volatile byte connectivityMode;

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    public boolean isSKMapsInitialized() {
        return initialized;
    }

    public void initializeSKMaps(Context context, SKMapsInitSettings settings, String apiKey) {
        initSettings = settings;
        initialized = true;
    }

    public void destroySKMaps() {
        initialized = false;
    }

    public void setConnectivityMode(byte mode) {
        connectivityMode = mode;
    }

    /** Settings of the last initialization, or null before the first one. */
    public SKMapsInitSettings getMapInitSettings() {
        return initSettings;
    }
}
