/*
 * Stand-in for the map SDK's SKMapPOI (com.zentatec.ngx.map): a POI of the map data,
 * named in SKMapSurfaceListener. This renderer never reports one.
 */
package com.zentatec.ngx.map;

public class SKMapPOI {
}
