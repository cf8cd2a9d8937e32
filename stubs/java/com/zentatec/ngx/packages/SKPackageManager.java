/*
 * Stand-in for the map SDK's SKPackageManager (com.zentatec.ngx.packages): installs offline map
 * packages into a folder, one sub-folder per package code, and lists and deletes them.
 * The folder is "packages" under the resource path of the last SKMaps initialization; before one,
 * the system property skmaps.packages.dir, else <java.io.tmpdir>/skmaps-packages.
 * Package files are served under the system property skmaps.packages.url (default
 * https://localhost:18443/maps/): <base><code>.skm (map), .ngi (name-browser files, a zip),
 * .txg (textures).
 */
package com.zentatec.ngx.packages;

import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsInitSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SKPackageManager {

    private static final SKPackageManager INSTANCE = new SKPackageManager();
    private static final String DEFAULT_URL = "https://localhost:18443/maps/";

    public static SKPackageManager getInstance() {
        return INSTANCE;
    }

    /**
     * Moves the files of package code (those named code or code.*) from dir into the package's
     * folder. Returns false when dir holds none of them or a move fails.
     */
    public synchronized boolean addOfflinePackage(String dir, String code) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return false;
        }
        File target = new File(packagesDir(), code);
        boolean added = false;
        for (File file : files) {
            String name = file.getName();
            if (name.equals(code) || name.startsWith(code + ".")) {
                target.mkdirs();
                try {
                    move(file, new File(target, name));
                    added = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return added;
    }

    public synchronized SKPackage[] getInstalledPackages() {
        List<SKPackage> packages = new ArrayList<SKPackage>();
        File[] dirs = packagesDir().listFiles();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                String[] content = dir.list();
                if (dir.isDirectory() && content != null && content.length > 0) {
                    packages.add(new SKPackage(dir.getName()));
                }
            }
        }
        return packages.toArray(new SKPackage[packages.size()]);
    }

    public synchronized boolean deleteOfflinePackage(String code) {
        File dir = new File(packagesDir(), code);
        return dir.exists() && delete(dir);
    }

    public SKPackageURLInfo getURLInfoForPackageWithCode(String code) {
        String base = System.getProperty("skmaps.packages.url", DEFAULT_URL);
        if (!base.endsWith("/")) {
            base += "/";
        }
        return new SKPackageURLInfo(base + code + ".skm", base + code + ".ngi", base + code + ".txg");
    }

    private static File packagesDir() {
        SKMapsInitSettings settings = SKMaps.getInstance().getMapInitSettings();
        File dir;
        if (settings != null && settings.getMapResourcesPath() != null) {
            dir = new File(settings.getMapResourcesPath(), "packages");
        } else if (System.getProperty("skmaps.packages.dir") != null) {
            dir = new File(System.getProperty("skmaps.packages.dir"));
        } else {
            dir = new File(System.getProperty("java.io.tmpdir"), "skmaps-packages");
        }
        dir.mkdirs();
        return dir;
    }

    private static void move(File from, File to) throws IOException {
        if (to.exists()) {
            delete(to);
        }
        if (from.renameTo(to)) {
            return;
        }
        // Across file systems: copy, then delete the source.
        if (from.isDirectory()) {
            to.mkdirs();
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    move(child, new File(to, child.getName()));
                }
            }
        } else {
            InputStream in = new FileInputStream(from);
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
        if (!delete(from)) {
            throw new IOException("Cannot remove " + from);
        }
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
