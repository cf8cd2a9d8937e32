/*
 * Shows an ImpressionFragment for one guide inside an activity that also carries an audio player.
 * When the fragment asks to play a track, doPlayTrack queues it on the inherited player fragment,
 * starts it and shows the player. Leaving by up or by Back clears the playlist.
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
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.ui.activity.AbstractAudioPlayerActivity;
import me.guide4.app.ui.fragment.guide.ImpressionFragment;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;

public class ImpressionActivity extends AbstractAudioPlayerActivity implements ImpressionFragment.Listener {

    @InjectDependency
    private AnalyticManager analyticManager;
    @InjectDependency
    PurchasedGuideManager purchasedGuideManager;
    @InjectBundleExtra(key = "gid")
    private int gid;

    public static Intent getIntent(Context ctx, int gid, Bitmap coverImage){
        Intent i = new Intent(ctx, ImpressionActivity.class);
        i.putExtra("cover_image", coverImage);
        i.putExtra("gid", gid);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.impression_title);
        getSupportActionBar().setIcon(R.drawable.ic_actionbar_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_view, ImpressionFragment.getInstance(gid));
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up clears the playlist and then finishes, matching what onBackPressed does for
                // the Back key.
                clearPlaylist();
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void doPlayTrack(int gid, String poiId, String mediaId) {
        // audioPlayerFragment is inherited from AbstractAudioPlayerActivity; a track is named by
        // guide id, point id and media id together.
        audioPlayerFragment.enqueueAndPlayTrack(gid, poiId, mediaId);
        showPlayer();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The playlist is cleared after the default Back handling, the reverse of the order on the
        // up path.
        clearPlaylist();
    }
}
