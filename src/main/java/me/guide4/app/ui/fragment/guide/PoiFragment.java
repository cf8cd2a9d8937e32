/*
 * Shows one POI's detail page: a masked thumbnail, title, category with icon, guide name,
 * locations, description, and a pager of media. Arguments written by getInstance are injected into
 * fields, and populateView, run from onActivityCreated, loads the purchased-guide record and the
 * guide content for gid and fills the views. Image taps from the media pager open the photo
 * screen, and track taps go to the host activity with gid and poi id added. The show-on-map item
 * is hidden unless show_on_map was true, and it opens the sample map or the full map depending on
 * isDownloadSample.
 */
package me.guide4.app.ui.fragment.guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.Locale;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.ui.activity.guide.MapActivity;
import me.guide4.app.ui.activity.guide.PhotoActivity;
import me.guide4.app.ui.activity.guide.SampleMapActivity;
import me.guide4.app.ui.adapter.PoiMediaPagerAdapter;
import me.guide4.app.ui.widget.TypefaceTextView;
import me.guide4.app.util.MiscUtils;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectSystemService;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.fragment.support.v4.Fragment;
import org.droidparts.util.ResourceUtils;

public class PoiFragment extends Fragment implements PoiMediaPagerAdapter.Listener {

    @InjectDependency
    private MediaManager mediaManager;
    @InjectDependency
    private GuideDownloadManager guideDownloadManager;
    @InjectSystemService
    private LayoutInflater layoutInflater;
    @InjectBundleExtra(key = "gid")
    private int gid;
    @InjectBundleExtra(key = "poi")
    private String poiId;
    @InjectBundleExtra(key = "is_started")
    private boolean isStarted;
    @InjectParentActivity
    private Activity activity;
    /**
     * The host activity must implement Listener; doPlayTrack is forwarded to it.
     */
    @InjectParentActivity
    private Listener listener;

    @InjectView(id = R.id.iv_image)
    private ImageView imageView;

    @InjectView(id = R.id.tv_title)
    private TypefaceTextView titleView;
    @InjectView(id = R.id.tv_location)
    private TypefaceTextView locationView;
    @InjectView(id = R.id.tv_description)
    private TypefaceTextView descriptionView;

    @InjectView(id = R.id.pager)
    private ViewPager viewPager;
    @InjectView(id = R.id.tv_category)
    private TypefaceTextView categoryView;
    @InjectView(id = R.id.tv_guide)
    private TypefaceTextView guideView;
    @InjectView(id = R.id.vpi_indicator)
    private CirclePageIndicator indicatorView;

    @InjectDependency
    private AnalyticManager analyticManager;
    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;

    @InjectBundleExtra(key = "show_on_map")
    private boolean showOnMap;
    /**
     * Looked up in populateView from the purchased guide by poiId. The guide must contain that
     * key, or later reads of poi fail.
     */
    private Poi poi;
    private PurchasedGuide purchasedGuide;

    public interface Listener {
        void doPlayTrack(int gid, String poiId, String trackId);
    }

    public static PoiFragment getInstance(int gid, String poi, boolean isStarted, boolean showOnMap) {

        PoiFragment instance = new PoiFragment();
        Bundle args = new Bundle();
        args.putInt("gid", gid);
        args.putString("poi", poi);
        args.putBoolean("is_started", isStarted);
        args.putBoolean("show_on_map", showOnMap);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(Bundle savedState, LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_poi, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Views and the parent activity are injected by this point, so populateView can fill them.
        populateView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.guide_poi, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem itemShowOnMap = menu.findItem(R.id.menu_show_on_map);
        // The item is only ever hidden here, which is enough because showOnMap is fixed for the
        // fragment's life.
        if (itemShowOnMap != null && !showOnMap) {
            itemShowOnMap.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_show_on_map:
                // With no purchase record for gid, the item does nothing but is still reported as
                // handled.
                if (purchasedGuide != null) {
                    if (purchasedGuide.isDownloadSample) {
                        Intent intent = SampleMapActivity.getIntent(activity, gid, poiId);
                        startActivity(intent);
                    } else {
                        Intent intent = MapActivity.getIntent(activity, gid, poiId);
                        startActivity(intent);
                    }
                }

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void populateView() {

        purchasedGuide = purchasedGuideManager.selectPurchasedGuide(gid);
        Guide guide = guideDownloadManager.getPurchasedGuide(gid);

        poi = guide.pois.get(poiId);

        MaskTransform maskTransform = new MaskTransform(activity, R.drawable.ico_map);
        File thumbFile = mediaManager.getImageForPoi(gid, poiId);
        // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4. skipMemoryCache keeps the
        // bitmap out of Picasso's memory cache. The image is resized to the indicator dimensions,
        // masked, then centre-cropped and shown without a fade.
        Picasso.with(activity).load(thumbFile)
                .config(Bitmap.Config.RGB_565)
                .skipMemoryCache()
                .resizeDimen(R.dimen.indicator_width, R.dimen.indicator_height)
                .transform(maskTransform)
                .centerCrop()
                .noFade()
                .into(imageView);

        titleView.setText(poi.name);

        String iconName;
        // Null or empty categories use the "other" icon. Otherwise dashes and spaces become
        // underscores, so "Street-Art Gallery" becomes "street_art_gallery" and the lookup is
        // ico_int_street_art_gallery. Locale.US keeps lowercasing independent of the device
        // locale.
        if (poi.category == null || poi.category.equals("")) {
            iconName = "other";
        } else {
            iconName = poi.category.replace("-", "_").replace(" ", "_").toLowerCase(Locale.US);
        }

        // getIdentifier returns 0 when no drawable has that name, and passing 0 to
        // setCompoundDrawablesWithIntrinsicBounds shows no icon.
        int drawableId = getResources().getIdentifier("ico_int_" + iconName, "drawable", activity.getPackageName());
        categoryView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        categoryView.setText(poi.category);
        guideView.setText(guide.name);
        locationView.setText(guide.locationsStr);
        descriptionView.setText(poi.description);

        // The adapter reports image and track taps back through this fragment's Listener methods.
        PoiMediaPagerAdapter adapter = new PoiMediaPagerAdapter(activity.getApplicationContext(), gid, poiId);
        adapter.setListener(this);
        viewPager.setAdapter(adapter);

        Point screenSize = MiscUtils.getScreenSize(activity);
        int itemW = ResourceUtils.dpToPx(activity, 220);
        int margin = ResourceUtils.dpToPx(activity, 30);

        // Same overlap trick as the player pager, using 220 dp items and a 30 dp gap. For example,
        // on a 1080 px screen at density 3: itemW is 660 and margin is 90, giving -(1080 - 660 -
        // 90) = -330, so pages start 750 px apart.
        viewPager.setPageMargin(-(screenSize.x - itemW - margin));
        viewPager.setClipToPadding(false);
        viewPager.setOffscreenPageLimit(5);

        // The indicator is bound after the adapter is set so it can count the pages.
        indicatorView.setViewPager(viewPager);
    }

    @Override
    public void doShowImage(String imageId) {
        // Opens the photo screen for the tapped image, passing gid and poiId.
        Intent intent = PhotoActivity.getIntent(activity, gid, poiId, imageId);
        startActivity(intent);
    }

    @Override
    public void doPlayTrack(String trackId) {
        // Adds the fragment's gid and poiId, because the adapter reports only the track ID.
        listener.doPlayTrack(gid, poiId, trackId);
    }
}
