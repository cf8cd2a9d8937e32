/*
 * Shows the photos of one point of a guide in a swipeable pager, starting at the photo whose id
 * was passed in, with the current photo's description below. PhotoPagerAdapter supplies the photo
 * ids and descriptions and calls doToggleInfo, which shows or hides the action bar and the
 * description together. That visibility lives in isInfoShown, which onSaveInstanceState saves and
 * onCreate reapplies after recreation. Each page selection refreshes the description.
 */
package me.guide4.app.ui.activity.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.ui.adapter.PhotoPagerAdapter;
import me.guide4.app.ui.widget.PhotoViewPager;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.activity.support.v7.ActionBarActivity;
import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.util.ResourceUtils;
import org.droidparts.util.ui.ViewUtils;

public class PhotoActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener,
        PhotoPagerAdapter.Listener {

    @InjectView(id = R.id.photo_pager)
    private PhotoViewPager viewPager;
    @InjectView(id = R.id.content_text)
    private TypefaceTextView descriptionView;

    @InjectBundleExtra(key = "gid")
    private int gid;
    @InjectBundleExtra(key = "poi")
    private String poiId;
    @InjectBundleExtra(key = "photo_id")
    private String photoId;

    @InjectDependency
    PurchasedGuideManager purchasedGuideManager;
    @InjectDependency
    private AnalyticManager analyticManager;

    private PhotoPagerAdapter adapter;
    /**
     * True means the action bar and description are visible; showInfo and hideInfo are the only
     * methods that change it, and each sets it together with the views.
     */
    private boolean isInfoShown = true;

    public static Intent getIntent(Context ctx, int gid, String poi, String photoId){
        Intent i = new Intent(ctx, PhotoActivity.class);
        i.putExtra("gid", gid);
        i.putExtra("poi", poi);
        i.putExtra("photo_id", photoId);
        return i;
    }

    @Override
    public void onPreInject() {
        // Set before injection so viewPager and descriptionView can be found by id.
        setContentView(R.layout.activity_photo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start nothing is changed and the flag keeps its initial true; after
        // recreation the saved flag, which defaults to true, is applied back to the views.
        if (savedInstanceState != null){
            isInfoShown = savedInstanceState.getBoolean("is_info_shown", true);
            if (isInfoShown) {
                showInfo();
            } else {
                hideInfo();
            }
        }

        getSupportActionBar().setIcon(R.drawable.ic_actionbar_logo);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        adapter = new PhotoPagerAdapter(getApplicationContext(), gid, poiId);
        // The adapter listener is set before the adapter goes into the pager, and the page
        // listener before setCurrentPage, so the selection made there reaches onPageSelected.
        adapter.setListener(this);
        viewPager.setAdapter(adapter);
        viewPager.setPageMargin(ResourceUtils.dpToPx(this, 10));
        viewPager.setOnPageChangeListener(this);

        setCurrentPage(adapter, photoId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
            // The caption item closes the screen just as up does.
            case R.id.action_caption:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_info_shown", isInfoShown);
    }

    @Override
    public void doToggleInfo() {
        // Flips between the two states based on the flag, so the views and the flag never drift
        // apart.
        if (isInfoShown) {
            hideInfo();
        } else {
            showInfo();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The description comes from the adapter at the same position, so the text always matches
        // the photo shown.
        descriptionView.setText(adapter.getDescription(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void showInfo() {
        getSupportActionBar().show();
        ViewUtils.setGone(false, descriptionView);
        isInfoShown = true;
    }

    private void hideInfo() {
        getSupportActionBar().hide();
        ViewUtils.setGone(true, descriptionView);
        isInfoShown = false;
    }

    private void setCurrentPage(PhotoPagerAdapter adapter, String photoId) {
        // Linear scan over the adapter's photo ids, where the first match wins. Example: a match
        // at index 3 moves the pager to page 3, and that change fires onPageSelected(3). If no id
        // equals photoId, the pager stays on its first page and no description is set.
        for (int i = 0; i < adapter.getCount(); i++) {
            String item = adapter.getItem(i);
            if (item.equals(photoId)) {
                viewPager.setCurrentItem(i);
                // Selecting the current page fires no page change, so fill the description directly
                if (i == 0) {
                    onPageSelected(0);
                }
                return;
            }
        }
    }
}
