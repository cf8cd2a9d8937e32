/*
 * Stand-in for the map SDK's SKPrepareMapTextureListener (com.zentatec.ngx): told, on the worker
 * thread, whether the map resources were extracted.
 */
package com.zentatec.ngx;

public interface SKPrepareMapTextureListener {

    void onMapTexturesPrepared(boolean prepared);
}
