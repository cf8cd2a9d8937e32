/*
 * Stand-in for the map SDK's SKMapCustomPOI (com.zentatec.ngx.map): a custom POI,
 * named in SKMapSurfaceListener. This renderer never reports one.
 */
package com.zentatec.ngx.map;

public class SKMapCustomPOI {
}
