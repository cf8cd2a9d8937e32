/*
 * Stand-in for the map SDK's SKAnnotation (com.zentatec.ngx.map): a marker with an id, a location,
 * a marker view and its offset.
 */
package com.zentatec.ngx.map;

import com.zentatec.ngx.SKCoordinate;

public class SKAnnotation {

    private int uniqueID;
    private SKCoordinate location;
    private int minimumZoomLevel;
    private SKAnnotationView annotationView;
    private SKScreenPoint offset;

    public void setUniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    // The SDK's own spelling.
    public void setMininumZoomLevel(int minimumZoomLevel) {
        this.minimumZoomLevel = minimumZoomLevel;
    }

    public void setAnnotationView(SKAnnotationView annotationView) {
        this.annotationView = annotationView;
    }

    public void setOffset(SKScreenPoint offset) {
        this.offset = offset;
    }
}
