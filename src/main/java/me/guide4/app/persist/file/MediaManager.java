/*
 * Finds media for downloaded guides and builds map marker graphics. File lookups go through an
 * injected GuideDownloadManager, which supplies the purchase directory and the parsed guide.json.
 * So images, media counts and POI lookups work only for guides already extracted there. Marker and
 * player images are found by drawable resource name, built from a colour and a category. When no
 * matching drawable exists, they fall back to the Other category.
 */
package me.guide4.app.persist.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKAnnotationView;
import com.zentatec.ngx.map.SKScreenPoint;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.guide4.app.R;
import me.guide4.app.model.Meta;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.util.FileStorageUtil;
import me.guide4.app.util.StringUtils;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.util.ResourceUtils;

public class MediaManager {

    /**
     * Colour of a POI marker; it chooses the frame drawable, and through StringUtils it sets the
     * marker file name prefix.
     */
    public enum PoiColor {
        PoiColorGreen,
        PoiColorRed,
        PoiColorYellow,
        PoiColorGrey,
    }

	private Context ctx;
    /**
     * Filled by Injector.inject in the constructor; every method that reads guide files relies on
     * that injection.
     */
    @InjectDependency
    private GuideDownloadManager guideDownloadManager;

	public MediaManager(Context ctx) {
		// The application context is kept instead of the passed one; it lives as long as the
		// process.
		this.ctx = ctx.getApplicationContext();
        Injector.inject(ctx.getApplicationContext(), this);
    }

	/**
	 * Returns the first avatar_<uid>.png that exists on any path from getAvailablePaths. If none
	 * exists, it returns a file that may not exist yet, on the path with the most free space.
	 */
	public File getAvatarForUser(int uid) {
        String filename = File.separator + "avatar_" + uid + ".png";
		String[] paths = FileStorageUtil.getAvailablePaths(ctx, false);
		File file;
		for (String path : paths) {
			file = new File(path + filename);
			if (file.exists()) {
				return file;
			}
		}
		
		String mostFreeSpacePath = FileStorageUtil.getMostFreeSpacePath(ctx, false);
		file = new File(mostFreeSpacePath + filename);
		return file;
	}

    public File getMediaForGuide(int gid, String name) {
        // Only builds the path inside the purchase directory; nothing checks that the file exists.
        String filename = guideDownloadManager.getDirectoryForPurchase(gid) + File.separator + name;
        return new File(filename);
    }

    public File getImageForPoi(int gid, String id) {
        // guide.json is parsed from disk on each call; a missing file gives null.
        Guide guide = guideDownloadManager.getPurchasedGuide(gid);

        return guide == null ? null : getImageForPoi(guide, id);
    }

    public File getImageForPoi(Guide guide, String id) {
        File file = null;

        // Null when the guide has no POI map, lacks this id, or has no media table.
        if (guide.pois == null || !guide.pois.containsKey(id) || guide.media == null || guide.media.size() == 0) {
            return file;
        }

        Poi poi = guide.pois.get(id);
        if (poi.media == null || poi.media.size() == 0) {
            return file;
        }

        // Picks the first of the POI's media keys, in list order, whose mime is image/jpeg; e.g.
        // media [a1, i1] with only i1 a JPEG gives the file for i1. Each key must be present in
        // guide.media.
        for (String mediaKey : poi.media) {
            Meta meta = guide.media.get(mediaKey);

            if (isSupportedImageMime(meta.mime)) {
                file = getMediaForGuide(guide.gid, mediaKey);
                break;
            }
        }

        return file;
    }

    public HashMap<String, Integer> getCountMediaForGuide(int gid) {
        HashMap<String, Integer> result = null;

        Guide guide = guideDownloadManager.getPurchasedGuide(gid);

        // Null, not a map of zeros, when the guide cannot be read or has no media.
        if (guide == null || guide.media == null || guide.media.size() == 0) {
            return result;
        }

        int countImages = 0, countAudios = 0, countVideos = 0;

        // Each media entry falls into at most one count, and unsupported mimes are skipped, so the
        // three counts can sum to less than the media size.
        for (Meta meta : guide.media.values()) {
            if (isSupportedImageMime(meta.mime)) {
                countImages++;
            } else if (isSupportedAudioMime(meta.mime)) {
                countAudios++;
            } else if (isSupportedVideoMime(meta.mime)) {
                countVideos++;
            }
        }

        result = new HashMap<String, Integer>();
        result.put("images", countImages);
        result.put("audios", countAudios);
        result.put("videos", countVideos);

        return result;
    }

    /**
     * Exact, case-sensitive comparisons, so mime must be non-null.
     */
    public boolean isSupportedImageMime(String mime) {
        return mime.equals("image/jpeg");
    }

    public boolean isSupportedAudioMime(String mime) {
        return mime.equals("audio/x-aac");
    }

    public boolean isSupportedVideoMime(String mime) {
        return mime.equals("video/quicktime") || mime.equals("video/mp4");
    }
	
