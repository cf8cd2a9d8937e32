/*
 * These tests drive the guide screens under Robolectric against a local test server. Each test
 * signs in, loads the catalog and buys the guide unless it is a sample. It then runs the download
 * service until the guide is on disk, opens the guide's page and follows clicks into the map, POI,
 * photo, interest, impression and audio screens. Every navigation step takes the started Intent,
 * asserts its target class and builds that activity from it. Time moves only through run, which
 * idles the paused main looper in 16 ms steps, so every wait in TestHost.waitFor must call run
 * itself. Private fields of screens, adapters and maps are read by reflection through field and
 * count.
 */
package me.guide4.app.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.model.AudioTrack;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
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
import me.guide4.app.ui.activity.guide.ImpressionActivity;
import me.guide4.app.ui.activity.guide.InterestActivity;
import me.guide4.app.ui.activity.guide.MapActivity;
import me.guide4.app.ui.activity.guide.PhotoActivity;
import me.guide4.app.ui.activity.guide.PoiActivity;
import me.guide4.app.ui.activity.guide.PreviewMapActivity;
import me.guide4.app.ui.activity.guide.SampleMapActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import com.zentatec.ngx.SKMaps;

/** The guide content jobs, from the page of a guide downloaded by the app's download service. */
@RunWith(RobolectricTestRunner.class)
public class GuideContentTest {

    /**
     * The Robolectric application, fetched again in setUp for every test; it is the context for
     * intents, services, preferences and GuideDownloadManager.
     */
    private Application app;

