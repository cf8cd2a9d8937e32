/*
 * Shows an InterestFragment for one guide and opens PoiActivity for a point the fragment picks. If
 * PoiActivity ends with result code 110, this screen sets the same code for its own caller and
 * closes, so that code travels back along the chain of screens.
 */
package me.guide4.app.ui.activity.guide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.ui.fragment.guide.InterestFragment;

import org.droidparts.annotation.inject.InjectBundleExtra;

public class InterestActivity extends AbstractBlurActivity implements InterestFragment.Listener{

    @InjectBundleExtra(key = "gid")
    private int gid;

    public static Intent getIntent(Context ctx, int gid, Bitmap coverImage){
        Intent i = new Intent(ctx, InterestActivity.class);
        i.putExtra("cover_image", coverImage);
        i.putExtra("gid", gid);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.interest_title);
        getSupportActionBar().setIcon(R.drawable.ic_actionbar_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_view, InterestFragment.getInstance(gid));
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void doShowPoi(int gid, String pid) {
        Intent intent = PoiActivity.getIntent(this, gid, pid, coverImage, false, true);
        // Request code 0 is used, but onActivityResult checks only the result code.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, cancel included, leaves this screen open. Example: PoiActivity
        // sets 110, this activity then sets 110 and finishes, and its caller receives 110 in turn.
        if (resultCode == 110) {
            setResult(110);
            finish();
        }
    }
}
