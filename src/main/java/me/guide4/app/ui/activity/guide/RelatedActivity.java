/*
 * Shows the guides related to one guide, given by gid, in a RelatedGuidesListFragment on top of
 * AbstractBlurActivity. When the list reports a selected item, the screen opens that guide's
 * GuideActivity.
 */
package me.guide4.app.ui.activity.guide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.ui.activity.catalog.GuideActivity;
import me.guide4.app.ui.fragment.AbstractEndlessListFragment;
import me.guide4.app.ui.fragment.guide.catalog.RelatedGuidesListFragment;

import org.droidparts.annotation.inject.InjectBundleExtra;

public class RelatedActivity extends AbstractBlurActivity implements AbstractEndlessListFragment.Listener {

    /**
     * The cover bitmap travels as the "cover_image" extra next to gid; nothing in this class reads
     * it.
     */
    public static Intent getIntent(Context ctx, int gid, Bitmap cover) {
        Intent intent = new Intent(ctx, RelatedActivity.class);
        intent.putExtra("cover_image", cover);
        intent.putExtra("gid", gid);
        return intent;
    }

    @InjectBundleExtra(key = "gid")
    private int gid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.related_title);
        getSupportActionBar().setIcon(R.drawable.ic_catalog);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The list fragment replaces the content on every creation and receives the guide whose
        // related guides it lists.
        ft.replace(R.id.content_view, RelatedGuidesListFragment.getInstance(gid));
        ft.commit();
    }

    @Override
    public void onShowItem(int gid) {
        Intent intent = GuideActivity.getIntent(this, gid);
        startActivityForResult(intent, 111);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Up only finishes, which returns to whichever screen launched this one.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
