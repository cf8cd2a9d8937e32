/*
 * Stand-in for the map SDK's SKPackageURLInfo (com.zentatec.ngx.packages): where the three files
 * of a map package are downloaded from.
 */
package com.zentatec.ngx.packages;

public class SKPackageURLInfo {

    private final String mapURL;
    private final String nameBrowserFilesURL;
    private final String texturesURL;

    SKPackageURLInfo(String mapURL, String nameBrowserFilesURL, String texturesURL) {
        this.mapURL = mapURL;
        this.nameBrowserFilesURL = nameBrowserFilesURL;
        this.texturesURL = texturesURL;
    }

    public String getMapURL() {
        return mapURL;
    }

    public String getNameBrowserFilesURL() {
        return nameBrowserFilesURL;
    }

    public String getTexturesURL() {
        return texturesURL;
    }
}
