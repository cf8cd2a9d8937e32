/*
 * Prepares the map library's resource directory and then starts the library. The directory path is
 * kept in preferences; if the stored path is empty or gone, it falls back to external or else
 * internal app storage. If the directory does not exist, the textures are unpacked from the
 * bundled SKMaps.zip on a worker thread before the library starts; otherwise the library starts at
 * once. The listener hears the outcome through onMapInitializeFinished, run on the UI thread when
 * the context is an Activity.
 */
package me.guide4.app.map;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsInitSettings;
import com.zentatec.ngx.SKPrepareMapTextureListener;
import com.zentatec.ngx.SKPrepareMapTextureThread;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.util.SKLogging;

import java.io.File;

import me.guide4.app.R;
import me.guide4.app.persist.PrefsManager;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;

public class MapInitializer {

    private Context ctx;

    @InjectDependency
    private PrefsManager prefsManager;

    public MapInitializer(Context ctx) {
        this.ctx = ctx;
        // Fills prefsManager, which initialize and initializeMapLibrary need, so construction must
        // come before any call.
        Injector.inject(ctx, this);
    }

    public void initialize(final Listener listener) {
        SKLogging.enableLogs(true);

        String mapResourcesDirPath = prefsManager.getMapPath();
        // An empty or vanished stored path is replaced and saved, so initializeMapLibrary, which
        // reads the path back from preferences, sees this value.
        if (TextUtils.isEmpty(mapResourcesDirPath) || !new File(mapResourcesDirPath).exists()) {
            File externalDir = ctx.getExternalFilesDir(null);
            if (externalDir != null) {
                mapResourcesDirPath = externalDir.getAbsolutePath() + File.separator + "SKMaps/";
            } else {
                mapResourcesDirPath = ctx.getFilesDir().getAbsolutePath() + File.separator + "SKMaps/";
            }
            // A new path ends with a separator, so appending "daystyle/" in initializeMapLibrary
            // yields a subfolder of SKMaps.
            prefsManager.setMapPath(mapResourcesDirPath);
        }

        File mapPathFile = new File(mapResourcesDirPath);
        // On first launch the newly chosen directory does not exist yet, so this branch runs and
        // the archive is unpacked.
        if (!mapPathFile.exists()) {
            if (listener != null) {
                // Only the unpacking branch reports a start; the direct branch goes straight to
                // onMapInitializeFinished.
                listener.onMapInitializeStarted();
            }
            // prepare the map textures from the bundled archive
            new SKPrepareMapTextureThread(ctx, mapResourcesDirPath, "SKMaps.zip",
                    new SKPrepareMapTextureListener() {
                        @Override
                        public void onMapTexturesPrepared(final boolean success) {
                            if (success) {
                                // The library is started only if unpacking succeeded; on failure
                                // the listener gets RESULT_FAILED and nothing is initialized.
                                initializeMapLibrary();
                            }

                            if (listener != null) {
                                // The texture callback can arrive off the main thread, so an
                                // Activity context posts the result to its UI thread.
                                if (ctx instanceof Activity) {
                                    ((Activity) ctx).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onMapInitializeFinished(success ?
                                                    RESULT_OK : RESULT_FAILED);
                                        }
                                    });
                                } else {
                                    // With a non-Activity context, the listener runs on whatever
                                    // thread delivered the texture callback.
                                    listener.onMapInitializeFinished(success ?
                                            RESULT_OK : RESULT_FAILED);
                                }
                            }
                        }
                    }).start();
        } else {
            // Here the library starts on the caller's thread before the listener is told.
            initializeMapLibrary();
            if (listener != null) {
                if (ctx instanceof Activity) {
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMapInitializeFinished(RESULT_OK);
                        }
                    });
                } else {
                    listener.onMapInitializeFinished(RESULT_OK);
                }
            }
        }
    }

    private void initializeMapLibrary() {
        SKMapsInitSettings skMapsInitSettings = new SKMapsInitSettings();
        // The day style is read from the "daystyle/" subfolder of the resources directory, as
        // daystyle.json.
        skMapsInitSettings.setMapResourcesPaths(prefsManager.getMapPath(), new SKMapViewStyle(prefsManager.getMapPath() +
                "daystyle/", "daystyle.json"));

        // initialize the map library with these settings
        SKMaps.getInstance().initializeSKMaps(ctx, skMapsInitSettings, ctx.getString(R.string.navdy_api_key));
    }

    /**
     * Result codes passed to Listener.onMapInitializeFinished.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAILED = 2;

    public static interface Listener {
        public void onMapInitializeStarted();
        public void onMapInitializeFinished(int result);
    }
}
