/*
 * Shows a single POI of a guide in a PoiFragment built from the intent extras, and plays the
 * tracks the fragment requests through the inherited audio player, revealing the player. The
 * is_started flag decides whether leaving the screen keeps the playlist: when it is false, both Up
 * and back clear it.
 */
package me.guide4.app.ui.activity.guide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.ui.activity.AbstractAudioPlayerActivity;
import me.guide4.app.ui.fragment.guide.PoiFragment;

import org.droidparts.annotation.inject.InjectBundleExtra;

public class PoiActivity extends AbstractAudioPlayerActivity implements PoiFragment.Listener {

    /**
     * Besides the four extras injected below, the cover bitmap goes in as a parcelable
     * "cover_image" extra; no field in this class reads it.
     */
    public static Intent getIntent(Context ctx, int gid, String poi, Bitmap cover, boolean isStarted, boolean showOnMap) {
        Intent intent = new Intent(ctx, PoiActivity.class);
        intent.putExtra("cover_image", cover);
        intent.putExtra("gid", gid);
        intent.putExtra("poi", poi);
        intent.putExtra("is_started", isStarted);
        intent.putExtra("show_on_map", showOnMap);
        return intent;
    }

    @InjectBundleExtra(key = "gid")
    private int gid;

    @InjectBundleExtra(key = "poi")
    private String poi;

    /**
     * True when opened from a running walk, as PlayerActivity does; false means the playlist
     * belongs to this screen only.
     */
    @InjectBundleExtra(key = "is_started")
    private boolean isStarted;

    @InjectBundleExtra(key = "show_on_map")
    private boolean showOnMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_catalog);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A new fragment replaces the content on every creation, including recreation.
        ft.replace(R.id.content_view, PoiFragment.getInstance(gid, poi, isStarted, showOnMap));
        ft.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The playlist is cleared before finishing, so tracks played from a POI opened
                // outside a walk do not remain queued.
                if (!isStarted) {
                    clearPlaylist();
                }
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void doPlayTrack(int gid, String poiId, String mediaId) {
        // Queues the track with playback and then shows the player, so the user sees what started.
        audioPlayerFragment.enqueueAndPlayTrack(gid, poiId, mediaId);
        showPlayer();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Same rule as Up: the playlist is cleared only when not opened from a walk.
        if (!isStarted) {
            clearPlaylist();
        }
    }
}
