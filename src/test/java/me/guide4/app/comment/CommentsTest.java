/*
 * Exercises the comments screens against the stub server, with tasks run directly to set up the
 * data and activities built through build, which records each controller for tearDown. The owner
 * test buys a guide, adds nine notes, and walks from the guide page to the comment list. There it
 * pages the list, posts a rated comment after one failed attempt and opens it in full. It then
 * checks the guide page's new average and count. The recreation test checks that the add-comment
 * fragment and its title survive recreate and give way to the list's on back. Rows are counted
 * after a forced measure and layout, because this class never moves the main looper's clock.
 */
package me.guide4.app.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.model.entity.CatalogItem;
import me.guide4.app.model.entity.Comment;
import me.guide4.app.model.entity.PurchaseTransaction;
import me.guide4.app.model.request.CommentRequest;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.comment.CreateCommentTask;
import me.guide4.app.task.guide.GetCatalogGuidesTask;
import me.guide4.app.task.transaction.PurchaseGuideTask;
import me.guide4.app.testing.Outcome;
import me.guide4.app.testing.TestHost;
import me.guide4.app.ui.activity.catalog.GuideActivity;
import me.guide4.app.ui.activity.comment.CommentDetailActivity;
import me.guide4.app.ui.activity.comment.CommentsActivity;
import me.guide4.app.ui.fragment.comment.AddCommentFragment;

import org.droidparts.persist.sql.stmt.AbstractSelect;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: a guide's comments page by page, one in full, and an owner's new one with a rating. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout: a long comment is cut
public class CommentsTest {

    /**
     * Controllers in build order; tearDown destroys each one.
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

    /** Activities left alive would still receive the app's bus events in the next test. */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            // Pause, stop and destroy in that order, as the activity lifecycle requires.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void ownerReadsPagesOpensOneAndAddsOneWithRating() throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        TestHost.pointAppAtServer();
        TestHost.mountStorage();
        // An owner: Pierre signs in and takes the free guide 1 (2 comments, ratings 5 and 4).
        assertNull(TestHost.signIn("pierre@example.com", "pierre123").error);
        Outcome<PurchaseTransaction> bought = new Outcome<PurchaseTransaction>();
        // run executes the task and fails the test unless it ends without an error.
        run(new PurchaseGuideTask(ctx, 1, bought), bought);
        // Nine notes plus the guide's two comments make 11, one more than a page of ten, so a
        // second page exists.
        for (int i = 1; i <= 9; i++) { // 11 comments: two pages of ten
            CommentRequest note = new CommentRequest();
            note.text = "Note " + i;
            Outcome<Comment> added = new Outcome<Comment>();
            run(new CreateCommentTask(ctx, 1, note, added), added);
        }

        ActivityController<GuideActivity> guidePage = build(GuideActivity.class, GuideActivity.getIntent(ctx, 1));
        guidePage.get().findViewById(R.id.button_comments).performClick();
        Intent toComments = Shadows.shadowOf(guidePage.get()).getNextStartedActivity();
        CommentsActivity comments = build(CommentsActivity.class, toComments).get();
        assertTrue(TestHost.waitFor(rows(comments, 10), 20000));
        // Scrolling to the end loads the second page.
        scroll((ListView) comments.findViewById(android.R.id.list), 1); // the end loads page 2
        assertTrue(TestHost.waitFor(rows(comments, 11), 20000));

