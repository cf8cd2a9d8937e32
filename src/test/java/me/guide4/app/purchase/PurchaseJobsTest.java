/*
 * Drives the purchase screens as a user would, through Robolectric activities talking to the stub
 * API server that TestHost starts once per class. Each test signs in or signs up, loads the
 * featured catalog into the local database, then starts activities through start(), which records
 * their controllers so tearDown can close them. The helpers poll through TestHost.waitFor, so work
 * posted to the main looper by the app's tasks runs while a test waits on a view, dialog, toast or
 * started intent. A test fails as soon as any wait runs past 20 seconds.
 */
package me.guide4.app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.model.UserAccount;
import me.guide4.app.model.entity.CatalogItem;
import me.guide4.app.model.entity.PurchaseTransaction;
import me.guide4.app.model.request.AccountRequest;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.account.CreateUserAccountTask;
import me.guide4.app.task.guide.GetCatalogGuidesTask;
import me.guide4.app.task.transaction.PurchaseGuideTask;
import me.guide4.app.testing.Outcome;
import me.guide4.app.testing.TestHost;
import me.guide4.app.ui.activity.catalog.BuyActivity;
import me.guide4.app.ui.activity.catalog.CatalogActivity;
import me.guide4.app.ui.activity.catalog.GuideActivity;
import me.guide4.app.ui.activity.user.TransactionsActivity;

