/*
 * Takes the free guide 1 through the walking screen: setUp signs in, buys and downloads the guide,
 * gives its audio files a playable length, re-registers the geofence receiver with its declared
 * priority and binds the tracking and playback services in-process. startWalk opens the guide page
 * and the player screen, and walkTo feeds GPS positions through the shadow LocationManager, idling
 * the main looper so the fence changes, dialogs, notifications and playlist updates are done
 * before the assertions. The tests check fence states through the tracker binder, the queued
 * tracks through the player binder, and the fragments, notification and started intents through
 * Robolectric shadows.
 */
package me.guide4.app.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.map.GeofenceCurrentReceiver;
import me.guide4.app.map.IPoiTrackingService;
import me.guide4.app.map.PoiTrackingService;
import me.guide4.app.model.AudioTrack;
import me.guide4.app.model.Geofence;
import me.guide4.app.model.entity.CatalogItem;
import me.guide4.app.model.entity.PurchaseTransaction;
import me.guide4.app.net.download.GuideDownloaderService;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.player.AudioPlaybackService;
import me.guide4.app.player.IAudioPlaybackService;
import me.guide4.app.task.guide.GetCatalogGuidesTask;
import me.guide4.app.task.transaction.PurchaseGuideTask;
import me.guide4.app.testing.Outcome;
import me.guide4.app.testing.TestHost;
import me.guide4.app.ui.activity.catalog.GuideActivity;
import me.guide4.app.ui.activity.guide.PlayerActivity;
import me.guide4.app.ui.activity.guide.PoiActivity;
import me.guide4.app.ui.fragment.dialog.PoiDialogFragment;
import me.guide4.app.ui.fragment.dialog.PoiListDialogFragment;

