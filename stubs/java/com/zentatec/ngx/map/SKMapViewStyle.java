/*
 * Stand-in for the map SDK's SKMapViewStyle (com.zentatec.ngx.map): a style folder and its style file.
 */
package com.zentatec.ngx.map;

public class SKMapViewStyle {

    private final String resourceFolderPath;
    private final String styleFileName;

    public SKMapViewStyle(String resourceFolderPath, String styleFileName) {
        this.resourceFolderPath = resourceFolderPath;
        this.styleFileName = styleFileName;
    }
}