import org.droidparts.persist.sql.stmt.AbstractSelect;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The purchase jobs run as a user would, against the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    private Context ctx;
    /**
     * Controllers of every activity this test started, in start order, so started.get(0) is the
     * first one; a fresh list exists for each test because JUnit makes a new instance per test
     * method.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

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
        ctx = RuntimeEnvironment.getApplication();
        TestHost.pointAppAtServer();
        TestHost.mountStorage();
    }

    /** Activities left alive would still receive the app's bus events in the next test. */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            // Runs each controller through the rest of its lifecycle so the activity unregisters
            // whatever it registered in its own callbacks.
            controller.pause().stop().destroy();
        }
    }

    /** Tom (15 credits) buys guide 4 (12 credits), back in the open catalog; then guide 5 (10): not enough, no store. */
    @Test
    public void buyGuide() {
        signIn("tom@example.com", "tom123");
        loadCatalog();
        // Started first so that its controller is started.get(0), which the newIntent call below
        // relies on.
        final Activity catalogActivity = start(CatalogActivity.class, null);
        final TextView balance = (TextView) awaitView(catalogActivity, R.id.balance_text_view);
        assertEquals("$15.00", balance.getText().toString());

        // Opens the buy screen for guide 4 while the catalog stays alive underneath it.
        BuyActivity buy = start(BuyActivity.class, BuyActivity.getIntent(ctx, 4, null));
        press(buy, 1);
        // Confirms the purchase dialog that the tap on the upper half opened.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The buy screen must send the user back to the catalog's tab 1 scrolled to the bought
        // guide, and finish itself.
        final Intent next = awaitStarted(buy);
        assertEquals(CatalogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("selected_tab", -1));
        assertEquals(4, next.getIntExtra("scroll_to_gid", -1));
        assertTrue(buy.isFinishing());
        // singleTask: the open catalog gets the intent
        started.get(0).newIntent(next);
        // Balance check worked: 15 credits minus 12 for guide 4 leaves $3.00, and the bought
        // guide's title must now appear somewhere in the list.
        await(new TestHost.Condition() {
            public boolean holds() {
                return text(catalogActivity.findViewById(android.R.id.list)).contains("Paris Museums in a Day")
                        && "$3.00".equals(balance.getText().toString());
            }
        });

        // Guide 5 costs 10 credits against the 3 left, so this purchase must end in the not-enough
        // dialog rather than a started intent.
        buy = start(BuyActivity.class, BuyActivity.getIntent(ctx, 5, null));
        press(buy, 1);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        final String notEnough = ctx.getString(R.string.credits_not_enough, "Rome: the Ancient Heart");
        await(new TestHost.Condition() {
            public boolean holds() {
                return notEnough.equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            }
        });
        // Confirming the not-enough dialog moves on to buying credits, which must end in the
        // billing error toast.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        awaitBillingUnsupported();
    }

    /** The guide page's purchase dialog for a sample: the purchase goes back to the list with the guide's gid. */
    @Test
    public void buySampledGuideOnItsPage() {
        // A new account, so guide 1 is not yet among its purchases and the buy screen offers the
        // sample.
        signUp("sampler@example.com");
        loadCatalog();
        BuyActivity buy = start(BuyActivity.class, BuyActivity.getIntent(ctx, 1, null));
        // Quarter 3 taps the lower half; even the sample path must return to the catalog's tab 1.
        press(buy, 3);
        assertEquals(1, awaitStarted(buy).getIntExtra("selected_tab", -1));
        final GuideActivity guide = start(GuideActivity.class, GuideActivity.getIntent(ctx, 1));
        // The guide page's button now opens the purchase dialog for the sampled guide.
        guide.findViewById(R.id.buy_button).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        await(new TestHost.Condition() {
            public boolean holds() {
                return guide.isFinishing();
            }
        });
        // The guide page reports back through its result rather than by starting an activity.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(guide).getResultCode());
        assertEquals(1, Shadows.shadowOf(guide).getResultIntent().getIntExtra("scroll_to_gid", -1));
        // After buying, the stored purchase for guide 1 must no longer be marked as a sample
        // download.
        assertFalse(new PurchasedGuideManager(ctx).selectPurchasedGuide(1).isDownloadSample);
    }

    /** Drawer credits button: packs from the server, no store: the user is told, the loading dialog closes. */
    @Test
    public void buyCreditsBehindBilling() {
        signIn("pierre@example.com", "pierre123");
        Activity catalog = start(CatalogActivity.class, null);
        awaitView(catalog, R.id.credits_button).performClick();
        // The newest dialog right after the click must be the loading dialog shown while credit
        // packs are fetched.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        awaitBillingUnsupported();
        // Checked only after the toast so the dialog has had time to be dismissed on the failure
        // path.
        assertFalse(loading.isShowing());
    }

    /** The drawer's balance opens anna's transactions: none, earnings (13+, paged by 10) and one expense. */
    @Test
    public void transactions() {
        // Loaded once, before the sign-ups, so every buy(1) below finds guide 1 in the local
        // database.
        loadCatalog();
        // Ten new accounts each buy guide 1, so the account signed in below has ten earnings to
        // page through.
        for (int i = 0; i < 10; i++) {
            signUp("reader" + i + "@example.com");
            buy(1);
        }
        signIn("anna@example.com", "anna123");
        // Gives that account its single expense before the catalog reads the balance.
        buy(4);
        Activity catalog = start(CatalogActivity.class, null);
        TextView balance = (TextView) awaitView(catalog, R.id.balance_text_view);
        assertEquals("$4.00", balance.getText().toString());
        balance.performClick();
        // The click must start the transactions screen; the intent is consumed here and reused to
        // build it.
        Intent next = Shadows.shadowOf(catalog).getNextStartedActivity();
        assertEquals(TransactionsActivity.class.getName(), next.getComponent().getClassName());
        final Activity transactions = start(TransactionsActivity.class, next);
        // The first tab must show no rows; the empty string is contained in any text, so only the
        // row count is checked.
        awaitRows(transactions, 0, "");
        ViewGroup tabs = (ViewGroup) transactions.findViewById(R.id.transactions_tabindicator_tabindicator);
        tabs.getChildAt(1).performClick();
        awaitRows(transactions, 10, "Berlin Highlights");
        final ListView list = (ListView) transactions.findViewById(android.R.id.list);
        // Scrolls half a screen per poll until a row beyond the first page is shown, which makes
        // the list load more.
        await(new TestHost.Condition() {
            public boolean holds() {
                list.scrollListBy(list.getHeight() / 2);
                return text(list).contains("Berliner Museumsinsel");
            }
        });
        // The third tab must list exactly the one expense.
        tabs.getChildAt(2).performClick();
        awaitRows(transactions, 1, "Paris Museums in a Day");
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives create, start, resume and visible, so the returned activity has its
        // layout and has run onResume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private void signUp(String email) {
        // Creates the account through the app's own task with a fixed password, then signs in with
        // it so later tasks run as this user.
        AccountRequest account = new AccountRequest();
        account.email = email;
        account.password = "secret1";
        Outcome<UserAccount> created = new Outcome<UserAccount>();
        new CreateUserAccountTask(ctx, account, created).execute();
        assertTrue(created.await());
        assertEquals(null, created.error);
        signIn(email, "secret1");
    }

    /** The featured guides in the local database, as the catalog stores them. */
    private void loadCatalog() {
        Outcome<AbstractSelect<CatalogItem>> catalog = new Outcome<AbstractSelect<CatalogItem>>();
        // Fetches the featured guides in two languages and waits only for the task to report; a
        // failure here is not asserted.
        new GetCatalogGuidesTask(ctx, catalog, "featured", Arrays.asList("EN", "DE"), null, 1).execute();
        assertTrue(catalog.await());
    }

    private void buy(int gid) {
        // Purchases through the app's task directly, without any screen, and fails the test if the
        // server answered with an error.
        Outcome<PurchaseTransaction> bought = new Outcome<PurchaseTransaction>();
        new PurchaseGuideTask(ctx, gid, bought).execute();
        assertTrue(bought.await());
        assertEquals(null, bought.error);
    }

    private void signIn(String email, String password) {
        // TestHost.signIn has already waited for the task, so only the error is checked here.
        assertEquals(null, TestHost.signIn(email, password).error);
    }

    /** A tap on the round control: quarter 1 is the upper half (purchase), 3 the lower (sample). */
    private static void press(Activity buy, int quarter) {
        View control = buy.findViewById(R.id.control_view);
        // x is the centre; y uses the width too, so on a square control 400 px wide, quarter 1
        // gives y 100 (upper half) and quarter 3 gives y 300 (lower half).
        float x = control.getWidth() / 2f;
        float y = control.getWidth() * quarter / 4f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form one tap.
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void click(AlertDialog dialog, int which) {
        // Fails with an assertion rather than a NullPointerException when no dialog has been
        // shown.
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
    }

    private static Intent awaitStarted(final Activity activity) {
        // A one-slot array lets the anonymous condition hand back the intent;
        // getNextStartedActivity removes it from the queue, so it must be kept from the call that
        // returned it.
        final Intent[] started = new Intent[1];
        await(new TestHost.Condition() {
            public boolean holds() {
                return (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        return started[0];
    }

    private static void await(TestHost.Condition condition) {
        // Every wait in this class shares a 20-second limit and fails the test when it runs out.
        assertTrue(TestHost.waitFor(condition, 20000));
    }

    private void awaitBillingUnsupported() {
        // The message of the failed credit purchase, which appears once billing turns out to be
        // unavailable.
        final String message = ctx.getString(R.string.credit_purchase_error_message);
        await(new TestHost.Condition() {
            public boolean holds() {
                return message.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static View awaitView(final Activity activity, final int id) {
        await(new TestHost.Condition() {
            public boolean holds() {
                // Polls because the view may not be in the hierarchy yet when the activity has
                // just been set up.
                return activity.findViewById(id) != null;
            }
        });
        return activity.findViewById(id);
    }

    private static void awaitRows(final Activity activity, final int rows, final String shown) {
        await(new TestHost.Condition() {
            public boolean holds() {
                ListView list = (ListView) activity.findViewById(android.R.id.list);
                // Header and footer views count in the adapter, so an adapter of 12 with one
                // header and one footer has 10 rows.
                return list != null && list.getAdapter() != null && text(list).contains(shown)
                        && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows;
            }
        });
    }

    private static String text(View view) {
        // Each TextView's text ends with a newline, so texts from neighbouring views do not run
        // together when searched.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        // Walks the children depth first; views that are neither groups nor TextViews add nothing.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