import org.droidparts.persist.sql.stmt.AbstractSelect;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Walks the free guide 1 (Berlin) from its downloaded page, fed positions through the LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class WalkTest {

    /**
     * Latitude and longitude pairs handed to walkTo: AWAY lies outside the fences checked, GATE is
     * inside g1-gate, and REICHSTAG is where g1-reichstag is picked from the nearby list.
     */
    private static final double[] AWAY = {52.5100, 13.3700}, GATE = {52.5163, 13.3777}, REICHSTAG = {52.5186, 13.3761};

    private Application app;
    /**
     * The binder returned by the tracking service's onBind, through which fence states are read.
     */
    private IPoiTrackingService tracker;
    private AudioPlaybackService player;
    /**
     * Set by startWalk so a test can move the player screen through its lifecycle.
     */
    private ActivityController<PlayerActivity> screen;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @AfterClass
    public static void stop() {
        TestHost.stopServer();
    }

    /** Signs in, buys the free guide, downloads it (GuideDownloaderService), binds both services in-process. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.pointAppAtServer();
        TestHost.mountStorage();
        TestHost.signIn("pierre@example.com", "pierre123");
        Outcome<AbstractSelect<CatalogItem>> catalog = new Outcome<AbstractSelect<CatalogItem>>();
        // The guide must be in the local catalog before the purchase and download can find it.
        new GetCatalogGuidesTask(app, catalog, "featured", Arrays.asList("EN"), null, 1).execute();
        assertTrue(catalog.await());
        Outcome<PurchaseTransaction> bought = new Outcome<PurchaseTransaction>();
        new PurchaseGuideTask(app, 1, bought).execute();
        // Guide 1 costs nothing, so the purchase succeeds without credits.
        assertTrue(bought.await() && bought.error == null);
        // Started directly because Robolectric only records startService; startCommand runs the
        // download.
        Robolectric.buildService(GuideDownloaderService.class, GuideDownloaderService.getIntent(app, 1, false, "start"))
                .create().startCommand(0, 1);
        GuideDownloadManager files = new GuideDownloadManager(app);
        // Waits at most 60 rounds, each advancing the main looper's clock by one second, until the
        // service has stopped downloading and the files are in place.
        for (int i = 0; i < 60 && (GuideDownloaderService.isGuideDownloading(1) || !files.isPurchaseDownloaded(1)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertTrue(files.isPurchaseDownloaded(1));
        ((NotificationManager) app.getSystemService("notification")).cancelAll(); // the download's, same id as the walk's
        for (File f : new File(files.getDirectoryForPurchase(1)).listFiles()) {
            // Gives every downloaded file a 60000 ms duration so the shadow media player can
            // prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Robolectric registers manifest receivers without their priority: register it again as declared.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Removes the copy registered from the manifest so the receiver is registered only
            // once below.
            if (w.broadcastReceiver instanceof GeofenceCurrentReceiver) app.unregisterReceiver(w.broadcastReceiver);
        }
        IntentFilter filter = new IntentFilter("me.guide4.app.map.GEOFENCES_CURRENT");
        // Takes the priority from the manifest entry, found by resolving the receivers for the
        // same action.
        filter.setPriority(app.getPackageManager().queryBroadcastReceivers(new Intent(filter.getAction(0)), 0).get(0).priority);
        app.registerReceiver(new GeofenceCurrentReceiver(), filter);

        // Binding registers each binder for bindService, so the app's own bind calls reach these
        // same service instances.
        tracker = (IPoiTrackingService) bind(Robolectric.buildService(PoiTrackingService.class).create().get());
        player = Robolectric.buildService(AudioPlaybackService.class).create().get();
        bind(player);
    }

    private IBinder bind(Service service) {
        // onBind ignores the intent here; the binder is then returned to any bindService call for
        // this service class.
        IBinder binder = service.onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service.getClass()),
                new ComponentName(app, service.getClass()), binder);
        return binder;
    }

    /** The guide's page, "start", the player screen, tracking. */
    private PlayerActivity startWalk(boolean voiceover) throws Exception {
        // Set before the page opens so the player screen and tracking start with this voiceover
        // setting.
        new PrefsManager(app).setVoiceover(voiceover);
        Activity page = Robolectric.buildActivity(GuideActivity.class, GuideActivity.getIntent(app, 1)).setup().get();
        final TextView title = (TextView) page.findViewById(R.id.action_title);
        // The title turns to the start text only once the page sees the guide as downloaded.
        assertTrue(TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                return app.getString(R.string.text_start).equals(title.getText().toString());
            }
        }, 20000));
        // On a downloaded guide the same button starts the walk.
        page.findViewById(R.id.buy_button).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Lets the screen's binding and tracking start run before isTracking is asked.
        idle();
        assertTrue(tracker.isTracking(1));
        return screen.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void walkTo(double[] at) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(at[0]);
        l.setLongitude(at[1]);
        // The shadow LocationManager passes the position to its listeners; idle() then runs what
        // they posted.
        shadowOf((LocationManager) app.getSystemService("location")).simulateLocation(l);
        idle();
    }

    private Geofence fence(String id) throws Exception {
        for (Geofence g : tracker.getGeofences()) {
            // Linear search by id; null when the tracker holds no such fence.
            if (g.getGeofenceId().equals(id)) return g;
        }
        return null;
    }

    private static <T> T shown(Activity a, Class<T> type) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            // Only fragments still added count, so a dismissed dialog is not returned.
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }

    private List<AudioTrack> playlist() throws Exception {
        // onBind hands out the service's binder, through which the current playlist is read.
        return ((IAudioPlaybackService) player.onBind(null)).getPlaylist();
    }

    private Notification notification() {
        // Both the walk and the download notify under id 1.
        return shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(1);
    }

    /** Job 1: entering a POI makes it current, shows the nearby list, plays it (voiceover); played, it stays quiet. */
    @Test
    public void walkWithThePlayerUp() throws Exception {
        PlayerActivity a = startWalk(true);
        walkTo(AWAY);
        // Starting away from the gate puts g1-gate in the not-entered state before it is entered.
        assertTrue(fence("g1-gate").isNotEntered());
        walkTo(GATE);
        assertTrue(fence("g1-gate").isCurrentEntered());
        // The nearby list shown on entering is dismissed so the second entry below can be seen not
        // to show it again.
        shown(a, PoiListDialogFragment.class).dismiss();
        assertEquals("g1-gate.aac", playlist().get(0).trackId);
        // No notification while the player screen is in the foreground.
        assertNull(notification());
        walkTo(AWAY);
        // Leaving keeps the fence entered but no longer current.
        assertTrue(fence("g1-gate").isEntered() && !fence("g1-gate").isCurrent());
        walkTo(GATE);
        // Re-entering an already played fence shows no list again.
        assertNull(shown(a, PoiListDialogFragment.class));
    }

    /** Job 2: with the screen away the manifest receiver notifies and queues; the notification opens the POI. */
    @Test
    public void walkWithThePlayerAway() throws Exception {
        startWalk(true);
        // Stopping the screen leaves the manifest receiver, not the screen, to handle the fence
        // entry.
        screen.pause().stop();
        walkTo(GATE);
        assertEquals("Brandenburg Gate", shadowOf(notification()).getContentText());
        assertTrue(fence("g1-gate").isCurrentEntered());
        Intent queued; // handed to the service as the system would
        // Drains every recorded startService intent and hands only the enqueue ones to the player.
        while ((queued = shadowOf(app).getNextStartedService()) != null) {
            if ("enqueue".equals(queued.getAction())) player.onStartCommand(queued, 0, 1);
        }
        assertEquals("g1-gate.aac", playlist().get(0).trackId);

        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, PlayerActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode); // so the notification reaches onNewIntent
        // Reopens the stopped screen with the very intent held by the notification's
        // PendingIntent.
        screen.restart().newIntent(shadowOf(notification().contentIntent).getSavedIntent()).resume();
        idle();
        PoiDialogFragment dialog = shown(screen.get(), PoiDialogFragment.class);
        // The POI dialog must show the title of the fence that was entered.
        assertEquals("Brandenburg Gate", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
    }

    /** Recreated (a rotation): the notification's POI still reaches the restored map and opens its dialog. */
    @Test
    public void poiAfterRecreation() throws Exception {
        startWalk(false);
        // Recreation stands for a rotation: a new activity instance restores the map from saved
        // state.
        screen.recreate();
        // The poi extra names the fence the dialog should open, as the notification would.
        screen.pause().stop().restart().newIntent(PlayerActivity.getIntent(app, 1).putExtra("poi", "g1-gate")).resume();
        idle();
        PoiDialogFragment dialog = shown(screen.get(), PoiDialogFragment.class);
        assertEquals("Brandenburg Gate", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
    }

    /** Tracking rules: a guide with no fences is not tracked (and does not throw); a new start replaces the fences. */
    @Test
    public void trackingStartsAfresh() throws Exception {
        // Guide 99 has no fences, so tracking must not start and the call must not throw.
        tracker.startTracking(99);
        assertFalse(tracker.isTracking(99));
        tracker.startTracking(1);
        // A second start on the same guide replaces the fences, so the count stays at 5 rather
        // than doubling.
        tracker.startTracking(1);
        assertEquals(5, tracker.getGeofences().size());
        assertTrue(tracker.isTracking(1));
    }

    /** Taps the RoundDoubleView's upper (1) or lower (2) half. */
    private static void press(View v, int button) {
        float c = v.getWidth() / 2f;
        // Sends only an up event, 20 px above or below the centre: on a view 200 px wide, button 1
        // lands at y 80 and button 2 at y 120.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, c, c + (button == 1 ? -20 : 20), 0));
    }

    private View pickFromNearbyList(PlayerActivity a) {
        ListView rows = (ListView) shown(a, PoiListDialogFragment.class).getView().findViewById(R.id.list);
        // Clicks the first row of the nearby list, which opens that POI's dialog.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();
        // The dialog's control panel is what press() taps.
        return shown(a, PoiDialogFragment.class).getView().findViewById(R.id.control_panel);
    }

    /** Job 3: nearby list to the POI dialog (play, open page), locate / fit menu, camera. */
    @Test
    public void nearbyListMenuAndCamera() throws Exception {
        PlayerActivity a = startWalk(false);
        RoboMenuItem locate = new RoboMenuItem(R.id.menu_location);
        // With no position yet, locate shows the no-position toast.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, locate);
        assertEquals(a.getString(R.string.error_no_current_position), ShadowToast.getTextOfLatestToast());
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, locate);
        // The second locate switches the item's title to the fit action.
        assertEquals(a.getString(R.string.menu_fit), locate.getTitle());

        walkTo(GATE);
        // Without voiceover, reaching the gate makes the fence current but does not enter it.
        assertTrue(fence("g1-gate").isCurrentNotEntered());
        // The lower half plays the POI, which enters the fence and queues its track.
        press(pickFromNearbyList(a), 2);
        assertTrue(fence("g1-gate").isCurrentEntered());
        assertEquals("g1-gate.aac", playlist().get(0).trackId);
        walkTo(REICHSTAG);
        // The upper half opens the POI's page for the fence picked from the list.
        press(pickFromNearbyList(a), 1);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(PoiActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("g1-reichstag", page.getStringExtra("poi"));

        // Clears old toasts so the null check below proves that this locate showed none.
        ShadowToast.reset();
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, locate);
        // With a position known, locate switches the title back to the current-position action.
        assertEquals(a.getString(R.string.menu_current_position), locate.getTitle());
        assertNull(ShadowToast.getTextOfLatestToast());

        ComponentName camera = new ComponentName("camera", "camera.Shoot");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        // The camera feature and an activity answering the capture action let the app resolve a
        // camera to start.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // Puts MediaScan under the media store's authority so the scan request reaches it.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        a.findViewById(R.id.btn_camera).performClick();
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
        // The file handed to the camera lies in a folder named after the guide's title.
        assertEquals("Berlin Highlights", new File(MediaScan.scanned).getParentFile().getName());
        // Reporting a successful shot must end in the saved toast naming that folder.
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
        assertEquals(a.getString(R.string.photo_saved, "Berlin Highlights"), ShadowToast.getTextOfLatestToast());
    }

    /** The media store's scan of the camera's file uri (asked for at target < 30), answering a content uri. */
    public static class MediaScan extends ContentProvider {
        /**
         * Static so the test can read the path the provider received.
         */
        static String scanned;

        public Bundle call(String method, String arg, Bundle extras) {
            // Keeps the path passed as arg and answers with a content uri for image 1 under the
            // external images collection.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
            return out;
        }

        /**
         * The other provider methods only satisfy ContentProvider; they return nothing and change
         * nothing.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
