/*
 * Stand-in for the map SDK's SKAnnotationView (com.zentatec.ngx.map): the drawable and size of an
 * annotation's marker.
 */
package com.zentatec.ngx.map;

public class SKAnnotationView {

    private int drawableResourceId;
    private int width;
    private int height;

    public void setDrawableResourceId(int drawableResourceId) {
        this.drawableResourceId = drawableResourceId;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
