/*
 * Drives the catalog screens end to end under Robolectric against a stub server. The server's data
 * is the stock data.json plus fifteen copies of its first guide. Every activity is opened through
 * launch, which records its controller in started. tearDown then destroys those controllers in
 * order, drains the AsyncTask serial executor and tears down droidparts' injector. Waiting is done
 * by polling: await moves the main looper's clock about a frame and sleeps between checks, and
 * waitRows, shows and title read list rows below the header views on top of it. A static Geocoder
 * shadow answers every reverse lookup with whatever list a test puts in PlacedGeocoder.addresses.
 */
package me.guide4.app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.guide4.app.R;
import me.guide4.app.model.entity.Comment;
import me.guide4.app.model.request.CommentRequest;
import me.guide4.app.task.comment.CreateCommentTask;
import me.guide4.app.testing.Outcome;
import me.guide4.app.testing.TestHost;
import me.guide4.app.ui.activity.catalog.CatalogActivity;
import me.guide4.app.ui.activity.catalog.GuideActivity;
import me.guide4.app.ui.activity.catalog.SearchActivity;
import me.guide4.app.ui.activity.guide.DescriptionActivity;
import me.guide4.app.ui.activity.guide.RelatedActivity;
import me.guide4.app.ui.activity.user.DeveloperActivity;
import me.guide4.app.ui.activity.user.LoginPlaceholderActivity;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The catalog jobs from the launcher on: browse (paging, pull to refresh), tabs, search, the
 * language and near-me filters, a guide's page with its description, related guides and author.
 * The stub server runs on its data.json plus 15 English guides by Anna in Berlin (gids 100-114),
 * so that the featured, related and author lists have a second page (15 a page).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CatalogJobsTest.PlacedGeocoder.class)
public class CatalogJobsTest {

    /** The device's geocoder: Robolectric's keeps its addresses per instance, and the app makes its own. */
    @Implements(Geocoder.class)
    public static class PlacedGeocoder {
        /**
         * Empty by default, so a reverse lookup finds no address until a test sets it;
         * searchLanguageAndNearMe replaces it with a single French address.
         */
        static List<Address> addresses = Collections.emptyList();

