/*
 * Stand-in for the map SDK's SKPOICluster (com.zentatec.ngx.map): a cluster of POIs,
 * named in SKMapSurfaceListener. This renderer never reports one.
 */
package com.zentatec.ngx.map;

public class SKPOICluster {
}
