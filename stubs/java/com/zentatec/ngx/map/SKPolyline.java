/*
 * Stand-in for the map SDK's SKPolyline (com.zentatec.ngx.map): nodes and line style of an overlay.
 */
package com.zentatec.ngx.map;

import com.zentatec.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only what its setters are given, by reference; nothing here reads the values back or draws
 * a line.
 */
public class SKPolyline {

    private List<SKCoordinate> nodes = new ArrayList<SKCoordinate>();
    private float[] color;
    private float[] outlineColor;
    private int outlineSize;
    private int outlineDottedPixelsSolid;
    private int outlineDottedPixelsSkip;

    public void setNodes(List<SKCoordinate> nodes) {
        this.nodes = nodes;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    public void setOutlineColor(float[] outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setOutlineSize(int outlineSize) {
        this.outlineSize = outlineSize;
    }

    public void setOutlineDottedPixelsSolid(int pixels) {
        this.outlineDottedPixelsSolid = pixels;
    }

    public void setOutlineDottedPixelsSkip(int pixels) {
        this.outlineDottedPixelsSkip = pixels;
    }
}
