/*
 * Stand-in for the map SDK's SKMapSettings (com.zentatec.ngx.map): the gesture switches and the
 * follower mode of a map view.
 */
package com.zentatec.ngx.map;

public class SKMapSettings {

    public enum SKMapFollowerMode {
        NONE
    }

    private boolean mapRotationEnabled;
    private boolean mapZoomingEnabled;
    private boolean mapPanningEnabled;
    private boolean zoomWithAnchorEnabled;
    private boolean inertiaRotatingEnabled;
    private boolean inertiaZoomingEnabled;
    private boolean inertiaPanningEnabled;
    private SKMapFollowerMode followerMode = SKMapFollowerMode.NONE;

    public void setMapRotationEnabled(boolean enabled) {
        mapRotationEnabled = enabled;
    }

    public void setMapZoomingEnabled(boolean enabled) {
        mapZoomingEnabled = enabled;
    }

    public void setMapPanningEnabled(boolean enabled) {
        mapPanningEnabled = enabled;
    }

    public void setZoomWithAnchorEnabled(boolean enabled) {
        zoomWithAnchorEnabled = enabled;
    }

    public void setInertiaRotatingEnabled(boolean enabled) {
        inertiaRotatingEnabled = enabled;
    }

    public void setInertiaZoomingEnabled(boolean enabled) {
        inertiaZoomingEnabled = enabled;
    }

    public void setInertiaPanningEnabled(boolean enabled) {
        inertiaPanningEnabled = enabled;
    }

    public void setFollowerMode(SKMapFollowerMode followerMode) {
        this.followerMode = followerMode;
    }
}
