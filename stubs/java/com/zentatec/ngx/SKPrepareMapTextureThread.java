/*
 * Stand-in for the map SDK's SKPrepareMapTextureThread (com.zentatec.ngx): unzips a zip from the
 * app's assets into the map resource folder (created here), then tells the listener. On failure the
 * half-written folder is removed, so the next start extracts again.
 */
package com.zentatec.ngx;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SKPrepareMapTextureThread extends Thread {

    private final Context context;
    private final String mapResourcesPath;
    private final String assetName;
    private final SKPrepareMapTextureListener listener;

    public SKPrepareMapTextureThread(Context context, String mapResourcesPath, String assetName,
                                     SKPrepareMapTextureListener listener) {
        this.context = context;
        this.mapResourcesPath = mapResourcesPath;
        this.assetName = assetName;
        this.listener = listener;
    }

    @Override
    public void run() {
        File dest = new File(mapResourcesPath);
        boolean prepared;
        try {
            unzip(context.getAssets().open(assetName), dest);
            prepared = true;
        } catch (IOException e) {
            e.printStackTrace();
            delete(dest);
            prepared = false;
        }
        if (listener != null) {
            listener.onMapTexturesPrepared(prepared);
        }
    }

    private static void unzip(InputStream in, File dest) throws IOException {
        if (!dest.isDirectory() && !dest.mkdirs()) {
            in.close();
            throw new IOException("Cannot create " + dest);
        }
        String root = dest.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = zin.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            zin.close();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