        // The form: a rating and a long text.
        Shadows.shadowOf(comments).clickMenuItem(R.id.action_add);
        // Runs the fragment transaction that the menu click queued, so the form is in content_view
        // before its views are read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Fragment form = comments.getSupportFragmentManager().findFragmentById(R.id.content_view);
        // Five doublings give 32 copies of the 29-character sentence, 928 characters, long enough
        // for the list row to cut it.
        String text = "A long walk with many stops. ";
        for (int i = 0; i < 5; i++) {
            text += text;
        }
        ((RatingBar) form.getView().findViewById(R.id.rating_bar)).setRating(2);
        ((EditText) form.getView().findViewById(R.id.comment_text)).setText(text);
        // No reply (no server there): an error shows, the form stays.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("api_host", "https://localhost:1").commit();
        // With the form open, the add item submits it.
        Shadows.shadowOf(comments).clickMenuItem(R.id.action_add);
        assertTrue(TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                // Any dialog counts as the error shown.
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }, 20000));
        // Back to the stub server; the same filled form is submitted again.
        TestHost.pointAppAtServer();
        Thread.sleep(1000); // dates are in whole seconds: the new one is newer than the notes, not tied with them
        Shadows.shadowOf(comments).clickMenuItem(R.id.action_add);
        // 12 rows: the 11 from before plus the new comment.
        assertTrue(TestHost.waitFor(rows(comments, 12), 20000));

        // At the top (the list kept its place): the new one, with its author, rating, as one's own.
        ListView list = (ListView) comments.findViewById(android.R.id.list);
        scroll(list, -1);
        // The first row below the header, the list being at its top.
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("Pierre Martin", ((TextView) row.findViewById(R.id.author)).getText().toString());
        // The rating set in the form, compared with a tolerance of 0.01.
        assertEquals(2f, ((RatingBar) row.findViewById(R.id.rating)).getRating(), 0.01f);
        // This indicator image marks the row as the signed-in user's own comment.
        assertEquals(R.drawable.comment_green_minus, Shadows.shadowOf(
                ((ImageView) row.findViewById(R.id.indicator)).getDrawable()).getCreatedFromResId());
        // A tap on its cut text opens it in full.
        row.findViewById(R.id.text).performClick();
        Intent toDetail = Shadows.shadowOf(comments).getNextStartedActivity();
        CommentDetailActivity detail = build(CommentDetailActivity.class, toDetail).get();
        // The detail screen shows the whole text; trim drops the trailing space that each copy of
        // the sentence ends with.
        assertEquals(text.trim(), ((TextView) detail.findViewById(R.id.content_text)).getText().toString());

        // Back on the guide's page: the new rating (5, 4, 2) and count.
        guidePage.pause().resume();
        GuideActivity page = guidePage.get();
        // The average of 5, 4 and 2 is 11 / 3 = 3.67, outside 0.01 of 3.7, so the shown rating has
        // been rounded to a tenth on its way to the bar.
        assertEquals(3.7f, ((RatingBar) page.findViewById(R.id.ratingBar)).getRating(), 0.01f);
        // Two original comments, nine notes and the new one.
        assertEquals("Comments (12)", ((TextView) page.findViewById(R.id.button_comments)).getText().toString());
    }

    /** Recreated (a rotation) with the form open: the form stays under its title; back, the list's. */
    @Test
    public void formStaysAcrossRecreation() {
        Context ctx = RuntimeEnvironment.getApplication();
        TestHost.pointAppAtServer();
        assertNull(TestHost.signIn("anna@example.com", "anna123").error); // the form shows the account
        Outcome<AbstractSelect<CatalogItem>> stored = new Outcome<AbstractSelect<CatalogItem>>(); // guide 1's row
        run(new GetCatalogGuidesTask(ctx, stored, "featured", Arrays.asList("EN"), null, 1), stored);
        ActivityController<CommentsActivity> controller = build(CommentsActivity.class, CommentsActivity.getIntent(ctx, null, 1));
        // Opens the form directly, without the menu.
        controller.get().doAddComment();
        // Runs the queued fragment transaction before recreation, so the form is part of the saved
        // state.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // recreate saves state and replaces the activity; the controller then holds the new
        // instance, which tearDown destroys.
        CommentsActivity comments = controller.recreate().get();
        assertTrue(comments.getSupportFragmentManager().findFragmentById(R.id.content_view) instanceof AddCommentFragment);
        assertEquals(ctx.getString(R.string.comment_add_title), String.valueOf(comments.getSupportActionBar().getTitle()));
        // Popping the back stack at once returns to the list and restores its title.
        comments.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(ctx.getString(R.string.comments_title), String.valueOf(comments.getSupportActionBar().getTitle()));
    }

    /**
     * Executes the task and waits on its outcome; a timeout or a non-null error fails the test.
     */
    private static void run(AbstractAsyncTask<?> task, Outcome<?> outcome) {
        task.execute();
        assertTrue(outcome.await());
        assertNull(outcome.error);
    }

    /** Scrolls the list to its end (1) or its top (-1), as a finger would. */
    private static void scroll(ListView list, int direction) {
        // Down: until the last adapter position is visible. Up: until position 0 is first and its
        // top is not above the list. At most 20 half-height steps.
        for (int i = 0; i < 20 && (direction > 0 ? list.getLastVisiblePosition() < list.getCount() - 1
                : list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            list.scrollListBy(direction * list.getHeight() / 2);
        }
    }

    private <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        // Built and set up through resume before being recorded for tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    /** n comment rows; lays the screen out as a frame would (the clock stands still here). */
    private static TestHost.Condition rows(final Activity screen, final int n) {
        return new TestHost.Condition() {
            public boolean holds() {
                View root = screen.getWindow().getDecorView();
                // Measures the decor view exactly at its current size and lays it out, so the list
                // creates rows for newly loaded data without the looper running.
                root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
                root.layout(0, 0, root.getWidth(), root.getHeight());
                ListView list = (ListView) screen.findViewById(android.R.id.list);
                // The list is null until the layout holding it exists; header and footer views are
                // not counted.
                return list != null && list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n;
            }
        };
    }
}
