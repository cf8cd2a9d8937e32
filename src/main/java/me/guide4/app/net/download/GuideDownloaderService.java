/*
 * Runs guide downloads as a started Android service: each "start" command creates a task in the
 * shared gid-keyed map and hands it to worker runnables. PrepareRunnable asks the API for the
 * guide archive, and DownloadRunnable queues the archive plus any needed offline map files.
 * ExtractRunnable unpacks the results once the downloads end. The download listener writes
 * progress and state changes into the task objects. A main-thread loop, repeating every second,
 * reads them, posts them on the EventBus and updates a per-guide notification. When the map
 * empties, the loop is removed and the service stops itself.
 */
package me.guide4.app.net.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;
import com.zentatec.ngx.packages.SKPackageURLInfo;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.map.MapDataParser;
import me.guide4.app.map.MapInitializer;
import me.guide4.app.model.GuideDownloadTask;
import me.guide4.app.model.MapPackage;
import me.guide4.app.model.Session;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.persist.sql.PoiManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.ui.activity.catalog.CatalogActivity;
import me.guide4.app.ui.activity.catalog.GuideActivity;
import me.guide4.app.util.FileUtils;
import me.guide4.app.util.NetworkUtils;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectSystemService;
import org.droidparts.bus.EventBus;
import org.droidparts.concurrent.thread.BackgroundThreadExecutor;
import org.droidparts.util.L;

/**
 * The service keeps a partial wake lock from the first command until onDestroy. It listens for
 * connectivity changes so that tasks left waiting by a lost connection are retried.
 */
public class GuideDownloaderService extends Service {
    @InjectSystemService
    private NotificationManager notificationManager;
    @InjectSystemService
    private PowerManager powerManager;
    @InjectSystemService
    private ConnectivityManager connectivityManager;
    @InjectDependency
    private GuideManager guideManager;
    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;
    @InjectDependency
    private GuideDownloadManager guideDownloadManager;
    @InjectDependency
    private PrefsManager prefsManager;
    @InjectDependency
    private MapInitializer mapInitializer;
    @InjectDependency
    private PoiManager poiManager;
    @InjectDependency
    private AnalyticManager analyticManager;

    /**
     * Acquired in onStartCommand and released only in onDestroy, so it is held for as long as any
     * command has kept the service alive.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Bound to the main looper, so statusRunnable and the notification updates it triggers run on
     * the UI thread, while the TaskRunnables run on fetchExecutor.
     */
    private Handler handler;
    /**
     * Static so that other components can query download state through isGuideDownloading without
     * binding. It is touched by the main-thread loop, the executor workers and the download
     * callbacks, which is why it is a concurrent map. At most one task exists per gid.
     */
    public static final ConcurrentHashMap<Integer, GuideDownloadTask> tasks = new ConcurrentHashMap<>();
    /**
     * Created in onCreate with 2 and released in onDestroy. Every request it carries reports to
     * downloadStatusListener.
     */
    private ThinDownloadManager thinDownloadManager;
    private NetworkStateReceiver networkStateReceiver;

