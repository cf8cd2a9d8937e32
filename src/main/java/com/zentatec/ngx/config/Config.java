package com.zentatec.ngx.config;

/**
 * These are compile-time constants, so code that reads them has the values inlined; changing one
 * means recompiling that code too.
 */
public class Config {
	
	
	/**
	 * Define a build information string used to distinguish between different builds of this version.
	 */
	public static final String BUILD_INFORMATION = "";
	
    /** Define the framework Version String */
    public static final String FRAMEWORK_VERSION = "2.3";

    /** Define the URL where the mapchunks are stored. */
    public static final String MAP_CHUNKS_URL = "http://cache.sko.fm/ngxmaps/versioned/";

    public static final String FCD_URL = "http://tor.zentatec.net/tor";

    /** Define the filename which maps a mapchunk resource version. */
    public static final String VERSION_FILE_NAME = "version2_public_sdk_android_2_3.txt";

    public static final String WIKI_TRAVEL_URL = "";
}