	public int getMarkerImageForCategory(String category, PoiColor color) {
        String filename = StringUtils.formatColorToFilename(color) + "_"
            + StringUtils.formatCategoryToFilename(category);
        // getIdentifier returns 0 when no drawable has that name, which triggers the Other
        // fallback in the same colour.
        int markerId = ctx.getResources().getIdentifier(filename, "drawable", ctx.getPackageName());
        if (markerId == 0) {
            String defaultFilename = StringUtils.formatColorToFilename(color) + "_"
                + StringUtils.formatCategoryToFilename("Other");
            markerId = ctx.getResources().getIdentifier(defaultFilename, "drawable", ctx.getPackageName());
        }

        // Can still be 0 when the Other drawable for this colour is missing too.
        return markerId;
	}

    public Drawable getPlayerImageForCategory(String category, PoiColor color) {
        String poiName;
        switch (color) {
            case PoiColorGreen:
                poiName = "poi_frame_green";
                break;
            case PoiColorRed:
                poiName = "poi_frame_red";
                break;
            case PoiColorYellow:
                poiName = "poi_frame_yellow";
                break;
            case PoiColorGrey:
            default:
                poiName = "poi_frame_grey";
                break;
        }
        int poiResId = ctx.getResources().getIdentifier(poiName, "drawable", ctx.getPackageName());
        int iconResId = getPoiIconForCategory(category);

        final Bitmap poiBitmap = BitmapFactory.decodeResource(ctx.getResources(), poiResId);
        final Bitmap iconBitmap = BitmapFactory.decodeResource(ctx.getResources(), iconResId);

        // A new ARGB_4444 bitmap the size of the frame; the category icon is drawn over the frame
        // 21 dp across and 2 dp down.
        Bitmap bm = Bitmap.createBitmap(poiBitmap.getWidth(), poiBitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(bm);

        canvas.drawBitmap(poiBitmap, 0, 0, paint);
        // Each source bitmap is recycled once drawn; the identity check keeps the result bitmap
        // from being recycled.
        if(poiBitmap != bm) {
            poiBitmap.recycle();
        }
        canvas.drawBitmap(iconBitmap, ResourceUtils.dpToPx(ctx, 21), ResourceUtils.dpToPx(ctx, 2), paint);
        if(iconBitmap != bm) {
            iconBitmap.recycle();
        }

        return new BitmapDrawable(ctx.getResources(), bm);
    }

    private int getPoiIconForCategory(String category) {
        String categoryFilename = "other";
        // A null or empty category goes straight to the other icon.
        if (category != null && !category.equals(""))
        {
            categoryFilename = StringUtils.formatCategoryToFilename(category);
        }
        String iconName = "ico_poi_" + categoryFilename;
        int categoryResId = ctx.getResources().getIdentifier(iconName, "drawable", ctx.getPackageName());
        if (categoryResId == 0) {
            iconName = "ico_poi_other";
            categoryResId = ctx.getResources().getIdentifier(iconName, "drawable",  ctx.getPackageName());
        }

        return categoryResId;
    }

    public String getPoiByMediaId(Guide guide, String mediaId) {
        // Returns the key of the first POI, in the map's iteration order, whose media list holds
        // the id, or null if none does; each POI's media list must be non-null.
        for (Map.Entry<String, Poi> entry: guide.pois.entrySet()) {
            String key = entry.getKey();
            Poi poi = entry.getValue();

            for (String mediaKey : poi.media) {
                if (mediaId.equals(mediaKey)) return key;
            }
        }
        return null;
    }

    /**
     * Screen density comes from the passed ctx, while the marker lookup uses the stored
     * application context.
     */
    public void setupMapAnnotationMarker(Context ctx, String category, MediaManager.PoiColor color, SKAnnotation annotation) {
        float density = ctx.getResources().getDisplayMetrics().density;
        int imageSize;
        // Marker size in pixels by density: 0.75 gives 32, 1.0 or 1.5 gives 64, and any other
        // density, e.g. 2.0, gives 128.
        if (density == 0.75) {
            imageSize = 32;
        } else if (density == 1 || density == 1.5) {
            imageSize = 64;
        } else {
            imageSize = 128;
        }
        int markerId = getMarkerImageForCategory(category, color);
        // With no drawable found, the annotation is left unchanged.
        if (markerId != 0) {
            SKAnnotationView view = new SKAnnotationView();
            view.setDrawableResourceId(markerId);
            view.setWidth(imageSize);
            view.setHeight(imageSize);
            annotation.setAnnotationView(view);
            // e.g. a size of 64 gives an offset of (32, 64).
            annotation.setOffset(new SKScreenPoint(imageSize / 2, imageSize));
        }
    }


    public Bitmap getDefaultCoverImage(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 8 decodes at one eighth of the width and height, about 1/64 of the
        // pixels.
        options.inSampleSize = 8;
        return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.big_cover, options);
    }
}
