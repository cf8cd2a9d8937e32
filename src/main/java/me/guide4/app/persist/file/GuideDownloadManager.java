/*
 * Manages the on-disk copy of purchased guides. Each guide gets a purchases/<gid> directory that
 * holds the <gid>.zip archive, its extracted contents and the guide.json read back as a Guide. The
 * public methods pass type 1 to private helpers whose switch handles only that case, so any other
 * type finds, extracts and deletes nothing. Every path comes from getDirectoryForPurchase, which
 * prefers an existing directory and otherwise picks the storage path with the most free space.
 */
package me.guide4.app.persist.file;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import me.guide4.app.model.converter.GuideConverter;
import me.guide4.app.model.converter.LatLngConverter;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.util.FileStorageUtil;
import me.guide4.app.util.FileUtils;

import org.droidparts.util.IOUtils;
import org.droidparts.util.L;

public class GuideDownloadManager {
	
	private Context ctx;
	
	public GuideDownloadManager(Context ctx) {
		this.ctx = ctx;
	}
	
	public boolean isPurchaseDownloaded(int gid) {
		return isDownloadedGuide(1, gid);
	}

    public boolean extractPurchase(int gid) {
        return extractGuide(1, gid);
    }
	
	public void deleteDownloadedPurchase(int gid) {
		deleteDownloadedGuide(1, gid);
	}
	
	private boolean isDownloadedGuide(int type, int gid) {
		boolean found = false;
		File directory;
		switch (type) {
		case 1:
			String path = getDirectoryForPurchase(gid);
			// A null directory path leaves found false.
			if (path != null) {
				directory = new File(path);
			} else {
				break;
			}
			
			// A guide counts as downloaded only when guide.json is one of the directory's direct
			// entries; the archive alone is not enough.
			if (directory.isDirectory() && directory.list().length > 0) {
				String[] names = directory.list();
				for (String s : names) {
					if (s.equals("guide.json")) {
						found = true;
						break;
					}
				}
			}
			break;
		}
		return found;
	}

    private boolean extractGuide(int type, int gid) {
        boolean isExtracted = false;
        switch (type) {
            case 1:
                String path = getDirectoryForPurchase(gid);
                String archive = getFilepathForPurchase(gid);

                // Extraction needs the archive already in place; without it nothing is touched and
                // false is returned.
                File fileZip = new File(archive);
                if (!fileZip.exists()) {
                    L.e("Zip file not found");
                    break;
                }
                File directory = new File(path);
                // File.delete removes a directory only when it is empty, so a directory with
                // contents stays, the failure is logged, and unpacking then writes into it.
                if (directory.exists()) {
                    if (!directory.delete()) {
                        L.e("Failed to remove item at path " + directory.getPath());
                    }
                }
                isExtracted = FileUtils.unpackZip(path, archive);

                if (isExtracted) {
                    // The archive is removed only after a successful unpack, so a failed
                    // extraction can be retried from the same zip.
                    if (!fileZip.delete()) {
                        L.e("Failed to remove item at path " + fileZip.getPath());
                    }
                }
                break;
        }

        return isExtracted;
    }
	
	private void deleteDownloadedGuide(int type, int gid) {
		File directory;
		switch (type) {
		case 1:
			String path = getDirectoryForPurchase(gid);
			String archive = getFilepathForPurchase(gid);

            File zipFile = new File(archive);
            if (zipFile.exists()) {
                if (!zipFile.delete()) {
                    L.e("Failed to remove item at path " + zipFile.getPath());
                }
            }

			directory = new File(path);
			if (directory.exists()) {
				// Entries are deleted one level deep, each result ignored, before the directory
				// itself is removed.
				String[] children = directory.list();
				for (int i = 0; i < children.length; i++) {
					new File(directory, children[i]).delete();
				}
                if (!directory.delete()) {
                    L.e("Failed to remove item at path " + directory.getPath());
                }
			}
			break;
		}
	}
	
	public String getDirectoryForPurchase(int gid) {
        // e.g. gid 42 gives /purchases/42, appended to each available storage path.
        String subdir = File.separator + "purchases" + File.separator + gid;
        String[] availablePaths = FileStorageUtil.getAvailablePaths(ctx, true);
        // The first storage path where the directory already exists wins, so a guide is found
        // where it was first stored.
        for (String path : availablePaths) {
            File dir = new File(path + subdir);
            if (dir.exists()) {
                return dir.getAbsolutePath();
            }
        }

        // With no existing directory, a path on the storage with the most free space is returned;
        // no directory is created here.
        String mostFreeSpaceDir = FileStorageUtil.getMostFreeSpacePath(ctx, true);
        return mostFreeSpaceDir + subdir;
	}

    public String getFilepathForPurchase(int gid) {
        // e.g. gid 42 gives <dir>/42.zip, so the archive and the extracted files share one
        // directory.
        String filename = String.format("%d.zip", gid);
        return getDirectoryForPurchase(gid) + File.separator + filename;
    }
	
	public Guide getPurchasedGuide(int gid) {
		Guide guide = null;
		String filename= getDirectoryForPurchase(gid) + File.separator +"guide.json";
		FileInputStream is = null;
		try {
			is = new FileInputStream(new File(filename));
			JsonReader reader = new JsonReader(new InputStreamReader(is));
			Type guideType = new TypeToken<Guide>() {}.getType();
			
			// Lower-case, underscore-separated JSON keys map to camelCase fields, only @Expose
			// fields are read, and Guide and LatLng values go through custom converters.
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
					.registerTypeAdapter(Guide.class, new GuideConverter())
					.registerTypeAdapter(LatLng.class, new LatLngConverter())
					.excludeFieldsWithoutExposeAnnotation().create();
			
			guide = gson.fromJson(reader, guideType);
			return guide;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return guide;
		} finally {
			IOUtils.silentlyClose(is);
		}
	}
}
