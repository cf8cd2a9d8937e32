/*
 * Hosts the guide walk screen. On first creation it checks Play Services, then either adds the
 * player fragment directly or shows an error dialog; that dialog's result (request 103) adds the
 * fragment or closes the screen. The fragment calls back through the listener methods to open POI
 * dialogs or the POI screen with a map screenshot, to show and dismiss a progress dialog during
 * map setup, to queue or play POI audio through the inherited audio player fragment, and to take a
 * photo with the camera (request 101). The guide, startedTime and tmpPhotoFile are shared across
 * these paths; the last two survive recreation through the saved instance state.
 */
package me.guide4.app.ui.activity.guide;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.model.Meta;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.ui.activity.AbstractAudioPlayerActivity;
import me.guide4.app.ui.fragment.dialog.PoiDialogFragment;
import me.guide4.app.ui.fragment.guide.PlayerFragment;
import me.guide4.app.util.DialogFactory;
import me.guide4.app.util.FileUtils;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

public class PlayerActivity extends AbstractAudioPlayerActivity implements PoiDialogFragment.Listener,
        PlayerFragment.Listener {

    /**
     * Builds the launch intent. The "gid" extra is injected into the gid field; a caller may also
     * add a "poi" extra, which addFragment and onNewIntent use to preselect a POI.
     */
    public static Intent getIntent(Context ctx, int gid) {
        Intent intent = new Intent(ctx, PlayerActivity.class);
        intent.putExtra("gid", gid);
        return intent;
    }

    /**
     * Guide id from the launch intent, used to load the guide, to create the player fragment and
     * in every analytics event.
     */
    @InjectBundleExtra(key = "gid")
    private int gid;

    /**
     * Purchased guide looked up in onCreate; its pois and media maps drive the audio methods, and
     * its name labels photos and the saved-photo toast.
     */
    private Guide guide;
    private PlayerFragment playerFragment;

    /**
     * Camera output file for the pending photo; set by makeShot, saved across recreation, and read
     * when request 101 returns.
     */
    private File tmpPhotoFile = null;
    private ProgressDialog progressDialog;
    /**
     * Wall-clock start of the walk in milliseconds; the close events report now minus this value
     * as the walk duration.
     */
    private long startedTime;

    @InjectDependency
    private MediaManager mediaManager;

    @InjectDependency
    private DialogFactory dialogFactory;

    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;

    @InjectDependency
    private GuideDownloadManager guideDownloadManager;

    @InjectDependency
    private AnalyticManager analyticManager;

    @InjectView(id = R.id.content_view)
    private FrameLayout contentView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_walk);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        progressDialog = new ProgressDialog(this);
        // The Play Services check and fragment add run only on first creation. After recreation
        // the framework restores the fragment itself, and it is looked up again here.
        if (savedInstanceState == null) {
            checkPlayServices();
        } else {
            playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.content_view);
        }

        // Loaded on every creation, including recreation, so guide is set before any listener
        // callback or activity result reads it.
        guide = guideDownloadManager.getPurchasedGuide(gid);

        // Set on each creation, but onRestoreInstanceState runs later and replaces it with the
        // saved value, so a rotation does not restart the duration.
        startedTime = System.currentTimeMillis();
        if (savedInstanceState == null) {
            // Sent only on first creation, so a recreated screen is not counted as a new walk.
            analyticManager.guideWalkStart(gid);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Reached when the activity is reused for a new intent. Once the fragment exists only its
        // selected POI changes; before that, addFragment reads the POI from this intent.
        if(intent.hasExtra("poi")){
            String selectedPoi = intent.getStringExtra("poi");
            if (playerFragment != null) {
                playerFragment.setSelectedPoi(selectedPoi);
            } else {
                setIntent(intent);
            }

        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 103 is the request code given to the Play Services error dialog in checkPlayServices: OK
        // adds the player, any other result closes the screen.
        if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                addFragment();
            } else {
                finish();
            }
        } else if (requestCode == 101) {
            // 101 is the camera request from makeShot; on OK the camera has written into
            // tmpPhotoFile, which makeShot guarantees is non-null before starting it.
            if (resultCode == RESULT_OK) {

                dialogFactory.showToast(R.string.photo_saved, guide.name);
                Uri contentFile = Uri.fromFile(tmpPhotoFile);

                // The broadcast asks the media scanner to index the new file so that it appears in
                // media listings.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentFile);
                sendBroadcast(mediaScanIntent);

            } else {
                dialogFactory.showToast(R.string.photo_not_saved);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Up closes the walk in the same way as back: the fragment's back handling runs first,
            // then the close event with the elapsed milliseconds. For example, a start at
            // 1,000,000 and a close at 1,600,000 reports 600,000, which is ten minutes.
            case android.R.id.home:
                if(playerFragment != null){
                    playerFragment.onBackPressed();
                }

                long currentTime = System.currentTimeMillis();
                analyticManager.guideWalkClose(gid, (currentTime - startedTime));

                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {

        // Same close sequence as Up, but run after the default back handling rather than before
        // finish.
        super.onBackPressed();
        if (playerFragment != null) {
            playerFragment.onBackPressed();
        }

        long currentTime = System.currentTimeMillis();
        analyticManager.guideWalkClose(gid, (currentTime - startedTime));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only a non-null file and a non-zero start time are saved; onRestoreInstanceState checks
        // for each key, so a missing key leaves the field as onCreate set it.
        if (tmpPhotoFile != null) {
            outState.putString("captureTmpPhotoFile", tmpPhotoFile.getAbsolutePath());
        }

        if (startedTime != 0) {
            outState.putLong("captureStartedTime", startedTime);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState.containsKey("captureTmpPhotoFile")) {
            tmpPhotoFile = new File(savedInstanceState.getString("captureTmpPhotoFile"));
        }

        // Restoring after onCreate overrides the fresh start time, so the duration keeps counting
        // from the original start.
        if (savedInstanceState.containsKey("captureStartedTime")) {
            startedTime = savedInstanceState.getLong("captureStartedTime");
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called only on first creation. On success the player is added at once; otherwise the outcome
     * of the error dialog arrives in onActivityResult with request 103.
     */
    private void checkPlayServices() {

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (status == ConnectionResult.SUCCESS) {
            addFragment();

        } else {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 103);
            dialog.show();
        }
    }

    /**
     * Creates a new player for gid and replaces whatever is in content_view. The POI from the
     * current intent, which onNewIntent may have swapped in, is selected before the commit.
     */
    private void addFragment() {


        playerFragment = PlayerFragment.getInstance(gid);

        Intent intent = getIntent();

        if(intent.hasExtra("poi")){
           String selectedPoi = intent.getStringExtra("poi");
             playerFragment.setSelectedPoi(selectedPoi);

        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_view, playerFragment);
        ft.commit();
    }

    @Override
    public void doSelectPoi(String poiKey) {

        // The player's current map screenshot becomes the image of the POI dialog.
        Bitmap mapBitmap = playerFragment.getScreenshot();
        dialogFactory.showPoiDialog(gid, poiKey, mapBitmap);
    }

    @Override
    public void didMapInitializerStarted() {

        // Not cancelable, so it stays up until didMapInitializerFinished dismisses it.
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.player_player_loading_map));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    @Override
    public void didMapInitializerFinished(int result) {

        if (progressDialog.isShowing()) {
            // dismiss detaches the window; show attaches it again for the next map initialisation.
            // The result code is not used.
            progressDialog.dismiss();
        }
    }

    @Override
    public void doPoiOverview(String poiKey) {
        Bitmap mapBitmap = playerFragment.getScreenshot();
        // Opens the POI screen with isStarted true, so leaving that screen keeps the playlist;
        // PoiActivity clears the playlist only when isStarted is false.
        Intent intent = PoiActivity.getIntent(this, gid, poiKey, mapBitmap, true, false);//last parameter is show on map flag
        startActivity(intent);
    }

    @Override
    public void doPoiPlayAudio(String poiKey) {
        playPoi(poiKey, false);
    }

    @Override
    public void playPoi(String poiKey, boolean onlyEnqueue) {
        // onlyEnqueue chooses between only queueing the POI's audio and queueing it with playback.
        if (onlyEnqueue) {
            enqueuePoiAudio(poiKey);
        } else {
            playPoiAudio(poiKey);

        }
    }

    @Override
    public void makeShot() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera starts only when some app can handle the capture intent; otherwise the call
        // does nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            try {
                tmpPhotoFile = FileUtils.createTmpImageFile(guide.name);

            } catch (IOException ex) {
                ex.printStackTrace();
                tmpPhotoFile = null;
            }

            // If the temp file could not be created the camera is not started, so a later 101
            // result always has a file to scan.
            if (tmpPhotoFile != null) {

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpPhotoFile));
                takePictureIntent.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, guide.name);
                startActivityForResult(takePictureIntent, 101);
            }
        }
    }

    /**
     * Looks up the metadata of each of the POI's media ids and passes only supported audio types
     * to the player. For example, a POI listing an image and two audio tracks enqueues and plays
     * the two tracks in list order.
     */
    private void playPoiAudio(String poiKey) {
        List<String> medias = guide.pois.get(poiKey).media;
        for (String media : medias) {
            Meta meta = guide.media.get(media);
            if (mediaManager.isSupportedAudioMime(meta.mime)) {
                audioPlayerFragment.enqueueAndPlayTrack(gid, poiKey, media);
            }
        }
    }

    /**
     * Same filtering as playPoiAudio, but the tracks are only added to the queue.
     */
    private void enqueuePoiAudio(String poiKey) {
        List<String> medias = guide.pois.get(poiKey).media;
        for (String media : medias) {
            Meta meta = guide.media.get(media);
            if (mediaManager.isSupportedAudioMime(meta.mime)) {
                audioPlayerFragment.enqueueTrack(gid, poiKey, media);
            }
        }
    }

}
