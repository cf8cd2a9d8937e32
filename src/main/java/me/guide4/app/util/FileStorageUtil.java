/*
 * Finds writable storage directories for app data and picks the one with the most free space.
 * Candidates come from three sources: the internal files directory, the app's external files
 * directories that are currently mounted, and app data folders created under writable mount points
 * read from /proc/mounts. getAvailablePaths merges them into a set, getMostFreeSpacePath compares
 * their free bytes, and isEnoughFreeSpace checks the winner against a fixed 200 MB threshold.
 */
package me.guide4.app.util;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.droidparts.util.IOUtils;
import org.droidparts.util.L;

public class FileStorageUtil {




    public static long getFreeSpace(String path) {
        File file = new File(path);
        // Free bytes on the partition holding the path; File.getFreeSpace returns 0 when the path
        // names no partition, such as a missing directory.
        return file.getFreeSpace();
    }

    public static String getInternalPath(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath();
    }

    public static String[] getExternalPaths(Context ctx) {


        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(ctx, null);
        // Null only when no external dirs are reported at all; otherwise the mounted ones are
        // returned, possibly as an empty array.
        if (externalFilesDirs == null || externalFilesDirs.length == 0) {
            return null;
        }

        ArrayList<String> paths = new ArrayList<>();
        for (File dir : externalFilesDirs) {
            // entries are null for storage that is not currently available
            if (dir != null && EnvironmentCompat.getStorageState(dir).equals(Environment.MEDIA_MOUNTED)) {
                paths.add(dir.getAbsolutePath());
            }
        }

        return paths.toArray(new String[paths.size()]);
    }

    public static String[] getAdditionalPaths(Context ctx) {
        String mountLines = "";
        BufferedReader bufferedReader = null;
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream("/proc/mounts"));
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // These are substring checks on the whole line, so a keyword may match in the
                // device, mount point, type or options field.
                if (line.contains("rw") && (line.contains("primary") || line.contains("fuse") || line.contains("emulated")
                        || line.contains("removable"))) {
                    mountLines = mountLines + line + "\n";
                }
            }
            // Every whitespace-separated token of the kept lines is tried as a path, not just the
            // mount point; tokens that are not readable, writable, visible, mounted directories
            // are dropped by the checks below.
            StringTokenizer tokens = new StringTokenizer(mountLines);
            List<String> fileList = new ArrayList<>();
            while (tokens.hasMoreTokens()) {
                String path = tokens.nextToken();

                File dir = new File(path);
                if (dir.exists() && dir.canRead() && dir.canWrite() && !dir.isHidden() && dir.isDirectory()) {
                    String mediaState = EnvironmentCompat.getStorageState(dir);
                    if (mediaState.equals(Environment.MEDIA_MOUNTED)) {
                        // create folder
                        String dataFolderPath = dir.getAbsolutePath() + "/Android/data/" + ctx.getPackageName() + "/files";
                        File dataDirFile = new File(dataFolderPath);
                        if (!dataDirFile.exists()) {
                            if (!dataDirFile.mkdirs()) {
                                L.e("Could not create folder for data: " + dataDirFile.getAbsolutePath());
                            }
                        }
                        if (dataDirFile.exists()) {

                            fileList.add(new File(dataDirFile + "").getAbsolutePath());
                        }

                    }
                }
            }

            return fileList.toArray(new String[fileList.size()]);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.silentlyClose(bufferedReader);
        }

        // Reached only after an IOException, so callers treat null as no additional paths.
        return null;
    }

    public static String[] getAvailablePaths(Context ctx, boolean onlyExternal) {

        // Identical path strings reported by more than one source appear once; the order of the
        // returned array is unspecified.
        Set<String> dirsToStore = new HashSet<>();

        if (!onlyExternal) {
            String internalPath = getInternalPath(ctx);
            dirsToStore.add(internalPath);
        }

        String[] externalPaths = getExternalPaths(ctx);
        if (externalPaths != null &&externalPaths.length > 0) {
            dirsToStore.addAll(Arrays.asList(externalPaths));
        }

        String[] additionalPaths = getAdditionalPaths(ctx);
        if (additionalPaths != null) {
            dirsToStore.addAll(Arrays.asList(additionalPaths));
        }

        return dirsToStore.toArray(new String[dirsToStore.size()]);
    }

    public static String getMostFreeSpacePath(Context ctx, boolean onlyExternal) {
        // Starting at zero with a strict comparison, a path is chosen only if it has more than 0
        // free bytes, and on ties the first in set order wins; null means no path had any free
        // space.
        long maxFreeSpace = 0;
        String mostFreePath = null;

        String[] paths = getAvailablePaths(ctx, onlyExternal);
        for (String path : paths) {

            long freeSpace = getFreeSpace(path);
            if (freeSpace > maxFreeSpace) {
                mostFreePath = path;
                maxFreeSpace = freeSpace;
            }

        }

        return mostFreePath;
    }

    public static boolean isEnoughFreeSpace(Context ctx, boolean onlyExternal) {
        // 200 MB
        long minFreeSpace = 209715200L;
        String mostFreePath = getMostFreeSpacePath(ctx, onlyExternal);
        if (mostFreePath == null) {
            return false;
        }
        // Free space is queried again rather than reused, so it reflects the moment of this check.
        long freeSpace = getFreeSpace(mostFreePath);
        return (freeSpace > minFreeSpace);
    }
}
