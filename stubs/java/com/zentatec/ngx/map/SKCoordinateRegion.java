/*
 * Stand-in for the map SDK's SKCoordinateRegion (com.zentatec.ngx.map): a visible map region,
 * named in SKMapSurfaceListener. This renderer never reports one.
 */
package com.zentatec.ngx.map;

public class SKCoordinateRegion {
}
