/*
 * File system helpers: unzipping an archive into a folder, deleting folder trees, creating image
 * files and resolving a uri to a usable path. Each works on its own; unpackZip and getPath report
 * failure by return value and logging, while deleteRecursive and createTmpImageFile throw.
 */
package me.guide4.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.guide4.app.GuideApplication;

import org.droidparts.util.IOUtils;
import org.droidparts.util.L;

public class FileUtils {

    /**
     * Extracts every entry of the zip into destDir, creating folders as needed. Entries that would
     * land outside destDir fail the whole unpack.
     */
    public static boolean unpackZip(String destDir, String zipPath) {
        ZipInputStream zis = null;
        try {
            File dest = new File(destDir);
            if (!dest.exists() && !dest.mkdirs()) {
                L.e("Couldn't create " + dest);
                return false;
            }
            // Canonical form with a trailing separator, so the prefix check below rejects entries
            // that climb out with .. as well as a sibling such as /a/b2 next to /a/b.
            String destPath = dest.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new FileInputStream(zipPath));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(dest, entry.getName());
                // Example with destDir /a/b: "x/y.txt" becomes /a/b/x/y.txt and passes, "../c"
                // becomes /a/c and fails. An entry naming the folder itself, like "./", resolves
                // to /a/b with no trailing separator and also fails. Files written before a
                // failing entry stay on disk.
                if (!file.getCanonicalPath().startsWith(destPath)) {
                    L.e("Zip entry outside target dir: " + entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    // mkdirs results here and below are not checked; a folder that couldn't be
                    // made surfaces as an IOException when the file is opened.
                    file.mkdirs();
                } else {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                    try {
                        int count;
                        // read returns -1 at the end of the current entry, not the archive, so
                        // this copies one entry; the buffer is reused across entries.
                        while ((count = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, count);
                        }
                    } finally {
                        IOUtils.silentlyClose(os);
                    }
                }
                // Moves the stream past any unread rest of the entry before the next getNextEntry.
                zis.closeEntry();
            }
            return true;
        } catch (IOException e) {
            L.e(e);
            return false;
        } finally {
            IOUtils.silentlyClose(zis);
        }
    }

    /**
     * Deletes a file or a folder with all its content.
     */
    public static void deleteRecursive(File file) throws FileNotFoundException {
        // A missing file throws right away, so calling this twice on the same path fails the
        // second time.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        // Null for a plain file, so only folders recurse; children go first because a folder must
        // be empty to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // A failed delete throws after earlier children are already gone, leaving a partly deleted
        // tree.
        if (!file.delete()) {
            throw new FileNotFoundException("Failed to delete " + file.getAbsolutePath());
        }
    }

    /**
     * A new empty .jpg in the public Pictures folder (in a sub-folder named after name, when
     * given), or in the app's own external Pictures folder when the public one can't be used.
     */
    public static File createTmpImageFile(String name) throws IOException {
        String prefix = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        // Drops every character except letters, digits, spaces, dots, underscores and hyphens:
        // "Old Town/Tour: 1" becomes "Old TownTour 1". A name left empty after trimming means no
        // sub-folder.
        String album = name == null ? null : name.replaceAll("[^\\p{L}\\p{N} ._-]", "").trim();

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (album != null && album.length() > 0) {
            dir = new File(dir, album);
        }
        // Falls back when the public folder can't be created or isn't writable.
        if ((!dir.isDirectory() && !dir.mkdirs()) || !dir.canWrite()) {
            File own = GuideApplication.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (own == null) {
                throw new IOException("No storage for pictures");
            }
            dir = own;
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Couldn't create " + dir);
            }
        }
        // createTempFile inserts a unique number between prefix and suffix and creates the empty
        // file, so two calls in the same second still get different files.
        return File.createTempFile(prefix, ".jpg", dir);
    }

    /**
     * The file path behind a file or MediaStore uri, or the uri itself for http(s). Null when no
     * path is known.
     */
    public static String getPath(Context ctx, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A bare path, as in a uri parsed from "/sdcard/a.jpg", counts as a file uri.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        // Remote images have no local path, so the full uri string is returned instead.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return uri.toString();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = null;
            try {
                // Asks the provider for the MediaStore DATA column only; a missing column leaves
                // index at -1 and the method returns null.
                cursor = ctx.getContentResolver().query(uri,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                // Query errors are logged and fall through to null; the cursor is still closed in
                // finally.
                L.w(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