    /**
     * Static, so the server starts once for the whole class and serves every test; stop shuts it
     * down after the last one.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @AfterClass
    public static void stop() {
        TestHost.stopServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app is pointed at the server and storage is mounted before any test runs a task or
        // downloads a guide.
        TestHost.pointAppAtServer();
        // frames only as the clock is run: the guide page's gears turn without end
        ShadowChoreographer.setPaused(true);
        TestHost.mountStorage();
    }

    @Test
    public void mapPoiPagePhotos() throws Exception {
        GuideActivity page = downloaded(1, false);
        SKMaps.getInstance().destroySKMaps(); // as a map screen left before: the map starts through MapInitializer
        final Activity map = start(click(page, R.id.button_map), MapActivity.class);
        // Up to 20 s of waiting, moving the clock 50 ms per check, until the map view is laid out
        // (width above 0) and carries 5 annotations, one for each of guide 1's POIs.
        assertTrue(TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                run(50);
                Object view = field(field(map, "mapFragment"), "mapView");
                return view != null && ((View) view).getWidth() > 0 && count(view, "annotations") == 5;
            }
        }, 20000));
        View view = (View) field(field(map, "mapFragment"), "mapView");
        // The guide's route is drawn as a single polyline.
        assertEquals(1, count(view, "polylines"));
        // A tap at the screen position that tapPoi derives from the POIs' bounding box must open
        // that POI's page.
        tapPoi(view, guide(1), "g1-gate");
        Activity poi = start(shadowOf(map).getNextStartedActivity(), PoiActivity.class);
        assertEquals("Brandenburg Gate", text(poi, R.id.tv_title));
        ViewPager media = (ViewPager) poi.findViewById(R.id.pager);
        // The gate's pager holds two media pages; the photo captioned below opens a gallery
        // holding just that one photo.
        assertEquals(2, media.getAdapter().getCount());
        mediaPage(media, "Brandenburg Gate at dusk").performClick();
        Activity photos = start(shadowOf(poi).getNextStartedActivity(), PhotoActivity.class);
        assertEquals(1, ((ViewPager) photos.findViewById(R.id.photo_pager)).getAdapter().getCount());
        assertEquals("Brandenburg Gate at dusk", text(photos, R.id.content_text));
    }

    @Test
    public void interestsImpressionsShowOnMap() throws Exception {
        GuideActivity page = downloaded(1, false);
        // 5 POIs and the 4 distances between them; a POI's page shows it on the map
        Activity interests = start(click(page, R.id.button_interest), InterestActivity.class);
        ListView list = (ListView) interests.findViewById(R.id.list);
        // Adapter positions count header rows, so first is the position of the first data row and
        // every index below is offset by it.
        int first = list.getHeaderViewsCount();
        // Nine rows: 5 POIs with one distance row between each pair. Position first + 2 is
        // therefore the second POI, the Reichstag.
        assertEquals(9, list.getAdapter().getCount() - first - list.getFooterViewsCount());
        list.performItemClick(null, first + 2, 0);
        Activity poi = start(shadowOf(interests).getNextStartedActivity(), PoiActivity.class);
        assertEquals("Reichstag", text(poi, R.id.tv_title));
        assertTrue(shadowOf(poi).clickMenuItem(R.id.menu_show_on_map));
        Intent toMap = shadowOf(poi).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), toMap.getComponent().getClassName());
        assertEquals("g1-reichstag", toMap.getStringExtra("poi"));
        // a row recycled for a POI without an image drops the image it showed
        View row = list.getAdapter().getView(first, null, list);
        ImageView picture = (ImageView) row.findViewById(R.id.image);
        assertTrue(loaded(picture));
        ((Guide) field(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter(), "guide")).pois.get("g1-curry").media.clear();
        // The same row is rebound to position first + 8, the last POI, which now has no media.
        list.getAdapter().getView(first + 8, row, list);
        assertNull(picture.getDrawable());

        // counts, then 8 media in rows of 1, 3 and 4; a photo opens the gallery of all photos
        Activity impressions = start(click(page, R.id.button_impression), ImpressionActivity.class);
        // Counts read as photos, stories and videos: 5, 3 and 0.
        assertEquals("5 3 0", text(impressions, R.id.photos) + " " + text(impressions, R.id.stories) + " " + text(impressions, R.id.videos));
        ListView mosaic = (ListView) impressions.findViewById(R.id.list);
        // Three mosaic rows, holding 1, 3 and 4 media (8 in all).
        assertEquals(3, mosaic.getAdapter().getCount());
        // the row of three: its first slot (half the width) gets twice the width of its third
        View three = mosaic.getAdapter().getView(1, null, mosaic);
        ImageView half = (ImageView) three.findViewById(R.id.image_view_1), quarter = (ImageView) three.findViewById(R.id.image_view_3);
        assertTrue(loaded(half) && loaded(quarter));
        // Intrinsic widths compare the loaded bitmaps, so the half slot's image must be exactly
        // twice as wide as the quarter slot's.
        assertEquals(2 * quarter.getDrawable().getIntrinsicWidth(), half.getDrawable().getIntrinsicWidth());
        // Clicking the single slot of the first row opens the gallery, which must hold all 5
        // photos of the guide.
        mosaic.getAdapter().getView(0, null, mosaic).findViewById(R.id.type_view_1).performClick();
        Activity photos = start(shadowOf(impressions).getNextStartedActivity(), PhotoActivity.class);
        assertEquals(5, ((ViewPager) photos.findViewById(R.id.photo_pager)).getAdapter().getCount());
    }

    @Test
    public void sampleMapPreviewMap() throws Exception {
        // the stub server's sample holds the first POI with media: one green marker
        Activity map = start(click(downloaded(2, true), R.id.button_map), SampleMapActivity.class);
        // icon asserts that the map holds exactly one marker and returns the drawable of marker 0.
        assertEquals(R.drawable.marker_green_museum, icon(field(map, "map"), 0, 1));
        assertEquals(1, count(field(map, "map"), "polylines"));
        tapPoi(((Fragment) field(map, "mapFragment")).getView(), guide(2), "g2-pergamon");
        Activity poi = start(shadowOf(map).getNextStartedActivity(), PoiActivity.class);
        assertEquals("g2-pergamon", poi.getIntent().getStringExtra("poi"));

        // not bought: grey markers from the table, the route from the server
        GuideActivity page = Robolectric.buildActivity(GuideActivity.class, GuideActivity.getIntent(app, 5)).setup().get();
        final Activity preview = start(click(page, R.id.button_preview), PreviewMapActivity.class);
        // Six grey markers are present at once, while the route arrives later from the server, so
        // the wait below polls for it.
        assertEquals(R.drawable.marker_grey_sight, icon(field(preview, "map"), 0, 6));
        assertTrue(TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                run(50);
                return count(field(preview, "map"), "polylines") == 1;
            }
        }, 20000));
    }

    @Test
    public void audioPlayer() throws Exception {
        downloaded(1, false);
        // bound in the app's process: bindService hands over the service's own binder
        ServiceController<AudioPlaybackService> service = Robolectric.buildService(AudioPlaybackService.class).create();
        IBinder binder = service.get().onBind(null);
        IAudioPlaybackService player = (IAudioPlaybackService) binder;
        // Registering that binder makes any bindService call for this component, including the POI
        // page's, receive the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlaybackService.class), binder);
        // Each track gets a length in milliseconds (the guide stores seconds, hence * 1000) and a
        // 100 ms preparation delay. Without this the shadow player has no information for the file
        // path.
        for (String track : new String[]{"g1-gate.aac", "g1-reichstag.aac", "g1-museum.aac"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(new GuideDownloadManager(app).getDirectoryForPurchase(1), track).getPath()),
                    new ShadowMediaPlayer.MediaInfo(guide(1).media.get(track).duration * 1000, 100));
        }

        Activity poi = start(PoiActivity.getIntent(app, 1, "g1-gate", null, false, false), PoiActivity.class);
        mediaPage((ViewPager) poi.findViewById(R.id.pager), "The story of the Gate").performClick();
        // The player drawer slides open only while frames are drawn, so the checks below need
        // drawFrames first.
        drawFrames(poi);
        assertTrue(player.isPlaying());
        assertEquals("The story of the Gate", text(poi, R.id.af_view_track));
        assertTrue(((DrawerLayout) poi.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));

        // queued while it plays (as voiceover does): played after it, in the order queued
        enqueue(service, "g1-reichstag");
        enqueue(service, "g1-museum");
        ListView playlist = (ListView) poi.findViewById(R.id.af_list);
        assertEquals(3, playlist.getAdapter().getCount());
        // 64 s of clock must carry the gate track past its end, and 52 s more the Reichstag track,
        // given the lengths set above.
        run(64000);
        assertEquals("A parliament reborn", player.getCurrentTrack().title);
        run(52000);
        assertEquals("Treasures on an island", player.getCurrentTrack().title);

        // Queuing the gate again is expected to place it at playlist position 1, and clicking that
        // row plays it.
        enqueue(service, "g1-gate");
        assertEquals("The story of the Gate", ((AudioTrack) playlist.getAdapter().getItem(1)).title);
        playlist.performItemClick(null, 1, 1);
        run(500);
        assertEquals("The story of the Gate", player.getCurrentTrack().title);

        // the drawer's handle pauses; the notification's button plays, then pauses
        View handle = (View) poi.findViewById(R.id.play_button).getParent();
        // A down and an up at (5, 5) on the play button's parent make a tap on the handle.
        touch(handle, MotionEvent.ACTION_DOWN, 5, 5);
        touch(handle, MotionEvent.ACTION_UP, 5, 5);
        run(200);
        assertFalse(player.isPlaying());
        notificationButton(service);
        assertTrue(player.isPlaying());
        notificationButton(service);
        assertFalse(player.isPlaying());

        // a drag on the seek bar to its middle, while playing
        player.togglePlayback();
        run(600);
        View seek = poi.findViewById(R.id.af_view_seek);
        // A drag from a quarter to half of the bar's width; the position afterwards must be past
        // 25 s, near the middle of the track.
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 4, seek.getHeight() / 2);
        touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth() / 2, seek.getHeight() / 2);
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 2, seek.getHeight() / 2);
        run(100);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() > 25000);

        // a track whose file can't be read plays nothing and keeps no wake lock
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(new GuideDownloadManager(app).getDirectoryForPurchase(1), "g1-reichstag.aac").getPath()),
                new IOException("unreadable"));
        player.enqueueAndPlayTrack(1, "g1-reichstag", "g1-reichstag.aac");
        run(100);
        assertFalse(player.isPlaying());
        // The most recent wake lock must have been released after the failure.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A click on the voiceover control must invert the stored preference, whatever it was
        // before.
        boolean voiceover = new PrefsManager(app).getVoiceover();
        poi.findViewById(R.id.af_view_voiceover).performClick();
        assertEquals(!voiceover, new PrefsManager(app).getVoiceover());
    }

    private void enqueue(ServiceController<AudioPlaybackService> service, String poi) {
        // The service is fed an "enqueue" command naming guide 1, the POI and the file named poi +
        // ".aac", with start id 2. run(100) then lets it act on it.
        service.withIntent(new Intent("enqueue").putExtra("gid", 1).putExtra("poi", poi).putExtra("media", poi + ".aac")).startCommand(0, 2);
        run(100);
    }

    /** Clicks play/pause on the foreground notification and hands its intent to the service. */
    private void notificationButton(ServiceController<AudioPlaybackService> service) {
        // The first run lets the service post its foreground notification. Its RemoteViews are
        // inflated into a throwaway FrameLayout so the button can be clicked.
        run(300);
        View shown = shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        // Clearing the started services first makes the next started service the one sent by this
        // click.
        shadowOf(app).clearStartedServices();
        shown.findViewById(R.id.playPause).performClick();
        // Robolectric does not deliver the started intent to the service by itself, so it is
        // passed in with start id 3.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        run(300);
    }

