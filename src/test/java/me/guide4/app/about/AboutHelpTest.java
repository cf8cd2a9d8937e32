/*
 * Robolectric tests that drive the catalog drawer into the preferences, terms, about, help and
 * get-help screens, and check that the background services set up at start left their traces. A
 * shared stub server runs for the whole class. Each test points the app at it, and every activity
 * is launched through start(), which also checks that the expected intent was fired. Later steps
 * read the intents and logs that earlier clicks produced, so the order inside each test matters.
 * tearDown destroys every launched activity.
 */
package me.guide4.app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.testing.TestHost;
import me.guide4.app.ui.activity.about.AboutActivity;
import me.guide4.app.ui.activity.about.GetHelpActivity;
import me.guide4.app.ui.activity.about.TermsActivity;
import me.guide4.app.ui.activity.catalog.CatalogActivity;
import me.guide4.app.ui.activity.preferences.PreferencesActivity;
import me.guide4.app.ui.activity.user.SignActivity;

import net.hockeyapp.android.ExceptionHandler;
import net.hockeyapp.android.UpdateManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs: the drawer's preferences, terms, about, help and the get-help screen; the background parts. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    /**
     * Every controller created by start() is kept here so tearDown can destroy it; the list is per
     * instance, and JUnit makes a new instance for each test.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
    private Context ctx;

    @BeforeClass
    public static void server() throws Exception {
        // The server is started once for the whole class and stopped in stop().
        TestHost.startServer();
    }

    @AfterClass
    public static void stop() {
        TestHost.stopServer();
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The app is pointed at the server and storage is mounted before each test, so every test
        // starts from the same host setting.
        TestHost.pointAppAtServer();
        TestHost.mountStorage();
    }

    /** Activities left alive would still receive the app's bus events in the next test. */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            // The calls follow the lifecycle order, pause then stop then destroy, as a real
            // shutdown would.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void drawerPreferencesTermsAboutHelpAndGetHelp() throws Exception {
        CatalogActivity catalog = start(CatalogActivity.class, null);
        catalog.findViewById(R.id.btn_preferences).performClick();
        // start() consumes the intent the click fired and fails if it names a different activity.
        PreferencesActivity prefs = start(PreferencesActivity.class, catalog);
        clickGroup(prefs, 0); // "Player" holds the voiceover switch, saved at once
        View voiceover = prefs.findViewById(R.id.preference_switch);
        voiceover.performClick();
        // A single click leaves voiceover off, so this relies on the setting starting on. A fresh
        // PrefsManager reads what the switch saved.
        assertFalse(new PrefsManager(ctx).getVoiceover());
        clickGroup(prefs, 1); // "Data": the terms
        // The terms screen is taken from the intent fired by tapping group 1 of the preferences
        // list.
        TermsActivity terms = start(TermsActivity.class, prefs);
        assertTrue(text(terms, R.id.textView).startsWith("Terms of use"));
        // Exactly one URL span shows that the terms text was linkified.
        assertEquals(1, ((TextView) terms.findViewById(R.id.textView)).getUrls().length); // its address links
        clickGroup(prefs, 2); // "Other": about, with the version
        assertEquals("Version 1.0 (1)", text(start(AboutActivity.class, prefs), R.id.textViewVersion));

        // Help: the contact form (the UserVoice stand-in writes a mail).
        catalog.findViewById(R.id.btn_help).performClick();
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // read only once.
        Intent mail = Shadows.shadowOf(catalog).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Contact us (local)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // getActivityInfo throws for an activity missing from the manifest, so this checks that
        // GetHelpActivity is declared before it is launched directly with no intent.
        assertNotNull(ctx.getPackageManager().getActivityInfo(new ComponentName(ctx, GetHelpActivity.class), 0));
        assertEquals("Get help", String.valueOf(start(GetHelpActivity.class, null).getSupportActionBar().getTitle()));
    }

    @Test
    public void backgroundPartsRunFromTheStart() throws Exception {
        // The GAv4 tag is made loggable at VERBOSE so ShadowLog keeps the analytics messages that
        // the checks below search.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        CatalogActivity catalog = start(CatalogActivity.class, null);

        // Registration runs in the background, so this polls for up to 10 s until the id is stored
        // with the expected prefix.
        assertTrue(TestHost.waitFor(new TestHost.Condition() { // GCM: the registration id is stored
            public boolean holds() {
                return PreferenceManager.getDefaultSharedPreferences(ctx).getString("gcm_reg_id", "")
                        .startsWith("local:me.guide4.app:");
            }
        }, 10000));
        // HockeyApp: the crash handler and the update check are registered.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        // UpdateManager's private static updateTask is read by reflection; a non-null value shows
        // that the update check was started.
        Field updateTask = UpdateManager.class.getDeclaredField("updateTask");
        updateTask.setAccessible(true);
        assertNotNull(updateTask.get(null));

        // Sign in (the round panel's right-hand sector, then the form): MAT hears of it too.
        catalog.findViewById(R.id.btn_login).performClick();
        SignActivity sign = start(SignActivity.class, catalog);
        View panel = sign.findViewById(R.id.iv_out);
        // The touch lands at three quarters of the width and half of it, right of centre. For a
        // 400-pixel panel that is (300, 200). The y value is also taken from the width, which
        // assumes a square panel.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                panel.getWidth() * 0.75f, panel.getWidth() * 0.5f, 0));
        ((EditText) sign.findViewById(R.id.signin_email)).setText("anna@example.com");
        ((EditText) sign.findViewById(R.id.signin_password)).setText("anna123");
        ((EditText) sign.findViewById(R.id.signin_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The login result arrives asynchronously, so this waits up to 20 s for the tracker's log
        // line.
        assertTrue(TestHost.waitFor(logged("MobileAppTracker", "Native Event: Login"), 20000));
        // GA (tracker from config_analytic) and Flurry got the catalog tab's event and the sign-in.
        for (String[] event : new String[][] {{"GAv4", "ea=Open, ec=Catalog"}, {"GAv4", "tid=UA-00000000-0"},
                {"GAv4", "ea=Login success, ec=Account"}, {"FlurryAgent", "Catalog Open"},
                {"FlurryAgent", "Account Login success"}}) {
            // Each pair is checked once without waiting, since the tracker's line above comes
            // after them. The expected text doubles as the failure message.
            assertTrue(event[1], logged(event[0], event[1]).holds());
        }
    }

    /**
     * The returned condition rescans every entry for the tag on each call, and a substring match
     * is enough.
     */
    private static TestHost.Condition logged(final String tag, final String text) {
        return new TestHost.Condition() {
            public boolean holds() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                    if (item.msg.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /** Taps a group of the preferences list as laid out (frames are drawn by hand here). */
    private static void clickGroup(Activity screen, int group) {
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.preferences_prefs_expandablelistview);
        View root = screen.getWindow().getDecorView();
        // The group index becomes a flat list position, and subtracting the first visible position
        // turns it into a child index. With first visible 0 and flat position 2, child 2 is
        // tapped.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, group);
        // The new layout is measured and laid out at the current size so that the expanded group's
        // children exist as views for the next lookup.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    /** The activity started from another (or the given class, when from is null). */
    private <T extends Activity> T start(Class<T> type, Activity from) {
        // With no source activity, no intent is used and the class is built from scratch.
        Intent intent = from == null ? null : Shadows.shadowOf(from).getNextStartedActivity();
        if (from != null) {
            assertEquals(type.getName(), intent.getComponent().getClassName());
        }
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out when it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static String text(Activity screen, int id) {
        // String.valueOf turns the CharSequence, which may be styled, into a plain String for the
        // equality checks.
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }
}
