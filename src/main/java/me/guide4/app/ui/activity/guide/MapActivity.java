/*
 * Shows a map of one guide's points in a MapFragment, optionally starting at a selected point.
 * While the fragment prepares the map it calls didMapInitializerStarted and
 * didMapInitializerFinished, which show and hide a blocking progress dialog. Choosing a point
 * calls doSelectPoi, which opens PoiActivity with a screenshot of the map. onCreate also reports
 * the map opening to analytics along with the guide's purchase status.
 */
package me.guide4.app.ui.activity.guide;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.ui.fragment.guide.MapFragment;

import org.droidparts.activity.support.v7.ActionBarActivity;
import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;

public class MapActivity extends ActionBarActivity implements MapFragment.Listener {

    @InjectDependency
    private AnalyticManager analyticManager;
    @InjectDependency
    PurchasedGuideManager purchasedGuideManager;

    @InjectBundleExtra(key = "gid")
    private int gid;
    /**
     * Marked optional so injection does not require the extra; the value may be null and is passed
     * to the fragment as is.
     */
    @InjectBundleExtra(key = "poi", optional = true)
    private String selectedPoiId;

    private MapFragment mapFragment;
    private ProgressDialog progressDialog;

    public static Intent getIntent(Context ctx, int gid, String selectedPoiId){
        Intent i = new Intent(ctx, MapActivity.class);
        i.putExtra("gid", gid);
        i.putExtra("poi", selectedPoiId);
        return i;
    }

    @Override
    public void onPreInject() {
        // The layout is set here, before the base class runs injection, so content_view exists
        // when addFragment replaces into it.
        setContentView(R.layout.activity_guide_map);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.map_title);
        getSupportActionBar().setIcon(R.drawable.ic_actionbar_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        addFragment();
        // commit runs later on the main thread, so the dialog exists before the fragment's own
        // lifecycle can start.
        progressDialog = new ProgressDialog(this);

        PurchasedGuide purchasedGuide = purchasedGuideManager.selectPurchasedGuide(gid);
        // The purchase record is null for a guide with no purchase, and getGuideStatus receives it
        // as is.
        String guideType = analyticManager.getGuideStatus(purchasedGuide);
        analyticManager.guideMapOpened(guideType, gid);
    }

    private void addFragment() {
        // Kept in a field because doSelectPoi needs the fragment to take the map screenshot.
        mapFragment = MapFragment.getInstance(gid, selectedPoiId);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_view, mapFragment);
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
    public void doSelectPoi(String poiKey) {
        // The screenshot goes into the bitmap slot of PoiActivity.getIntent, where
        // InterestActivity passes its cover image.
        Bitmap mapBitmap = mapFragment.getScreenshot();
        Intent i = PoiActivity.getIntent(this, gid, poiKey, mapBitmap, false, false);
        startActivity(i);
    }

    @Override
    public void didMapInitializerStarted() {
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.map_loading));
        // The dialog cannot be cancelled, so the user waits until didMapInitializerFinished
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void didMapInitializerFinished(int errorCode) {
        // errorCode is ignored, so the dialog is dismissed whether initialization succeeded or
        // failed.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