    /** Signs in (pierre owns guide 1), loads the catalog, buys or not, downloads as the app does; the guide's page. */
    private GuideActivity downloaded(final int gid, boolean sample) {
        // The catalog must be loaded before the purchase task runs, hence the await between them.
        // bought stays unused for a sample.
        TestHost.signIn("pierre@example.com", "pierre123");
        Outcome catalog = new Outcome();
        new GetCatalogGuidesTask(app, catalog, "featured", Arrays.asList("EN", "DE", "FR"), null, 1).execute();
        Outcome<PurchaseTransaction> bought = new Outcome<PurchaseTransaction>();
        assertTrue(catalog.await());
        if (!sample) {
            new PurchaseGuideTask(app, gid, bought).execute();
            assertTrue(bought.await() && bought.error == null);
        }
        // The service is created and started with start id 1; the wait checks every 500 ms, for up
        // to 30 s, until the download has finished and the purchase is on disk.
        Robolectric.buildService(GuideDownloaderService.class,
                GuideDownloaderService.getIntent(app, gid, sample, "start")).create().startCommand(0, 1);
        assertTrue(TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                run(500);
                return !GuideDownloaderService.isGuideDownloading(gid) && new GuideDownloadManager(app).isPurchaseDownloaded(gid);
            }
        }, 30000));
        return Robolectric.buildActivity(GuideActivity.class, GuideActivity.getIntent(app, gid)).setup().get();
    }

    /** Waits for Picasso to put its image into the view (it delivers 200 ms late). */
    private static boolean loaded(final ImageView view) {
        // Polls every 50 ms for up to 20 s. The return value is false if no drawable ever arrives,
        // and callers assert on it.
        return TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                run(50);
                return view.getDrawable() != null;
            }
        }, 20000);
    }

    /**
     * Reads guide metadata from the downloaded files, so it holds only after downloaded has run
     * for that id.
     */
    private Guide guide(int gid) {
        return new GuideDownloadManager(app).getPurchasedGuide(gid);
    }

    private static Activity start(Intent intent, Class<? extends Activity> type) {
        // The Intent must target the expected class; after setup, 300 ms of clock lets the new
        // screen's posted work run.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        run(300);
        return a;
    }

    private static Intent click(Activity a, int id) {
        // Pending work runs before the click; the result is the next Intent the activity started,
        // or null if none.
        run(300);
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View mediaPage(ViewPager pager, String caption) {
        // Only pages the pager has attached as children are searched; a caption on a page not yet
        // created is reported as an AssertionError carrying the caption.
        for (int k = 0; k < pager.getChildCount(); k++) {
            if (((TextView) pager.getChildAt(k).findViewById(R.id.media_description)).getText().toString().equals(caption)) {
                return pager.getChildAt(k);
            }
        }
        throw new AssertionError(caption);
    }

    /** A marker's drawable on the Google map stand-in, which holds count markers. */
    private static int icon(Object map, int index, int count) {
        // The marker's drawable id is read by reflection through its options and icon fields; the
        // count check fails first if the marker total differs.
        List<?> markers = (List<?>) field(map, "markers");
        assertEquals(count, markers.size());
        return (Integer) field(field(field(markers.get(index), "options"), "icon"), "resourceId");
    }

    /** Taps a POI where both map stand-ins draw it: the POIs' box fitted in the view less 20 px. */
    private static void tapPoi(View view, Guide guide, String pid) {
        // Starts inverted as {minLat, maxLat, minLon, maxLon}, so the first POI sets all four
        // bounds.
        double[] box = {90, -90, 180, -180};
        for (Poi p : guide.pois.values()) {
            box = new double[]{Math.min(box[0], p.point.latitude), Math.max(box[1], p.point.latitude),
                    Math.min(box[2], p.point.longitude), Math.max(box[3], p.point.longitude)};
        }
        // Pixels per degree on the tighter axis, keeping 20 px free on each side. For example, a
        // 440x440 view with POIs spanning 0.03° of longitude and 0.02° of latitude gives
        // min(400/0.03, 400/0.02) ≈ 13333.
        double scale = Math.min((view.getWidth() - 40) / (box[3] - box[2]), (view.getHeight() - 40) / (box[1] - box[0]));
        Poi p = guide.pois.get(pid);
        // With that scale, a POI 0.015° west of the box centre lands at x = 220 - 200 = 20.
        // Latitude grows upward, so dy is subtracted from the centre.
        double dx = p.point.longitude - (box[2] + box[3]) / 2, dy = p.point.latitude - (box[0] + box[1]) / 2;
        // A zero offset maps straight to the centre, which avoids 0 * infinity when all POIs share
        // a longitude or latitude and the scale is infinite.
        float x = (float) (view.getWidth() / 2.0 + (dx == 0 ? 0 : dx * scale));
        float y = (float) (view.getHeight() / 2.0 - (dy == 0 ? 0 : dy * scale));
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        run(300);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, with meta state 0; each event is a single pointer
        // at (x, y).
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Runs and draws the screen for half a second: the drawer slides only as it is drawn. */
    private static void drawFrames(Activity a) {
        View root = a.getWindow().getDecorView();
        // A bitmap the size of the decor view is drawn into 30 times, with 16 ms of clock between
        // frames, about 480 ms in all.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int k = 0; k < 30; k++) {
            run(16);
            root.draw(new Canvas(b));
        }
    }

    /** Runs the main looper for ms of clock time. */
    private static void run(long ms) {
        // Steps are whole 16 ms frames, so the time rounds up: run(50) idles 4 steps, 64 ms, and
        // run(0) does nothing.
        for (long k = 0; k < ms; k += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static int count(Object o, String name) {
        // The named field must hold a List; anything else fails with ClassCastException.
        return ((List<?>) field(o, name)).size();
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses. Any
            // failure becomes an AssertionError so the test fails with the cause attached.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
