/*
 * Tests the guide download jobs against the stub server with real files on disk: download, sample,
 * stop, update, swipe delete, failures and connectivity broadcasts. Robolectric queues the app's
 * startService calls, so deliver takes the next intent for GuideDownloaderService and feeds it to
 * one ServiceController. It builds a fresh service when there is none yet or the last one stopped
 * itself. Progress is read from the static GuideDownloaderService.tasks looked up by gid, the
 * purchased-guide table, the download directories and the row tags of the purchased list.
 * waitTicks moves the clock a second at a time for the service's status tick.
 */
package me.guide4.app.download;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.guide4.app.R;
import me.guide4.app.model.GuideDownloadTask;
import me.guide4.app.model.entity.CatalogItem;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.net.download.GuideDownloaderService;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.guide.GetCatalogGuidesTask;
import me.guide4.app.testing.Outcome;
import me.guide4.app.testing.TestHost;
import me.guide4.app.ui.activity.catalog.BuyActivity;
import me.guide4.app.ui.activity.catalog.CatalogActivity;
import me.guide4.app.ui.activity.catalog.GuideActivity;
import me.guide4.app.ui.adapter.tag.GuideRowTag;
import me.guide4.app.ui.fragment.guide.PurchasedGuideListFragment;

import org.droidparts.persist.sql.stmt.AbstractSelect;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The download jobs from the purchased tab and the buy screen, against the stub server, files on disk. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DownloadJobsTest {

    private Application app;
    /**
     * Set by purchasedTab or by sampleFromBuyScreen; destroyed in tearDown when set.
     */
    private ActivityController<CatalogActivity> catalog;
    /**
     * The one service controller that deliver reuses; replaced once that service has stopped
     * itself.
     */
    private ServiceController<GuideDownloaderService> service;
    private PurchasedGuideManager purchases;
    private GuideDownloadManager files;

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
        TestHost.pointAppAtServer();
        TestHost.mountStorage();
        // a fresh process has no map library yet
        SKMaps.getInstance().destroySKMaps();
        purchases = new PurchasedGuideManager(app);
        files = new GuideDownloadManager(app);
        // Every test runs as this signed-in user.
        assertNull(TestHost.signIn("tom@example.com", "tom123").error);
    }

    @After
    public void tearDown() {
        if (catalog != null) catalog.pause().stop().destroy();
        if (service != null) service.destroy();
        // The task collection is static, so it is emptied here or the next test would see this
        // test's downloads.
        GuideDownloaderService.tasks.clear();
    }

    @Test
    public void downloadFromPurchasedTab() {
        purchasedTab();
        // Tapping the row opens a dialog; its positive button confirms the download.
        tapRow(1);
        click(AlertDialog.BUTTON_POSITIVE);
        // The confirm only queues a start intent; deliver hands it to the service.
        deliver();
        // A one-element array lets the anonymous condition keep the last percent text seen while
        // the row showed progress.
        final String[] percent = {null};
        assertTrue(waitTicks(new TestHost.Condition() {
            public boolean holds() {
                GuideRowTag row = row(1);
                if (row != null && row.percentView.getVisibility() == View.VISIBLE) percent[0] = row.percentView.getText().toString();
                // Done once the service no longer lists gid 1 and the row shows the downloaded
                // image.
                return !GuideDownloaderService.isGuideDownloading(1) && row != null
                        && resId(row.imageExtraView) == R.drawable.bookmark_new;
            }
        }));
        // A percentage appeared at some point; the recorded text is the assertion message.
        assertTrue(percent[0], percent[0].endsWith("%"));
        PurchasedGuide pg = purchases.selectPurchasedGuide(1);
        assertEquals(100, pg.downloadProgress);
        assertTrue(new File(files.getDirectoryForPurchase(1), "guide.json").isFile());
        // The file at getFilepathForPurchase is gone once the download has finished, while the
        // extracted guide.json stays.
        assertFalse(new File(files.getFilepathForPurchase(1)).exists());
        assertEquals("DE-BE", pg.mapPackage);
        // The map package recorded for the guide is installed in the map library.
        assertTrue(installed("DE-BE"));
        assertEquals(R.drawable.bookmark_new, resId(row(1).imageExtraView));
        // The notification's id is the gid.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(1));
    }

    @Test
    public void sampleFromBuyScreen() {
        Outcome<AbstractSelect<CatalogItem>> cat = new Outcome<AbstractSelect<CatalogItem>>();
        // Fetches the featured English list first, so guide 4's catalog row is stored for the buy
        // screen.
        new GetCatalogGuidesTask(app, cat, "featured", Arrays.asList("EN"), null, 1).execute();
        assertTrue(cat.await());
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class, BuyActivity.getIntent(app, 4, null)).setup().get();
        View round = buy.findViewById(R.id.control_view);
        // A tap at the horizontal centre, three quarters of the width down, on the round control
        // picks the sample; touch moves the clock 300 ms after each event.
        touch(round, MotionEvent.ACTION_DOWN, round.getWidth() / 2, round.getWidth() * 3 / 4);
        touch(round, MotionEvent.ACTION_UP, round.getWidth() / 2, round.getWidth() * 3 / 4);
        // The buy screen finishes itself and starts the catalog, whose intent is launched by hand
        // below.
        assertTrue(buy.isFinishing());
        Intent next = shadowOf(buy).getNextStartedActivity();
        // The service's start is delivered before the catalog is built from that intent.
        deliver();
        catalog = Robolectric.buildActivity(CatalogActivity.class, next).setup();
        assertTrue(waitTicks(new TestHost.Condition() {
            public boolean holds() {
                return !GuideDownloaderService.isGuideDownloading(4) && row(4) != null
                        && resId(row(4).imageExtraView) == R.drawable.sample_icon;
            }
        }));
        PurchasedGuide pg = purchases.selectPurchasedGuide(4);
        assertTrue(pg.isDownloadSample);
        assertEquals(100, pg.downloadProgress);
        assertTrue(new File(files.getDirectoryForPurchase(4), "guide.json").isFile());
        // A sample records no map package.
        assertNull(pg.mapPackage);
        assertEquals(R.drawable.sample_icon, resId(row(4).imageExtraView));
    }

    @Test
    public void stopCancelsDownload() {
        purchasedTab();
        tapRow(3);
        click(AlertDialog.BUTTON_POSITIVE);
        deliver();
        // no status tick yet: the finished transfers wait for extraction
        assertTrue(TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                // Both transfers report done while the guide is still listed as downloading.
                GuideDownloadTask t = GuideDownloaderService.tasks.get(3);
                return t.isGuideDownloaded() && t.isMapDownloaded();
            }
        }, 20000));
        // The downloaded file is still on disk, since extraction has not run.
        assertTrue(new File(files.getFilepathForPurchase(3)).exists());
        // Tapping a row that is downloading offers to stop it.
        tapRow(3);
        click(AlertDialog.BUTTON_POSITIVE); // "Stop"
        deliver();
        assertFalse(GuideDownloaderService.isGuideDownloading(3));
        // Stop removes the download directory and resets progress to 0; with no task left, the
        // service stops itself.
        assertFalse(new File(files.getDirectoryForPurchase(3)).exists());
        assertEquals(0, purchases.selectPurchasedGuide(3).downloadProgress);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(R.drawable.download_small, resId(row(3).imageExtraView));
    }

    @Test
    public void updateThenOpen() {
        download(1);
        // the server's copy is newer than the one stored with the download
        GuideManager guides = new GuideManager(app);
        Guide g = guides.selectGuideByGid(1);
        // The epoch as the stored date makes any date from the server newer.
        g.updated = new Date(0);
        guides.update(g);
        // Destroyed and rebuilt, so the purchased list loads again and compares the dates.
        catalog.pause().stop().destroy();
        purchasedTab();
        assertTrue(TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                return row(1) != null && resId(row(1).imageExtraView) == R.drawable.download_arrow;
            }
        }, 20000));
        tapRow(1);
        click(AlertDialog.BUTTON_POSITIVE); // update now
        // Confirming the update removes the extracted guide before the new download runs.
        assertFalse(new File(files.getDirectoryForPurchase(1), "guide.json").exists());
        finish(1);
        assertFalse(purchases.selectPurchasedGuide(1).isUpdateAvailable);
        // open: the guide's page, read from the downloaded guide.json
        tapRow(1);
        Intent open = shadowOf(catalog.get()).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<GuideActivity> page = Robolectric.buildActivity(GuideActivity.class, open).setup();
        // The title is the name read from the downloaded files.
        assertEquals(files.getPurchasedGuide(1).name, page.get().getSupportActionBar().getTitle());
        // Destroyed here, since tearDown knows only the catalog and the service.
        page.pause().stop().destroy();
    }

    @Test
    public void deleteBySwipe() {
        download(1);
        View r = rowView(1);
        ListView lv = list().getListView();
        // At the row's vertical centre: a swipe from 80% to 10% of the width in two moves, then a
        // tap at 90% on the back view it reveals.
        int y = r.getTop() + r.getHeight() / 2, w = lv.getWidth();
        touch(lv, MotionEvent.ACTION_DOWN, w * 0.8f, y);
        touch(lv, MotionEvent.ACTION_MOVE, w * 0.5f, y);
        touch(lv, MotionEvent.ACTION_MOVE, w * 0.1f, y);
        touch(lv, MotionEvent.ACTION_UP, w * 0.1f, y);
        touch(lv, MotionEvent.ACTION_DOWN, w * 0.9f, y); // the back view
        touch(lv, MotionEvent.ACTION_UP, w * 0.9f, y);
        assertTrue(TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                return row(1) != null && resId(row(1).imageExtraView) == R.drawable.download_small;
            }
        }, 20000));
        assertEquals(0, purchases.selectPurchasedGuide(1).downloadProgress);
        assertFalse(new File(files.getDirectoryForPurchase(1)).exists());
        // Deleting also uninstalls the guide's map package.
        assertFalse(installed("DE-BE"));
    }

    /** A failing transfer gives its reason to its own task only. */
    @Test
    public void failureReasonStaysWithItsTask() {
        // Appends a path segment to the map package URL so map transfers fail; finally removes it
        // again.
        System.setProperty("skmaps.packages.url", System.getProperty("skmaps.packages.url") + "missing/");
        try {
            start(3, false);
            // Task 3 is a full download, task 1 a sample; only task 3 should meet the failing URL,
            // and the assertions check that task 1 has no reason.
            start(1, true);
            assertTrue(TestHost.waitFor(new TestHost.Condition() {
                public boolean holds() {
                    return GuideDownloaderService.tasks.get(3).isFailed();
                }
            }, 20000));
            assertEquals(app.getString(R.string.download_error_server), GuideDownloaderService.tasks.get(3).reason);
            assertNull(GuideDownloaderService.tasks.get(1).reason);
            // Both tasks are removed in the end, the failed one too.
            assertTrue(waitTicks(new TestHost.Condition() {
                public boolean holds() {
                    return GuideDownloaderService.tasks.isEmpty();
                }
            }));
        } finally {
            System.setProperty("skmaps.packages.url", System.getProperty("skmaps.packages.url").replace("missing/", ""));
        }
    }

    /** A start for a guide the database lacks fails with its notification, a stop with no task stops the service, no tick stays. */
    @Test
    public void unknownGuideAndStrayStop() {
        // gid 99 has no guide in the database.
        start(99, false);
        assertTrue(waitTicks(new TestHost.Condition() {
            public boolean holds() {
                return GuideDownloaderService.tasks.isEmpty();
            }
        }));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(99));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Zero means nothing is left scheduled on the main looper, so no status tick remains
        // posted.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // A stop for gid 5, which has no task; deliver builds a new service for it because the
        // last one stopped itself.
        app.startService(GuideDownloaderService.getIntent(app, 5, false, "stop"));
        deliver();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Connectivity broadcasts while connected start no second preparation of a pending download. */
    @Test
    public void broadcastsWhileConnected() throws Exception {
        // Port 0 lets the system pick a free port.
        final ServerSocket silent = new ServerSocket(0); // takes connections and never answers
        final List<Socket> asked = new CopyOnWriteArrayList<Socket>();
        new Thread() {
            public void run() {
                try {
                    while (true) asked.add(silent.accept());
                } catch (IOException e) {
                    // closed
                }
            }
        }.start();
        // Points the app's API host at the silent socket, so preparing the download waits on its
        // first request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_host", "https://localhost:" + silent.getLocalPort()).commit();
        try {
            start(1, false);
            for (int i = 0; i < 2; i++) {
                // Connected broadcasts, each followed by running the main looper.
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Gives any second request time to connect before counting.
            Thread.sleep(1000);
            // One connection only: the broadcasts did not start a second preparation.
            assertEquals(1, asked.size());
        } finally {
            // Closing the server socket makes accept throw, which ends the accepting thread.
            silent.close();
            for (Socket s : asked) s.close();
        }
    }

    // ---- helpers

    private void purchasedTab() {
        // getIntent(app, 1, 0) opens the catalog on its purchased tab.
        catalog = Robolectric.buildActivity(CatalogActivity.class, CatalogActivity.getIntent(app, 1, 0)).setup();
        assertTrue(TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                // Waits until the fragment's adapter exists and holds rows.
                return list().adapter != null && list().adapter.getCount() > 0;
            }
        }, 20000));
    }

    private void download(int gid) {
        purchasedTab();
        tapRow(gid);
        click(AlertDialog.BUTTON_POSITIVE);
        finish(gid);
    }

    private void finish(final int gid) {
        // Delivers the queued start, ticks until the gid leaves the downloading set, then expects
        // progress of 100.
        deliver();
        assertTrue(waitTicks(new TestHost.Condition() {
            public boolean holds() {
                return !GuideDownloaderService.isGuideDownloading(gid);
            }
        }));
        assertEquals(100, purchases.selectPurchasedGuide(gid).downloadProgress);
    }

    private void start(int gid, boolean sample) {
        // startService only queues the intent under Robolectric; deliver passes it on.
        app.startService(GuideDownloaderService.getIntent(app, gid, sample, "start"));
        deliver();
    }

    private PurchasedGuideListFragment list() {
        // The purchased list fragment in the catalog's container.
        return (PurchasedGuideListFragment) catalog.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void tapRow(int gid) {
        ListView lv = list().getListView();
        for (int i = 0; i < list().adapter.getCount(); i++) {
            if (list().adapter.read(i).gid == gid) {
                // The list position counts header views before the adapter rows; the child view
                // passed is null when that row is off screen.
                int pos = i + lv.getHeaderViewsCount();
                lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails when no adapter row has this gid.
        fail("no row for gid " + gid);
    }

    private View rowView(int gid) {
        ListView lv = list().getListView();
        // Searches only the rows laid out on screen, so a row scrolled away gives null.
        for (int i = 0; i < lv.getChildCount(); i++) {
            Object tag = lv.getChildAt(i).getTag();
            if (tag instanceof GuideRowTag && ((GuideRowTag) tag).gid == gid) return lv.getChildAt(i);
        }
        return null;
    }

    private GuideRowTag row(int gid) {
        View v = rowView(gid);
        return v == null ? null : (GuideRowTag) v.getTag();
    }

    private static int resId(ImageView v) {
        // 0 when the view has no drawable.
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static void click(int which) {
        // Clicks a button of the latest dialog, then runs the main looper so work posted by its
        // handler runs.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same moment; the event is recycled after dispatch, then
        // 300 ms of clock run so timed work posted by the gesture can fire.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Hands the intent the app started to the service, as the system would. */
    private void deliver() {
        Intent intent;
        // Skips started intents for other services until one for GuideDownloaderService;
        // assertNotNull fails when none is queued.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(intent);
        } while (!new ComponentName(app, GuideDownloaderService.class).equals(intent.getComponent()));
        // A service that stopped itself counts as gone, and a new one is built for the next start.
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            if (service != null) service.destroy();
            // No flags and start id 1 for a new service; a running one gets start id 2 for every
            // later intent.
            service = Robolectric.buildService(GuideDownloaderService.class, intent).create().startCommand(0, 1);
        } else {
            service.withIntent(intent).startCommand(0, 2);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean installed(String code) {
        // Matches installed map packages by name.
        for (SKPackage p : SKPackageManager.getInstance().getInstalledPackages())
            if (p.getName().equals(code)) return true;
        return false;
    }

    /** Runs the main looper a second at a time (the service's status tick) until the condition holds. */
    private static boolean waitTicks(TestHost.Condition c) {
        // Up to 300 one-second clock steps with 50 ms of real sleep between them, so downloads on
        // other threads can progress.
        for (int i = 0; i < 300 && !c.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // Checked once more, so a condition that comes true on the last step still passes.
        return c.holds();
    }
}
