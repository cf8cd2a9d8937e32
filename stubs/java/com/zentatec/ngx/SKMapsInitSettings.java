/*
 * Stand-in for the map SDK's SKMapsInitSettings (com.zentatec.ngx): the resource folder and the
 * map style given at initialization.
 */
package com.zentatec.ngx;

import com.zentatec.ngx.map.SKMapViewStyle;

public class SKMapsInitSettings {

    private String mapResourcesPath;
    private SKMapViewStyle currentMapViewStyle;

    public void setMapResourcesPaths(String mapResourcesPath, SKMapViewStyle mapViewStyle) {
        this.mapResourcesPath = mapResourcesPath;
        this.currentMapViewStyle = mapViewStyle;
    }

    public String getMapResourcesPath() {
        return mapResourcesPath;
    }
}
