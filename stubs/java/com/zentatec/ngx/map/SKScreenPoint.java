/*
 * Stand-in for the map SDK's SKScreenPoint (com.zentatec.ngx.map): a point in view pixels.
 */
package com.zentatec.ngx.map;

public class SKScreenPoint {

    private final float x;
    private final float y;

    public SKScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
