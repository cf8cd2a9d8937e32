/*
 * Hosts the list of one author's guides for the given uid and author name, inside the shared
 * blurred-background base activity. Choosing an item opens that guide's screen for a result, and a
 * result code of 110 coming back is passed up to this screen's own caller, after which this screen
 * closes too, so a logout unwinds the whole stack.
 */
package me.guide4.app.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.ui.activity.catalog.GuideActivity;
import me.guide4.app.ui.fragment.AbstractEndlessListFragment;
import me.guide4.app.ui.fragment.user.DeveloperFragment;

import org.droidparts.annotation.inject.InjectBundleExtra;

public class DeveloperActivity extends AbstractBlurActivity implements
        AbstractEndlessListFragment.Listener {

    @InjectBundleExtra(key = "uid")
    private int uid;

    @InjectBundleExtra(key = "author")
    private String author;

    /**
     * The uid and author keys match the injected fields; the cover bitmap has no field in this
     * class.
     */
    public static Intent getIntent(Context ctx, Bitmap cover, int uid,
            String author) {
        Intent intent = new Intent(ctx, DeveloperActivity.class);
        intent.putExtra("cover_image", cover);
        intent.putExtra("uid", uid);
        intent.putExtra("author", author);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.developer_title);

        getSupportActionBar().setIcon(R.drawable.ic_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Replace rather than add, so the container holds one list fragment even when onCreate
        // runs again after recreation.
        ft.replace(R.id.activity_container_fragment,
                DeveloperFragment.getInstance(uid, author));
        ft.commit();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();

                handled = true;
                break;
            }

            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Called by the list fragment with the chosen guide id; request code 0 is not checked on
     * return, only the result code.
     */
    public void onShowItem(int gid) {
        Intent intent = GuideActivity.getIntent(this, gid);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // pass the logout result on to the caller
        if (resultCode == 110) {
            setResult(110);
            finish();
        }
    }
}