    /**
     * Polls every task once per tick and turns its state into an EventBus event and a
     * notification. Failed tasks are also cleaned up here, and downloaded tasks are handed to
     * extraction. Because each branch only reads the task, apart from the downloaded case, the
     * same state is re-announced every second until the workers change it.
     */
    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            if (tasks.size() > 0)
                for (Integer gid : tasks.keySet()) {
                    GuideDownloadTask task = tasks.get(gid);

                    if (task != null) {
                        // A failure's notification keeps the reason set by the listener or a
                        // worker. deleteTask then removes the task, so it is reported only once.
                        if (task.isFailed()) {
                            EventBus.postEvent("event_progress_changed", task);
                            showNotificationError(task.gid, task.reason);
                            deleteTask(task);
                        } else if (task.isPending()) {
                            EventBus.postEvent("event_progress_changed", task);
                            showNotificationPreparing(task.gid);
                        } else if (task.isProgress()) {
                            EventBus.postEvent("event_progress_changed", task);
                            showNotificationProgress(task.gid, task.progress);
                        } else if (task.isDownloaded()) {
                            // The task is moved to 3 on this tick so that the next tick takes the
                            // isExtract branch rather than submitting a second ExtractRunnable.
                            task.status = 3;

                            // The map statuses are only advanced when the map files finished too.
                            // Otherwise they keep whatever the listener last set.
                            if (task.isMapDownloaded()) {
                                task.mapStatus = 3;
                                task.texturesStatus = 3;
                                task.filesStatus = 3;
                            }

                            // set before the worker starts, which sets 4 when done
                            ExtractRunnable extractRunnable = new ExtractRunnable(task);
                            fetchExecutor.execute(extractRunnable);

                            EventBus.postEvent("event_progress_changed", task);
                            showNotificationExtracting(task.gid);
                        } else if (task.isExtract()) {
                            EventBus.postEvent("event_progress_changed", task);
                            showNotificationExtracting(task.gid);
                        } else if (task.isCompleted()) {
                            EventBus.postEvent("event_progress_changed", task);
                            showNotificationComplete(task.gid);
                        }
                    }
                }

            // the last task's end has already removed this loop and stopped the service
            if (tasks.size() > 0)
                handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        Injector.inject(this);

        thinDownloadManager = new ThinDownloadManager(2);
        // Partial wake lock: the CPU stays on for downloads and extraction while the screen may
        // turn off. It is tagged with the class name.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GuideDownloaderService.class.getName());

        handler = new Handler(Looper.getMainLooper());

        // Registering for CONNECTIVITY_ACTION lets pending tasks be resubmitted when the device
        // reconnects. It is unregistered in onDestroy.
        networkStateReceiver = new NetworkStateReceiver();

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts deliver a null intent. Those do nothing here, so no task is
        // recreated after the process is killed.
        if (intent != null) {
            int gid = intent.getIntExtra("gid", 0);
            boolean sample = intent.getBooleanExtra("sample", false);

            // The loop is started only when the map was empty before this command. That keeps a
            // single repeating statusRunnable, because any non-empty map already has one
            // scheduled. If a "stop" for an unknown gid arrives on an empty map,
            // checkCompletedTasks removes this post again and stops the service.
            if (tasks.size() == 0)
                handler.post(statusRunnable);

            if (intent.getAction() != null)
                parseCommand(intent, gid, sample);

            // isHeld is checked so that repeated commands do not stack acquisitions on the lock.
            if (!mWakeLock.isHeld())
                mWakeLock.acquire();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Guarded by a null check because the field is cleared right after.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();

        mWakeLock = null;

        thinDownloadManager.release();

        unregisterReceiver(networkStateReceiver);

        super.onDestroy();
    }

    /**
     * "start" is ignored when the gid already has a task, so a double tap cannot create two
     * downloads. Otherwise a fresh task enters the map at status 0 before PrepareRunnable runs, so
     * the poll loop sees it at once.
     */
    private void parseCommand(Intent intent, int gid, boolean sample) {
        if (intent.getAction().equals("start")) {
            if (!isGuideDownloading(gid)) {
                GuideDownloadTask task = new GuideDownloadTask();
                task.gid = gid;
                task.isSample = sample;
                task.status = 0;
                task.startedTime = System.currentTimeMillis();

                tasks.put(task.gid, task);

                PrepareRunnable prepareRunnable = new PrepareRunnable(task);
                fetchExecutor.execute(prepareRunnable);
            }
        } else if (intent.getAction().equals("stop")) {
            if (isGuideDownloading(gid)) {
                // The task is removed through deleteTask, which cancels its requests and deletes
                // partial data. The status is set to 6 only afterwards, for the final event, since
                // the task is no longer in the map and the loop will not see it again.
                GuideDownloadTask task = tasks.get(gid);

                if (task != null) {
                    notificationManager.cancel(task.gid);

                    deleteTask(task);

                    task.status = 6;

                    EventBus.postEvent("event_progress_changed", task);
                }
            } else {
                // A stop for a gid with no task still runs the empty-map check, so a service
                // started only by this command does not stay alive.
                L.e("Task not found gid = " + gid);

                checkCompletedTasks();
            }
        }
    }