        /**
         * Ignores the coordinates and the maximum: every lookup returns the same list object.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return addresses;
        }
    }

    /**
     * Controllers in launch order; index 0 is the first activity a test launched, which catalog()
     * reads and the near-me test removes.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @BeforeClass
    public static void server() throws Exception {
        JsonObject data = new JsonParser().parse(new FileReader("stubs/server/data.json")).getAsJsonObject();
        JsonArray guides = data.getAsJsonArray("guides");
        for (int i = 0; i < 15; i++) {
            // Reparsing the first guide from its text gives an independent object; adding
            // guides.get(0) itself would put one shared object in the array, so setting gid on it
            // would change every copy.
            JsonObject copy = new JsonParser().parse(guides.get(0).toString()).getAsJsonObject();
            // For i from 0 to 14 this gives gids 100 to 114 and names Berlin Walk 1 to Berlin Walk
            // 15.
            copy.addProperty("gid", 100 + i);
            copy.addProperty("name", "Berlin Walk " + (i + 1));
            guides.add(copy);
        }
        // Written to a temp file deleted when the JVM exits; the writer is closed before the
        // server starts, so all of the data is on disk by then.
        File file = File.createTempFile("catalog-data", ".json");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write(data.toString());
        out.close();
        // Set only around startServer and cleared in finally even if startup throws, so the
        // property is not left set for anything else in this JVM.
        System.setProperty("stub.data", file.getPath());
        try {
            TestHost.startServer();
        } finally {
            System.clearProperty("stub.data");
        }
    }

    @AfterClass
    public static void stop() {
        TestHost.stopServer();
    }

    @Before
    public void setUp() {
        // Repeated before every test, since Robolectric gives each test a fresh application.
        TestHost.pointAppAtServer();
        TestHost.mountStorage();
    }

    /**
     * Activities would still hear the bus in the next test; a task still running would hand the
     * next test droidparts' dependencies (and database) of this one.
     */
    @After
    public void tearDown() throws Exception {
        // Only the controllers still in started; the near-me test removes the one it destroys
        // itself, so it is not destroyed a second time here.
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        // A marker queued on the serial executor runs only after every task queued before it has
        // finished. The wait is capped at 20 seconds and its result ignored, so a stuck task
        // delays the suite rather than hanging it.
        final CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                tasksDone.countDown();
            }
        });
        tasksDone.await(20, TimeUnit.SECONDS);
        // Torn down only after the tasks have drained, so no task still uses these dependencies.
        Injector.tearDown();
    }

    @Test
    public void browsePagesAndRefreshes() throws Exception {
        // signed in first: a sign-in later reloads the list and puts back its place
        signIn("anna@example.com", "anna123");
        CatalogActivity catalog = launch(CatalogActivity.class, null);
        // First page only: 15 data rows.
        assertTrue(waitRows(catalog, 15));
        // Scrolling to the end asks for the next page; 18 rows in all once it has arrived.
        scroll(catalog, 1);
        assertTrue(waitRows(catalog, 18));

        // Anna rates her Rome guide, which moves it up the featured list; a pull shows that
        CommentRequest request = new CommentRequest();
        // A score only, with no text.
        request.score = 5;
        Outcome<Comment> comment = new Outcome<Comment>();
        new CreateCommentTask(catalog, 5, request, comment).execute();
        // await is false on a timeout; a null error means the server accepted the rating.
        assertTrue(comment.await());
        assertNull(comment.error);
        // Before the pull, row 1 still shows the order loaded earlier: the new rating alone does
        // not reload the list.
        assertTrue(shows(catalog, 1, "Paris Museums in a Day"));
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) catalog.findViewById(R.id.swipe);
        long t = SystemClock.uptimeMillis();
        // A synthetic drag: down at y 150, moves every 10 px from 160 to 450, up at 450. That is
        // 300 px of pull, with event times rising so the layout reads it as one gesture.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 150, 0));
        for (int y = 160; y <= 450; y += 10) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 160, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 160, 450, 0));
        // The layout is refreshing as soon as the finger lifts past the trigger, before any
        // listener has run.
        assertTrue(swipe.isRefreshing());
        // the spinner calls its listener when its animation ends, which Robolectric never draws
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        assertTrue(await(new TestHost.Condition() {
            public boolean holds() {
                return !swipe.isRefreshing();
            }
        }));
        // After the reload, the newly rated guide holds row 1.
        assertTrue(shows(catalog, 1, "Rome: the Ancient Heart"));
    }

    @Test
    public void tabsNeedASession() throws Exception {
        // Launched with no session here.
        CatalogActivity catalog = launch(CatalogActivity.class, null);
        ViewGroup tabs = (ViewGroup) catalog.findViewById(R.id.tabs);
        // Each click on tab 1 or 2 starts the login placeholder; getNextStartedActivity pops one
        // start per call, so the second check sees only the second click.
        for (int tab = 1; tab <= 2; tab++) {
            tabs.getChildAt(tab).performClick();
            assertEquals(LoginPlaceholderActivity.class.getName(),
                    Shadows.shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());
        }
        // The redirects leave the catalog's own title untouched.
        assertEquals("Catalog", catalog.getSupportActionBar().getTitle().toString());

        signIn("anna@example.com", "anna123");
        // Once signed in, tab 2 lists its rows in place of redirecting.
        tabs.getChildAt(2).performClick();
        assertTrue(waitRows(catalog, 1));
        assertTrue(shows(catalog, 0, "Berlin Street Food"));
        tabs.getChildAt(1).performClick();
        assertEquals("Purchased", catalog.getSupportActionBar().getTitle().toString());
        // A null next start proves that tab 1 started nothing now that a session exists.
        assertNull(Shadows.shadowOf(catalog).getNextStartedActivity());

        // BuyActivity and the download notification come back through onNewIntent (singleTask)
        ActivityInfo info = catalog.getPackageManager().getActivityInfo(
                new ComponentName(catalog, CatalogActivity.class), 0);
        // singleTask is what lets the next line deliver a new intent to this same instance rather
        // than open a second catalog.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        // getIntent(catalog, 0, 0) returns the existing instance to the Catalog title and a first
        // page of 15 rows.
        started.get(0).newIntent(CatalogActivity.getIntent(catalog, 0, 0));
        assertEquals("Catalog", catalog.getSupportActionBar().getTitle().toString());
        assertTrue(waitRows(catalog, 15));
    }

    /** The drawer screens show the drawer image where the others keep the up arrow; a tap on it opens the drawer. */
    @Test
    public void drawerImageOpensTheDrawer() throws Exception {
        CatalogActivity catalog = launch(CatalogActivity.class, null);
        // The drawer image stands as the toolbar's navigation icon.
        Toolbar bar = (Toolbar) catalog.findViewById(R.id.action_bar);
        assertEquals(R.drawable.menu_open_closed, Shadows.shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
        // The navigation button has no id to find it by, so every ImageButton child of the toolbar
        // is clicked, that button among them.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        final DrawerLayout drawer = (DrawerLayout) catalog.findViewById(R.id.drawer_layout);
        final View root = catalog.getWindow().getDecorView();
        // An offscreen bitmap the size of the decor view; drawing into it runs the draw passes
        // that move the drawer. createBitmap would throw if the view had not been laid out with a
        // nonzero size.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // the drawer slides as it is drawn
        assertTrue(await(new TestHost.Condition() {
            public boolean holds() {
                root.draw(canvas);
                return drawer.isDrawerOpen(Gravity.START);
            }
        }));
    }

    @Test
    public void searchLanguageAndNearMe() throws Exception {
        CatalogActivity catalog = launch(CatalogActivity.class, null);
        assertTrue(waitRows(catalog, 15));
        scroll(catalog, 1);
        assertTrue(waitRows(catalog, 18));

        // near me: a fix in Paris, which the geocoder places in France; the list waits for it
        // empty, its end in view, and asks for no next page meanwhile
        LocationManager locations = (LocationManager) catalog.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS on the shadow manager so the app can register for updates that
        // simulateLocation later answers.
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address paris = new Address(Locale.FRANCE);
        paris.setCountryCode("FR");
        // Every geocoder lookup from now on returns this one address with country code FR.
        PlacedGeocoder.addresses = Collections.singletonList(paris);
        catalog.findViewById(R.id.action_near_me).performClick();
        // Runs the click's work; the list is emptied while it waits for a fix.
        idle();
        assertEquals(0, rows(catalog));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        // Hands the fix to the registered listeners; the lookup yields FR and the list reloads
        // with a single guide.
        Shadows.shadowOf(locations).simulateLocation(fix);
        assertTrue(waitRows(catalog, 1));
        assertTrue(shows(catalog, 0, "Paris Museums in a Day"));

        // languages: the server's three; French instead of English
        catalog.findViewById(R.id.action_language).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView languages = dialog.getListView();
        // Exactly three languages are offered; positions are found by name, since their order is
        // not asserted.
        assertEquals(3, languages.getCount());
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            names.add(String.valueOf(languages.getItemAtPosition(i)));
        }
        assertTrue(languages.isItemChecked(names.indexOf("English")));
        // On this multi-choice list a click toggles its item: English is unchecked, then French
        // checked, leaving French alone.
        languages.performItemClick(null, names.indexOf("English"), 0);
        languages.performItemClick(null, names.indexOf("French"), 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The anonymous class cannot capture the non-final local catalog, so it reaches the same
        // activity through catalog().
        assertTrue(await(new TestHost.Condition() {
            public boolean holds() {
                return rows(catalog()) == 1 && "Paris gourmand".equals(title(catalog(), 0));
            }
        }));

        // search from the action bar's search view
        Toolbar bar = (Toolbar) catalog.findViewById(R.id.action_bar);
        // Expands the search action so its SearchView is in the hierarchy before a query is set on
        // it.
        bar.getMenu().performIdentifierAction(R.id.action_search, 0);
        ((SearchView) catalog.findViewById(R.id.action_search)).setQuery("paris", true);
        Intent search = Shadows.shadowOf(catalog).getNextStartedActivity();
        SearchActivity found = launch(SearchActivity.class, search);
        assertTrue(waitRows(found, 2));
        assertTrue(shows(found, 0, "Paris gourmand"));
        assertTrue(shows(found, 1, "Paris Museums in a Day"));

        // near me off and on again, and the catalog closed before a fix: no location updates stay
        catalog.findViewById(R.id.action_near_me).performClick();
        catalog.findViewById(R.id.action_near_me).performClick();
        idle();
        // Removed from started so tearDown does not destroy it again; destroying it must
        // unregister the pending listener.
        started.remove(0).pause().stop().destroy();
        assertTrue(Shadows.shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void guidePageDescriptionRelatedAndAuthor() throws Exception {
        CatalogActivity catalog = launch(CatalogActivity.class, null);
        assertTrue(waitRows(catalog, 15));
        ListView list = (ListView) catalog.findViewById(android.R.id.list);
        // The first data row sits after the header views; performItemClick accepts a null view.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // frames only as the clock moves: the guide page's loading gears spin for ever
        ShadowChoreographer.setPaused(true);
        // The number of running ValueAnimators before the guide page opens; the same number
        // afterwards shows that every animator the page started has ended.
        int spinning = ValueAnimator.getCurrentAnimationsCount();
        final GuideActivity guide = launch(GuideActivity.class, Shadows.shadowOf(catalog).getNextStartedActivity());
        assertTrue(await(new TestHost.Condition() {
            public boolean holds() {
                // The preload cover going GONE marks the page as loaded.
                return guide.findViewById(R.id.preload).getVisibility() == View.GONE;
            }
        }));
        assertEquals(spinning, ValueAnimator.getCurrentAnimationsCount()); // the gears stop with the cover
        assertEquals("Berlin Highlights", text(guide, R.id.title));
        Toolbar bar = (Toolbar) guide.findViewById(R.id.action_bar);
        // The guide page is not a drawer screen, so its navigation icon is something other than
        // the drawer image.
        assertNotEquals(R.drawable.menu_open_closed, Shadows.shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
        assertEquals("Anna Weber", text(guide, R.id.purchase_user));
        assertEquals("5 photos", text(guide, R.id.photos));
        // Only the unit is checked, since the size depends on the stub's files.
        assertTrue(text(guide, R.id.purchase_storage).endsWith(" KB"));
        // the drawer's blurred cover, drawn through its mask, gives the canvas back as it was
        final ImageView blurred = (ImageView) guide.findViewById(R.id.blurred_bg);
        assertTrue(await(new TestHost.Condition() {
            public boolean holds() {
                return blurred.getDrawable() != null;
            }
        }));
        // A fresh Canvas starts with a save count of 1, so 1 after drawing means every save made
        // in the draw was matched by a restore.
        Canvas canvas = new Canvas(Bitmap.createBitmap(blurred.getWidth(), blurred.getHeight(), Bitmap.Config.ARGB_8888));
        blurred.draw(canvas);
        assertEquals(1, canvas.getSaveCount());

        guide.findViewById(R.id.description).performClick();
        DescriptionActivity description = launch(DescriptionActivity.class, Shadows.shadowOf(guide).getNextStartedActivity());
        // The description screen shows the guide's full text, checked by its opening words.
        assertTrue(text(description, R.id.content_text).startsWith("A relaxed walk from the Brandenburg Gate"));

        guide.findViewById(R.id.button_related).performClick();
        RelatedActivity related = launch(RelatedActivity.class, Shadows.shadowOf(guide).getNextStartedActivity());
        // Related guides are paged like the catalog, so the fifteen copies give a second page here
        // too.
        assertTrue(waitRows(related, 15));
        scroll(related, 1);
        assertTrue(waitRows(related, 18));

        guide.findViewById(R.id.button_developer_info).performClick();
        DeveloperActivity author = launch(DeveloperActivity.class, Shadows.shadowOf(guide).getNextStartedActivity());
        // The author's list gets a full first page from the same copies.
        assertTrue(waitRows(author, 15));
        assertEquals("Anna Weber", text(author, R.id.user_name_text_view));
    }

    /**
     * The activity of the first controller launched, for anonymous classes that cannot capture a
     * non-final local.
     */
    private CatalogActivity catalog() {
        return (CatalogActivity) started.get(0).get();
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        // Recorded before setup, so tearDown still reaches a controller whose setup throws
        // partway.
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        started.add(c);
        // setup drives the activity through create, start, resume and visible before it is
        // returned.
        return c.setup().get();
    }

    private static void signIn(String email, String password) {
        // Fails at the sign-in itself when the server reports an error, rather than at some later
        // assertion.
        assertNull(TestHost.signIn(email, password).error);
    }

    /** Lays out, advancing the clock by a frame or so. */
    private static void idle() {
        // idleFor moves the paused main clock 50 ms and runs everything due by then, layout and
        // animation frames among them.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Scrolls the list to its end (1) or its top (-1). */
    private static void scroll(Activity a, int direction) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Half a list height per step, at most 100 steps, stopping once canScrollVertically
        // reports the edge; a short or empty list returns at once.
        for (int i = 0; i < 100 && list.canScrollVertically(direction); i++) {
            list.scrollListBy(direction * list.getHeight() / 2);
            idle();
        }
    }

    private static int rows(Activity a) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // The adapter count less the header and footer views, so only data rows count.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static boolean waitRows(final Activity a, final int n) {
        return await(new TestHost.Condition() {
            public boolean holds() {
                return rows(a) == n;
            }
        });
    }

    /** Like TestHost.waitFor, but the clock moves on too: Picasso delivers its batches 200 ms late. */
    private static boolean await(TestHost.Condition condition) {
        // Up to 200 rounds, each 50 ms of main clock and 30 ms of real sleep, which gives the
        // server and background threads time to answer.
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        // Checked once more, so a condition that comes true on the last round still passes.
        return condition.holds();
    }

    /** Waits until row i shows this title, the list at its top: a reload may put back an older place. */
    private static boolean shows(final Activity a, final int i, final String title) {
        return await(new TestHost.Condition() {
            public boolean holds() {
                // Scrolls to the top on every check, since a reload may put back an earlier scroll
                // position.
                scroll(a, -1);
                return title.equals(title(a, i));
            }
        });
    }

    /** The title shown on row i (the list at its top). */
    private static String title(Activity a, int i) {
        // Runs a layout first, so the child views match the adapter's current data.
        idle();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // The child index is the adapter position, headers plus i, less the first visible
        // position; the row is null when it is off screen.
        View row = list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
        TextView title = row == null ? null : (TextView) row.findViewById(R.id.title);
        return title == null ? null : title.getText().toString().trim();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Object field(Object o, String name) throws Exception {
        // Reads the field declared on the superclass of o's runtime class, bypassing access
        // checks; getDeclaredField throws if that class does not declare the name.
        Field f = o.getClass().getSuperclass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
