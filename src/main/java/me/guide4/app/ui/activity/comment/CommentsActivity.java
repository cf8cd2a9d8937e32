/*
 * Hosts the comment list for one guide and the add-comment form in one content view, switching
 * between them with a fragment back stack. The list fragment asks for the form through
 * doAddComment, which pushes AddCommentFragment onto the back stack. When a comment is saved,
 * didCommentAdded pops back to the list and posts a guide-changed event on the DroidParts bus. The
 * action-bar title and the up button both depend on whether the back stack is empty, so they stay
 * in step as the user moves between the two fragments.
 */
package me.guide4.app.ui.activity.comment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.ui.fragment.comment.AddCommentFragment;
import me.guide4.app.ui.fragment.comment.CommentListFragment;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.bus.EventBus;

public class CommentsActivity extends AbstractBlurActivity implements FragmentManager.OnBackStackChangedListener,
        AddCommentFragment.Listener,
        CommentListFragment.Listener {

    /**
     * Guide id from the "gid" extra, given to both the list and the add-comment fragment.
     */
    @InjectBundleExtra(key = "gid")
    private int gid;
    @InjectDependency
    private AnalyticManager analyticManager;

    public static Intent getIntent(Context ctx, Bitmap coverImage, int gid) {
        Intent i = new Intent(ctx, CommentsActivity.class);
        i.putExtra("cover_image", coverImage);
        i.putExtra("gid", gid);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(R.drawable.ic_actionbar_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The title follows the back stack, which a recreated activity has already restored.
        onBackStackChanged();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // A recreated activity keeps the fragments and back stack the framework restored.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_view, CommentListFragment.getInstance(gid));
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // With an empty stack the list is showing, so up leaves the screen; otherwise up
                // goes from the form back to the list, as Back would.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    finish();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void doAddComment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // addToBackStack lets Back or up return to the list, and the resulting stack entry is what
        // onBackStackChanged counts to switch the title.
        ft.replace(R.id.content_view, AddCommentFragment.getInstance(gid));
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void doShowCommentDetails(String comment) {
        // coverImage is the field inherited from the base activity, passed on so the detail screen
        // gets the same bitmap extra.
        Intent intent = CommentDetailActivity.getIntent(this, comment, coverImage);
        startActivity(intent);
    }

    @Override
    public void onShowItem(int id) {
        // Not used
    }

    @Override
    public void didCommentAdded() {
        // Popping fires onBackStackChanged, which resets the title to the list title; the event
        // string is then posted for any receiver registered for it.
        getSupportFragmentManager().popBackStack();
        EventBus.postEvent("event_guide_changed");
    }

    @Override
    public void onBackStackChanged() {
        // Only two states exist: zero entries means the list is showing, and any other count means
        // the form is.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            getSupportActionBar().setTitle(R.string.comments_title);
        } else {
            getSupportActionBar().setTitle(R.string.comment_add_title);
        }
    }
}