    /**
     * Builds the command intent read by onStartCommand. The action must be "start" or "stop" for
     * parseCommand to act on it.
     */
    public static Intent getIntent(Context ctx, int gid, boolean isSample, String action) {
        Intent intent = new Intent(ctx, GuideDownloaderService.class);
        intent.setAction(action);
        intent.putExtra("gid", gid);
        intent.putExtra("sample", isSample);

        return intent;
    }

    public static boolean isGuideDownloading(int gid) {
        return tasks.containsKey(gid);
    }

    /**
     * Clears both the extracted folder and the archive of an earlier download before a new one is
     * queued. A FileNotFoundException from the recursive delete is only printed, so cleanup never
     * aborts the download.
     */
    private void removeOldData(int gid) {
        // remove old folder for guide data
        String directory = guideDownloadManager.getDirectoryForPurchase(gid);
        File dirFile = new File(directory);
        if (dirFile.exists()) {
            try {
                FileUtils.deleteRecursive(dirFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // remove old guide archive file
        String filepath = guideDownloadManager.getFilepathForPurchase(gid);
        File file = new File(filepath);
        if (file.exists()) {
            try {
                FileUtils.deleteRecursive(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the id assigned by the download manager. All requests share one listener, so this id
     * is the only way a callback can be matched back to its task.
     */
    private int enqueueFile(String url, File destFile) {
        DownloadRequest request = new DownloadRequest(Uri.parse(url))
                .setDestinationURI(Uri.fromFile(destFile))
                .setDownloadListener(downloadStatusListener);

        return thinDownloadManager.add(request);
    }

    /**
     * Removal from the map comes first, so the poll loop and the listener stop touching the task.
     * The full cleanup runs only for tasks that are not completed. It cancels the archive request
     * and any map requests, deletes the downloaded purchase, and either drops a sample's purchase
     * row or resets a full purchase's progress and date.
     */
    private void deleteTask(GuideDownloadTask task) {
        if (isGuideDownloading(task.gid))
            tasks.remove(task.gid);

        if (!task.isCompleted()) {
            try {
                thinDownloadManager.cancel(task.taskId);
            } catch (UnsupportedOperationException e) {
                L.e("Could not remove guide task from DownloadManager");
            }

            // The map ids are cancelled only when at least one was assigned. Sample downloads and
            // already-installed packages never queue map requests.
            if (task.mapTaskId != 0 || task.texturesTaskId != 0 || task.filesTaskId != 0) {
                try {
                    thinDownloadManager.cancel(task.mapTaskId);
                    thinDownloadManager.cancel(task.texturesTaskId);
                    thinDownloadManager.cancel(task.filesTaskId);
                } catch (UnsupportedOperationException e) {
                    L.e("Could not remove map tasks from DownloadManager");
                }
            }

            guideDownloadManager.deleteDownloadedPurchase(task.gid);

            PurchasedGuide purchasedGuide = purchasedGuideManager.selectPurchasedGuide(task.gid);

            if (purchasedGuide != null) {
                if (purchasedGuide.isDownloadSample) {
                    purchasedGuideManager.delete(purchasedGuide.id);
                } else {
                    purchasedGuide.downloadedOn = null;
                    purchasedGuide.downloadProgress = 0;

                    purchasedGuideManager.update(purchasedGuide);
                }
            }
        }

        // This runs last so the service stops as soon as the final task is removed.
        checkCompletedTasks();
    }

    /**
     * Removing the callback stops the one-second loop before stopSelf, so no tick runs against a
     * stopped service.
     */
    private void checkCompletedTasks() {
        if (tasks.size() == 0) {
            handler.removeCallbacks(statusRunnable);
            stopSelf();
        }
    }

    /**
     * Picks the offline map package whose bounds contain the rectangle around all of the guide's
     * POIs. For example, POIs at (52.1, 4.2) and (52.4, 4.9) give corners SW (52.1, 4.2) and NE
     * (52.4, 4.9). A package spanning lat 51–53 and long 3–6 contains both corners and qualifies.
     * A guide with no POIs leaves the builder empty, so build throws, and startDownload's catch
     * turns that into status 5.
     */
    private MapPackage getMapPackage(int gid) {
        List<MapPackage> foundPackages = new ArrayList<>();

        List<Poi> pois = poiManager.getPoisForGid(gid);

        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (Poi poi : pois)
            builder.include(new LatLng(poi.latitude, poi.longitude));

        LatLngBounds poiBounds = builder.build();

        MapDataParser mapDataParser = new MapDataParser(GuideDownloaderService.this);
        mapDataParser.parse();
        Map<String, MapPackage> packageMap = mapDataParser.getPackageMap();

        MapPackage selectedPackage = null;

        // Testing only the two corners is enough because both areas are rectangles. If both
        // corners lie inside the package, the whole POI rectangle does.
        for (MapPackage mapPackage : packageMap.values()) {
            LatLngBounds packageBounds = new LatLngBounds(
                    new LatLng(mapPackage.latMin, mapPackage.longMin),
                    new LatLng(mapPackage.latMax, mapPackage.longMax));

            if (packageBounds.contains(poiBounds.northeast) && packageBounds.contains(poiBounds.southwest))
                foundPackages.add(mapPackage);
        }

        // Among qualifying packages, one of type "city" wins regardless of its position. Otherwise
        // the first match in the parser map's iteration order is taken, and null is returned when
        // none contains the POIs.
        for (MapPackage mapPackage : foundPackages) {
            if (mapPackage.type.equals("city")) {
                selectedPackage = mapPackage;

                break;
            }
        }

        if (selectedPackage == null && foundPackages.size() > 0)
            selectedPackage = foundPackages.get(0);

        return selectedPackage;
    }

    /**
     * Records the purchase as fully downloaded with the current time. Status 4 is set before
     * deleteTask so that its isCompleted check sees the finished state and keeps the files just
     * extracted.
     */
    private void finishTask(GuideDownloadTask task) {
        PurchasedGuide purchasedGuide = purchasedGuideManager.selectPurchasedGuide(task.gid);

        if (purchasedGuide != null) {
            purchasedGuide.downloadProgress = 100;
            purchasedGuide.downloadedOn = new Date(System.currentTimeMillis());

            purchasedGuideManager.update(purchasedGuide);
        }

        task.status = 4;

        EventBus.postEvent("event_progress_changed", task);

        showNotificationComplete(task.gid);

        deleteTask(task);
    }

    private DownloadStatusListener downloadStatusListener = new DownloadStatusListener() {
        @Override
        public void onDownloadComplete(int id) {
            // Every task is handed the finished id with code 2 through updateStatus, matching or
            // not. Only the archive request also forces the task's overall progress to 100.
            for (Integer gid : tasks.keySet()) {
                GuideDownloadTask task = tasks.get(gid);

                if (task.taskId == id)
                    task.progress = 100;

                task.updateStatus(id, 2);
            }
        }

        @Override
        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
            for (Integer gid : tasks.keySet()) {
                GuideDownloadTask task = tasks.get(gid);

                // Code 5 goes to every task through updateStatus. The reason text is set only on
                // the task that owns one of its four request ids.
                task.updateStatus(id, 5);

                if (id == task.taskId || id == task.mapTaskId || id == task.texturesTaskId || id == task.filesTaskId)
                    task.reason = getReasonMessage(errorCode);
            }
        }

        @Override
        public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
            for (Integer gid : tasks.keySet()) {
                GuideDownloadTask task = tasks.get(gid);

                // Only the archive request drives the displayed progress; map-file progress is not
                // shown. With an unknown total (totalBytes 0), the percentage is reset to 0 rather
                // than trusting the library's value.
                if (task.taskId == id) {
                    if (totalBytes > 0) {
                        task.progress = progress;
                    } else {
                        task.progress = 0;
                    }
                }

                task.updateStatus(id, 1);
            }
        }
    };

    private String getReasonMessage(int errorCode) {
        int resId;

        // Maps the download manager's error codes to user messages. For example, 1004 gives
        // download_error_network, and any unlisted code gives the generic download_error.
        if (errorCode == 1004)
            resId = R.string.download_error_network;
        else if (errorCode == 1001)
            resId = R.string.download_error_file;
        else if (errorCode == 1002)
            resId = R.string.download_error_server;
        else
            resId = R.string.download_error;

        return getString(resId);
    }

    /**
     * Responds to an initial task (start a download request).
     */
    class PrepareRunnable extends TaskRunnable {

        public PrepareRunnable(GuideDownloadTask task) {
            super(task);
        }

        public void run() {
            try {
                // Every rejected precondition is thrown as a plain Exception, which the catch
                // below turns into status 5. The poll loop then reports the error and deletes the
                // task.
                if (task.gid == 0)
                    throw new Exception("Could not download guide with gid = 0");

                Session session = prefsManager.getSession();

                if (session == null || session.isExpires())
                    throw new Exception("Could not download purchased guide for unauthorized user");

                Guide guide = guideManager.selectGuideByGid(task.gid);

                if (guide == null)
                    throw new Exception("Could not download guide which is not exists in database");

                String urlString = prefsManager.getApiHost() + "/api/download/" + task.gid;

                if (task.isSample)
                    urlString += "/sample";

                PurchasedGuide purchasedGuide = purchasedGuideManager.selectPurchasedGuide(task.gid);

                if (!task.isSample && purchasedGuide == null)
                    throw new Exception("Could not download unpurchased guide");

                URL url = null;

                try {
                    url = new URL(urlString);
                } catch (MalformedURLException e) {
                    throw new Exception("Could not get wrapped url");
                }

                // The cast assumes the API host is HTTPS. A plain HTTP host makes it throw
                // ClassCastException, which also ends in status 5.
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                // Redirects must not be followed automatically, because the 307's Location header
                // is the archive URL that DownloadRunnable hands to the download manager.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Encoding", "identity");
                // The session id from prefs is sent as the token. The expiry check above ensures
                // an expired session never reaches this request.
                connection.setRequestProperty("Authorization", String.format("Token token=\"%s\"", session.sid));
                connection.setRequestProperty("User-Agent", getString(R.string.user_agent));

                int status = connection.getResponseCode();

                // 307: archive is ready at the redirect location, 202: archive is still being prepared
                if (status == 307) {
                    String downloadLocation = connection.getHeaderField("Location");

                    connection.disconnect();

                    // Devices at or below API 10 fetch the archive over http instead of https.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                        downloadLocation = downloadLocation.replace("https", "http");

                    // Status 1 is set before the DownloadRunnable is queued, so the poll loop
                    // stops showing "preparing" while the worker starts.
                    task.status = 1;

                    DownloadRunnable downloadRunnable = new DownloadRunnable(task, downloadLocation);
                    fetchExecutor.execute(downloadRunnable);
                } else if (status == HttpURLConnection.HTTP_ACCEPTED) {
                    connection.disconnect();

                    PrepareRunnable prepareRunnable = new PrepareRunnable(task);

                    // The retry sleeps for a second on the worker thread, not the main thread.
                    // This makes the 202 case poll the server once a second per task, holding one
                    // of the executor's two threads while it waits.
                    Thread.sleep(1000);

                    // a stopped task is no longer polled
                    if (tasks.get(task.gid) == task)
                        fetchExecutor.execute(prepareRunnable);
                } else {
                    connection.disconnect();

                    throw new Exception("Guide status is unknown");
                }
            } catch (Exception e) {
                // A connection failure with no network leaves the task at 0 rather than 5. The
                // NetworkStateReceiver then resubmits pending tasks when connectivity returns,
                // instead of the poll loop discarding the task. A connection failure while a
                // network is up counts as a real error.
                if (e instanceof ConnectException || e instanceof UnknownHostException) {
                    if (NetworkUtils.isNetworkAvailable(GuideDownloaderService.this)) {
                        task.status = 5;
                    } else {
                        task.status = 0;
                    }
                } else {
                    task.status = 5;
                }

                e.printStackTrace();
            }
        }
    }

    /**
     * Responds to a download task (start a download process).
     */
    class DownloadRunnable extends TaskRunnable {
        String url;

        public DownloadRunnable(GuideDownloadTask task, String url) {
            super(task);
            this.url = url;
        }

        /**
         * The map SDK must be initialized before its package manager can answer the
         * installed-package and URL lookups in startDownload. When initialization is needed,
         * startDownload runs from the initializer's callback, and a failed initialization marks
         * the task 5.
         */
        public void run() {
            if (!SKMaps.getInstance().isSKMapsInitialized()) {
                mapInitializer.initialize(new MapInitializer.Listener() {
                    @Override
                    public void onMapInitializeStarted() {
                    }

                    @Override
                    public void onMapInitializeFinished(int status) {
                        if (status == MapInitializer.RESULT_OK)
                            startDownload();
                        else
                            task.status = 5;
                    }
                });
            } else {
                startDownload();
            }
        }

        private void startDownload() {
            try {
                Guide guide = guideManager.selectGuideByGid(task.gid);
                PurchasedGuide purchasedGuide = purchasedGuideManager.selectPurchasedGuide(task.gid);

                // A sample of a guide that was never bought gets a new purchase row flagged as a
                // sample. deleteTask later deletes that row instead of resetting it. An existing
                // purchase is reset to 0% and no date, because a new download replaces the old
                // one.
                if (purchasedGuide == null) {
                    if (task.isSample) {
                        purchasedGuide = new PurchasedGuide();
                        purchasedGuide.gid = task.gid;
                        purchasedGuide.isDownloadSample = true;
                        purchasedGuide.guide = guide;

                        purchasedGuideManager.create(purchasedGuide);
                    }
                } else {
                    purchasedGuide.downloadProgress = 0;
                    purchasedGuide.downloadedOn = null;
                    purchasedGuide.isDownloadSample = task.isSample;

                    purchasedGuideManager.update(purchasedGuide);
                }

                // Samples never fetch map data, so their three map statuses start at 4. For a full
                // guide, the map package is looked up only once per task. If a package with that
                // code is already installed, the map statuses also become 4 and only the archive
                // is queued.
                if (task.isSample) {
                    task.mapStatus = 4;
                    task.filesStatus = 4;
                    task.texturesStatus = 4;
                } else if (TextUtils.isEmpty(task.packageCode)) {
                    MapPackage mapPackage = getMapPackage(task.gid);

                    if (mapPackage != null) {
                        if (purchasedGuide != null) {
                            purchasedGuide.mapPackage = mapPackage.code;

                            purchasedGuideManager.update(purchasedGuide);
                        }

                        task.packageCode = mapPackage.code;

                        SKPackage[] packages = SKPackageManager.getInstance().getInstalledPackages();

                        if (packages != null)
                            for (SKPackage skPackage : packages)
                                if (skPackage.getName().equals(task.packageCode)) {
                                    task.mapStatus = 4;
                                    task.filesStatus = 4;
                                    task.texturesStatus = 4;
                                }

                    }
                }

                // Old data is removed only after the purchase bookkeeping and before the new
                // directory is created. Otherwise the enqueued archive could land beside stale
                // files.
                removeOldData(task.gid);

                String directory = guideDownloadManager.getDirectoryForPurchase(task.gid);
                File dirFile = new File(directory);

                if (!dirFile.exists() && !dirFile.mkdirs())
                    throw new Exception("Failed to create directory for guide archive = " + dirFile.getPath());

                String filepath = guideDownloadManager.getFilepathForPurchase(task.gid);
                File file = new File(filepath);

                // The archive is queued first and its id stored, so the listener can match
                // callbacks from it at once.
                task.status = 1;
                task.taskId = enqueueFile(url, file);

                if (!task.isMapCompleted()) {
                    SKPackageManager packageManager = SKPackageManager.getInstance();
                    SKPackageURLInfo urlInfo = packageManager.getURLInfoForPackageWithCode(task.packageCode);

                    String mapPath = prefsManager.getMapPath() + "Download/";

                    File mapPathFile = new File(mapPath);
                    if (!mapPathFile.isDirectory()) {
                        boolean isMapPathDirectoryCreated = mapPathFile.mkdirs();

                        if (!isMapPathDirectoryCreated)
                            L.e("Couldn't create destination dir");
                    }

                    // The three map files share the package code as their base name, each with its
                    // own extension. ExtractRunnable later rebuilds the ".zip" path from the same
                    // code and "Download/" folder, so the two places must stay in step.
                    task.mapTaskId = enqueueFile(urlInfo.getMapURL(), new File(mapPath + task.packageCode + "." + "skm"));
                    task.filesTaskId = enqueueFile(urlInfo.getNameBrowserFilesURL(), new File(mapPath + task.packageCode + "." + "zip"));
                    task.texturesTaskId = enqueueFile(urlInfo.getTexturesURL(), new File(mapPath + task.packageCode + "." + "txg"));

                    task.mapStatus = 1;
                    task.filesStatus = 1;
                    task.texturesStatus = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();

                task.status = 5;
            }
        }
    }

    /**
     * Runs after all downloads finish. It unpacks the guide archive and then, if map files were
     * fetched, unpacks the name-browser zip and registers the offline package. A failed guide
     * extraction sets the reason before throwing, so the error notification shows the extraction
     * message rather than the generic one.
     */
    class ExtractRunnable extends TaskRunnable {
        public ExtractRunnable(GuideDownloadTask task) {
            super(task);
        }

        public void run() {
            try {
                boolean extracted = guideDownloadManager.extractPurchase(task.gid);

                if (extracted) {
                    task.status = 4;
                } else {
                    task.reason = getString(R.string.download_error_extract);

                    throw new Exception("Extract guide failed");
                }

                // A map failure does not abort the task. The map statuses become 5 and the reason
                // is set, but finishTask still marks the guide downloaded.
                if (!task.isMapCompleted()) {
                    String mapPathDownload = prefsManager.getMapPath() + "Download/";
                    File downloadDestFile = new File(mapPathDownload);

                    if (!downloadDestFile.isDirectory()) {
                        boolean isMapPathDirectoryCreated = downloadDestFile.mkdirs();

                        if (!isMapPathDirectoryCreated)
                            L.e("Couldn't create destination dir");
                    }

                    File filesZipFile = new File(mapPathDownload + task.packageCode + "." + "zip");

                    // The zip is unpacked into the same Download folder that holds the .skm and
                    // .txg files. addOfflinePackage is then given that folder and the package
                    // code. The zip is deleted first, and a failed delete is only logged.
                    boolean mapExtracted = FileUtils.unpackZip(mapPathDownload, filesZipFile.getAbsolutePath());

                    if (mapExtracted) {
                        boolean removed = filesZipFile.delete();

                        if (!removed)
                            L.w("Zip file not removed");

                        SKPackageManager.getInstance().addOfflinePackage(mapPathDownload, task.packageCode);

                        task.mapStatus = 4;
                        task.texturesStatus = 4;
                        task.filesStatus = 4;
                    } else {
                        task.mapStatus = 5;
                        task.texturesStatus = 5;
                        task.filesStatus = 5;
                        task.reason = getString(R.string.download_error_extract);
                    }
                }

                finishTask(task);
            } catch (Exception e) {
                e.printStackTrace();

                // An exception after status 4 was set, including one from finishTask, still turns
                // the task to 5.
                task.status = 5;
            }
        }
    }

    private void showNotificationComplete(int gid) {
        showNotification(gid, getString(R.string.download_complete), 0, 0, false);
    }

    private void showNotificationError(int gid, CharSequence reason) {
        showNotification(gid, reason == null ? getString(R.string.download_error) : reason, 0, 0, true);
    }

    private void showNotificationPreparing(int gid) {
        showNotification(gid, getString(R.string.download_preparing), 0, 0, true);
    }

    private void showNotificationExtracting(int gid) {
        showNotification(gid, getString(R.string.download_extracting), 0, 0, true);
    }

    private void showNotificationProgress(int gid, int progress) {
        showNotification(gid, getString(R.string.download_in_progress), progress, 100, true);
    }

    /**
     * The gid is the notification id, so each guide has a single notification replaced on every
     * tick. With maxProgress 0, no bar is shown for the non-progress states. Every state except
     * "complete" opens the catalog; completion opens the guide itself. setWhen(0) keeps the
     * timestamp from changing on each refresh.
     */
    private void showNotification(int gid, CharSequence text, int progress, int maxProgress, boolean rootActivity) {
        Guide guide = guideManager.selectGuideByGid(gid);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setSmallIcon(R.drawable.ic_notification_small);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large));
        if (guide != null)
            builder.setContentTitle(guide.name);
        builder.setContentText(text);
        builder.setProgress(maxProgress, progress, false);
        builder.setWhen(0);

        PendingIntent pendingIntent;

        if (rootActivity)
            pendingIntent = PendingIntent.getActivity(this, 0, CatalogActivity.getIntent(this, 1, gid), PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, GuideActivity.getIntent(this, gid), PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Auto-cancel dismisses the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(gid, notification);
    }

    private class NetworkStateReceiver extends BroadcastReceiver {

        /**
         * Seeded from the current network state when the receiver is built. Only a change from
         * disconnected to connected triggers resubmission.
         */
        private boolean isConnected = NetworkUtils.isNetworkAvailable(GuideDownloaderService.this);

        public NetworkStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // On a change from disconnected to connected, every pending task gets a new
            // PrepareRunnable. These are the tasks that PrepareRunnable left at 0 when the network
            // was missing. Any other broadcast just records the current state.
            if (intent.getExtras() != null) {
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

                if (!isConnected && ni != null && ni.isConnected()) {
                    for (GuideDownloadTask task : tasks.values()) {
                        if (task.isPending()) {
                            PrepareRunnable prepareRunnable = new PrepareRunnable(task);
                            fetchExecutor.execute(prepareRunnable);
                        }
                    }

                    isConnected = true;
                } else {
                    isConnected = ni != null && ni.isConnected();
                }
            }
        }
    }

    /**
     * Holds the task that each worker mutates. Equality and hash delegate to the wrapped task, so
     * two runnables for the same task compare equal.
     */
    private static abstract class TaskRunnable implements Runnable {
        final GuideDownloadTask task;

        public TaskRunnable(GuideDownloadTask task) {
            this.task = task;
        }

        @Override
        public boolean equals(Object o) {
            // If an object is compared with itself, return true
            if (o == this) {
                return true;
            }

            if (!(o instanceof TaskRunnable)) {
                return false;
            }

            TaskRunnable task = (TaskRunnable) o;

            return this.task.equals(task.task);
        }

        @Override
        public int hashCode() {
            return task.hashCode();
        }
    }

    /**
     * Two worker threads are shared by preparing, starting downloads and extraction. Being a field
     * initializer, it exists before onCreate runs, even though it is declared last.
     */
    private final ThreadPoolExecutor fetchExecutor = new BackgroundThreadExecutor(2, "GuideFetcher-Fetch");
}
