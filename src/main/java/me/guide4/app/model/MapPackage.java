/*
 * Describes a map package by its code, optional parent code, type and size, plus a
 * latitude/longitude bounding box, and is kept through the droidparts Model base.
 */
package me.guide4.app.model;

import org.droidparts.model.Model;

public class MapPackage extends Model {

    public String code;
    public String name;
    public String parentCode;
    public String type;
    public long size;
    public double latMin;
    public double latMax;
    public double longMin;
    public double longMax;

    @Override
    public String toString() {
        // Both corners print latitude first, as [latMin,longMin] and [latMax,longMax].
        return "[code:" + code + ", name:" + name + ", parentCode:" + parentCode + ", type=" + type + ", size=" + size + ", min:[" + latMin + "," + longMin + "], max:[" + latMax + "," + longMax + "]]";
    }
}
