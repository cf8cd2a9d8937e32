package com.zentatec.ngx.util;

import android.content.res.AssetManager;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SKFileUtils {

    /** absolute path to directory where map textures will be stored. */
    public static String mapTexturePath;

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private SKFileUtils() {

    }

    /**
     * Copies a file from assets to specified location
     * 
     * @param manager
     *            The Assets Manager
     * @param filename
     *            The file name in assets
     * @param to
     *            The path to the destination folder
     * @throws IOException
     *            if reading the asset or writing the file fails
     */
    public static void copyAsset(AssetManager manager, String filename, String to) throws IOException {
        SKLogging.writeLog("SKFileUtils", "Copy Asset " + filename, 0);
        // The target is built as to + "/" + filename, for example "/data/x" plus "a.png" gives
        // "/data/x/a.png". Any existing file there is overwritten.
        OutputStream out = new FileOutputStream(new File(to + "/" + filename));
        InputStream in = null;
        try {
            in = manager.open(filename);
            ByteStreams.copy(in, out);
        } finally {
            // Both streams are closed even if opening the asset or the copy throws.
            if (in != null)
                in.close();
            out.close();
        }

    }

}
