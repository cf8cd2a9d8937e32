/*
 * Stand-in for the map SDK's SKBoundingBox (com.zentatec.ngx.map): a box given by its top-left and
 * bottom-right corners.
 */
package com.zentatec.ngx.map;

public class SKBoundingBox {

    private double topLeftLatitude;
    private double topLeftLongitude;
    private double bottomRightLatitude;
    private double bottomRightLongitude;

    public SKBoundingBox(double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude,
                         double bottomRightLongitude) {
        this.topLeftLatitude = topLeftLatitude;
        this.topLeftLongitude = topLeftLongitude;
        this.bottomRightLatitude = bottomRightLatitude;
        this.bottomRightLongitude = bottomRightLongitude;
    }

    public double getTopLeftLatitude() {
        return topLeftLatitude;
    }

    public void setTopLeftLatitude(double topLeftLatitude) {
        this.topLeftLatitude = topLeftLatitude;
    }

    public double getTopLeftLongitude() {
        return topLeftLongitude;
    }

    public void setTopLeftLongitude(double topLeftLongitude) {
        this.topLeftLongitude = topLeftLongitude;
    }

    public double getBottomRightLatitude() {
        return bottomRightLatitude;
    }

    public void setBottomRightLatitude(double bottomRightLatitude) {
        this.bottomRightLatitude = bottomRightLatitude;
    }

    public double getBottomRightLongitude() {
        return bottomRightLongitude;
    }

    public void setBottomRightLongitude(double bottomRightLongitude) {
        this.bottomRightLongitude = bottomRightLongitude;
    }
}
