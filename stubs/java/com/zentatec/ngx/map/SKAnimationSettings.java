/*
 * Stand-in for the map SDK's SKAnimationSettings (com.zentatec.ngx.map): how an added annotation
 * appears. Nothing is drawn here, so it only names the choice.
 */
package com.zentatec.ngx.map;

public final class SKAnimationSettings {

    public static final int ANIMATION_NONE = 0;

    private SKAnimationSettings() {
    }
}
