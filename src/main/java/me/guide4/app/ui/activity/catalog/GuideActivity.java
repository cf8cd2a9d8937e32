/*
 * Shows one guide's detail screen, picked by the "gid" extra, and drives the purchase, start and
 * sub-screen flows from it. Each resume reloads the purchase record; if a full, downloaded guide
 * needs the map engine first, the MapInitializer listener callbacks show a progress dialog and
 * populateView runs once it finishes. populateView fills the views and asks Picasso for the cover,
 * and coverTarget then stores it, blurs it into the drawer background and schedules a scroll
 * through the handler. coverBitmap is shared state: it is null until the cover has been blurred,
 * and the same bitmap is passed to most child screens. Request codes 111 (buy) and 113 (comments)
 * come back through onActivityResult and set this screen's own result.
 */
package me.guide4.app.ui.activity.catalog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.zentatec.ngx.SKMaps;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.graphics.StackBlurManager;
import me.guide4.app.map.MapInitializer;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.PurchaseTransaction;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.model.rest.RequestError;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.task.transaction.PurchaseGuideTask;
import me.guide4.app.ui.activity.AbstractPurchaseActivity;
import me.guide4.app.ui.activity.comment.CommentsActivity;
import me.guide4.app.ui.activity.guide.DescriptionActivity;
import me.guide4.app.ui.activity.guide.ImpressionActivity;
import me.guide4.app.ui.activity.guide.InterestActivity;
import me.guide4.app.ui.activity.guide.MapActivity;
import me.guide4.app.ui.activity.guide.PlayerActivity;
import me.guide4.app.ui.activity.guide.PreviewMapActivity;
import me.guide4.app.ui.activity.guide.RelatedActivity;
import me.guide4.app.ui.activity.guide.SampleMapActivity;
import me.guide4.app.ui.activity.user.DeveloperActivity;
import me.guide4.app.ui.activity.user.LoginPlaceholderActivity;
import me.guide4.app.ui.widget.BottomDrawerImageView;
import me.guide4.app.ui.widget.NotifyingScrollView;
import me.guide4.app.ui.widget.SummaryTextView;
import me.guide4.app.ui.widget.TypefaceButton;
import me.guide4.app.ui.widget.TypefaceTextView;
import me.guide4.app.util.BitmapUtils;
import me.guide4.app.util.DialogFactory;
import me.guide4.app.util.LanguageUtils;
import me.guide4.app.util.MiscUtils;
import me.guide4.app.util.StringUtils;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;
import org.droidparts.util.ResourceUtils;
import org.droidparts.util.ui.ViewUtils;

public class GuideActivity extends AbstractPurchaseActivity implements View.OnClickListener, MapInitializer.Listener,
        NotifyingScrollView.OnScrollChangedListener {

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_guide;
    }

    public static Intent getIntent(Context ctx, final int gid) {
        Intent intent = new Intent(ctx, GuideActivity.class);
        intent.putExtra("gid", gid);
        return intent;
    }

    @InjectView(click = true, id = R.id.description)
    private TypefaceTextView descriptionView;

    @InjectView(id = R.id.cover)
    private ImageView coverView;

    @InjectView(id = R.id.title)
    private TypefaceTextView titleView;

    @InjectView(id = R.id.location)
    private TextView locationView;

    @InjectView(id = R.id.guide_scroll)
    private NotifyingScrollView scrollView;

    @InjectView(id = R.id.blurred_bg)
    private BottomDrawerImageView blurredView;

    @InjectView(id = R.id.drawer)
    private View drawerView;

    @InjectView(id = R.id.purchase_language)
    private TextView purchaseLanguage;

    @InjectView(id = R.id.purchase_location)
    private TextView purchaseLocationView;

    @InjectView(id = R.id.purchase_user)
    private TextView purchaseUserView;

    @InjectView(id = R.id.purchase_stats)
    private TextView purchaseStatsView;

    @InjectView(id = R.id.purchase_storage)
    private TextView purchaseStorageView;

    @InjectView(id = R.id.ratingBar)
    private RatingBar ratingView;

    @InjectView(id = R.id.action_title)
    private TypefaceTextView actionTitleView;

    @InjectView(id = R.id.action)
    private ImageView actionView;

    @InjectView(id = R.id.buy_button)
    private ImageView buyButton;

    @InjectView(id = R.id.stats)
    private View statsView;

    @InjectView(id = R.id.buttons)
    private View buttonsView;

    @InjectView(id = R.id.duration)
    private SummaryTextView durationView;

    @InjectView(id = R.id.photos)
    private SummaryTextView photosView;

    @InjectView(id = R.id.stories)
    private SummaryTextView storiesView;

    @InjectView(id = R.id.videos)
    private SummaryTextView videosView;

    @InjectView(id = R.id.locations)
    private SummaryTextView locationsView;

    @InjectView(id = R.id.title_preload)
    private TypefaceTextView titlePreloadView;

    @InjectView(id = R.id.location_preload)
    private TextView locationPreloadView;

    @InjectView(id = R.id.gear_0_preload)
    private ImageView gear1PreloadView;

    @InjectView(id = R.id.gear_1_preload)
    private ImageView gear2PreloadView;

    @InjectView(id = R.id.gear_2_preload)
    private ImageView gear3PreloadView;

    @InjectView(click = true, id = R.id.preload)
    private View preloadView;

    @InjectView(click = true, id = R.id.button_impression)
    private TypefaceButton btnImpression;

    @InjectView(click = true, id = R.id.button_interest)
    private TypefaceButton btnInterest;

    @InjectView(click = true, id = R.id.button_map)
    private TypefaceButton btnMap;

    @InjectView(click = true, id = R.id.button_preview)
    private TypefaceButton btnPreview;

    @InjectView(click = true, id = R.id.button_developer_info)
    private Button btnDeveloperInfo;

    @InjectView(click = true, id = R.id.button_related)
    private Button btnRelated;

    @InjectView(click = true, id = R.id.button_comments)
    private Button btnComments;

    @InjectBundleExtra(key = "gid")
    private int gid;

    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;

    @InjectDependency
    private GuideManager guideManager;

    @InjectDependency
    private GuideDownloadManager guideDownloadManager;

    @InjectDependency
    private MediaManager mediaManager;

    @InjectDependency
    private MapInitializer mapInitializer;

    @InjectDependency
    private PrefsManager prefsManager;

    @InjectDependency
    private AnalyticManager analyticManager;

    @InjectDependency
    private DialogFactory dialogFactory;

    /**
     * Reloaded on every resume. Null means no purchase record; a record with isDownloadSample set
     * is a downloaded sample, not the full guide.
     */
    private PurchasedGuide purchasedGuide;

    /**
     * Null until updateDrawerBackground has captured and blurred the cover. onBitmapLoaded resets
     * it to null so each new cover is captured again.
     */
    private Bitmap coverBitmap;

    private ProgressDialog progressDialog;

    private AnimatorSet rotationSet;

    /**
     * The guide whose content is shown. For a downloaded purchase it comes from the download
     * manager, otherwise from the database; see dbGuide.
     */
    private Guide guide;

    /**
     * Starts true so the first delivered cover scrolls the panel open. The handler clears it after
     * that, and later covers do not scroll again.
     */
    private boolean isOpenPanel = true;

    /**
     * Always the database row. It supplies author and, for downloaded guides, rating data. When
     * the guide is not downloaded it is the same object as guide.
     */
    private Guide dbGuide;

    /**
     * Height in pixels of the drawer strip left showing above the bottom edge, set once in
     * onCreate from 67dp. At density 3.0 this is 201 px.
     */
    private int drawerVisibleHeight;

    @Override
    public boolean isBlurred() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Converted once here because setDrawerMargin, updateDrawerBackground and onScrollChanged
        // all offset by this pixel value.
        drawerVisibleHeight = ResourceUtils.dpToPx(this, 67);

        // The bar starts hidden while the large title is on screen. onScrollChanged shows it as
        // soon as the content scrolls away from the top.
        getSupportActionBar().hide();
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause so events are delivered only while this screen is
        // in the foreground.
        EventBus.registerAnnotatedReceiver(this);

        // Read on each resume, not once, so returning from a purchase or download picks up the new
        // state before the views are rebuilt.
        purchasedGuide = purchasedGuideManager.selectPurchasedGuide(gid);

        // Only a full (non-sample) guide that is on disk waits for the map engine. Samples,
        // undownloaded guides and guides with the engine already running populate at once.
        if (purchasedGuide != null && !purchasedGuide.isDownloadSample
                && guideDownloadManager.isPurchaseDownloaded(gid)) {
            if (SKMaps.getInstance().isSKMapsInitialized() == false) {
                // The dialog is built here but not shown. onMapInitializeStarted shows it and
                // onMapInitializeFinished dismisses it, so those callbacks depend on this field
                // being set first.
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.text_initializing));
                progressDialog.setCancelable(false);

                mapInitializer.initialize(this);
            } else {
                populateView();
            }
        } else {
            populateView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregisterAnnotatedReceiver(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Layout sizes are only known once the window has focus, so the drawer margin and blurred
        // background are computed here, not in onCreate.
        if (hasFocus) {
            setDrawerMargin();
            updateDrawerBackground();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling first stops Picasso from delivering a cover into views whose bitmaps are
        // about to be recycled below.
        Picasso.with(this).cancelRequest(coverTarget);
        if (rotationSet != null) {
            rotationSet.cancel();
        }

        // The casts assume both images were set through setImageBitmap, as coverTarget and
        // updateDrawerBackground do. Clearing the drawable after recycling stops the view from
        // drawing a recycled bitmap.
        BitmapDrawable coverDrawable = (BitmapDrawable) coverView.getDrawable();
        if (coverDrawable != null) {
            coverDrawable.getBitmap().recycle();
            coverView.setImageDrawable(null);
        }
        BitmapDrawable blurredDrawable = (BitmapDrawable) blurredView.getDrawable();
        if (blurredDrawable != null) {
            blurredDrawable.getBitmap().recycle();
            blurredView.setImageDrawable(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {

        case android.R.id.home:
            // Up navigation ends the screen with the fixed result code 110. Back pressed goes
            // through the base class and does not set it.
            setResult(110);
            finish();
            retValue = true;
            break;

        default:
            retValue = super.onOptionsItemSelected(item);
            break;
        }
        return retValue;
    }

    @Override
    public void onMapInitializeStarted() {
        progressDialog.show();
    }

    @Override
    public void onMapInitializeFinished(int status) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        populateView();
    }

    private void populateView() {

        // Unlike the check in onResume, this does not exclude samples, so a downloaded sample is
        // also read from the download manager.
        boolean isDownloaded = purchasedGuide != null && guideDownloadManager.isPurchaseDownloaded(gid);
        if (isDownloaded) {
            guide = guideDownloadManager.getPurchasedGuide(gid);
            dbGuide = guideManager.selectGuideByGid(gid);
        } else {
            guide = guideManager.selectGuideByGid(gid);
            dbGuide = guide;
        }

        // Every line from here dereferences guide, so both lookups above must return a row for
        // this gid.
        getSupportActionBar().setTitle(guide.name);

        // Registered on every populate. It keeps the blurred background and the action bar state
        // in step with the scroll offset.
        scrollView.setOnScrollChangedListener(this);
        titlePreloadView.setText(guide.name);
        locationPreloadView.setText(guide.locationsStr);

        // The gears spin until the cover arrives and preloadView is hidden. Gear 2 turns backwards
        // starting 30 degrees offset (390 to 30), and gear 3 turns backwards from 0. A set left
        // from an earlier resume stops first.
        if (rotationSet != null) {
            rotationSet.cancel();
        }
        rotationSet = new AnimatorSet();

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(gear1PreloadView, "rotation", 0f, 360f);
        anim1.setDuration(10000L);
        anim1.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(gear2PreloadView, "rotation", 390f, 30f);
        anim2.setDuration(7500L);
        anim2.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator anim3 = ObjectAnimator.ofFloat(gear3PreloadView, "rotation", 360f, 0f);
        anim3.setDuration(7500L);
        anim3.setRepeatCount(ObjectAnimator.INFINITE);

        rotationSet.playTogether(anim1, anim2, anim3);
        rotationSet.setInterpolator(new LinearInterpolator());
        rotationSet.start();

        // The cover is decoded at screen size, for example 1080x1920, and centre-cropped to fill
        // it. RGB_565 uses 2 bytes per pixel instead of 4, and skipMemoryCache keeps the
        // full-screen bitmap out of Picasso's cache.
        Point p = MiscUtils.getScreenSize(this);

        if (purchasedGuide != null && guideDownloadManager.isPurchaseDownloaded(gid)) {
            // If the guide is downloaded, get the bitmap from the file.
            File coverFile = mediaManager.getMediaForGuide(gid, guide.coverId);

            Picasso.with(getApplicationContext()).load(coverFile).config(Bitmap.Config.RGB_565).resize(p.x, p.y)
                    .centerCrop().skipMemoryCache().into(coverTarget);
        } else {
            // Get the cover bitmap from the server, by its url.
            Picasso.with(getApplicationContext()).load(guide.coverUrl).config(Bitmap.Config.RGB_565)
                    .resize(p.x, p.y).centerCrop().skipMemoryCache().into(coverTarget);
        }

        titleView.setText(guide.name);
        locationView.setText(guide.locationsStr);
        purchaseLanguage.setText(guide.language);
        purchaseLocationView.setText(guide.locationsStr);
        purchaseUserView.setText(dbGuide.authorStr);
        // Length is printed with one decimal, and summaryTime is divided by 60 before printing. A
        // summaryTime of 90 therefore shows as "1.5".
        purchaseStatsView.setText(getString(R.string.purchase_summary, String.format("%.1f", guide.summaryLength),
                String.format("%.1f", guide.summaryTime / 60.0f)));
        purchaseStorageView.setText(StringUtils.formatAsDataSize(guide.summarySize));
        descriptionView.setText(guide.description);

        // A downloaded guide takes its rating and comment count from the database row, not from
        // the downloaded copy.
        if (isDownloaded) {
            ratingView.setRating(dbGuide.ratingScore);
            btnComments.setText(getString(R.string.button_comments, dbGuide.ratingComments));
        } else {
            ratingView.setRating(guide.ratingScore);

            btnComments.setText(getString(R.string.button_comments, guide.ratingComments));
        }

        if (purchasedGuide != null && guideDownloadManager.isPurchaseDownloaded(gid)) {

            // An owned, downloaded guide hides the stats and preview and shows the content
            // buttons. The action shows a price for a sample and start for a full guide.
            ViewUtils.setGone(true, statsView, btnPreview);
            ViewUtils.setGone(false, buttonsView);

            if (purchasedGuide.isDownloadSample) {
                setPrice();
            } else {
                setStart();
            }
        } else {
            ViewUtils.setGone(false, btnPreview);
            ViewUtils.setGone(true, buttonsView);

            // findMax over the five summary counts is 0 only when every count is 0; length is
            // truncated to int first. In that case the whole stats block is hidden.
            boolean isSummaryEmpty = MiscUtils.findMax((int) guide.summaryLength, guide.summaryPhotos,
                    guide.summaryPois, guide.summaryStories, guide.summaryVideos) == 0;

            if (isSummaryEmpty) {
                ViewUtils.setGone(true, statsView);
            } else {

                durationView.setText(getString(R.string.duration,
                        String.format("%.1f", guide.summaryLength),
                        String.format("%.1f", guide.summaryTime / 60.0f)));
                // Duration always uses a fixed bar ratio of 0.3. The other rows scale by count
                // over 50, so 25 photos gives 0.5 and 75 gives 1.5; nothing here caps the value.
                durationView.setRatio(0.3f);
                // Each row is hidden on its own when its count is zero, so the block shows only
                // the non-empty rows.
                ViewUtils.setGone(guide.summaryLength == 0, durationView);

                photosView.setText(LanguageUtils.getQuantityString(this, R.plurals.photos, guide.summaryPhotos));
                photosView.setRatio(guide.summaryPhotos / 50.0f);
                ViewUtils.setGone(guide.summaryPhotos == 0, photosView);

                storiesView.setText(LanguageUtils.getQuantityString(this, R.plurals.stories, guide.summaryStories));
                storiesView.setRatio(guide.summaryStories / 50.0f);
                ViewUtils.setGone(guide.summaryStories == 0, storiesView);

                videosView.setText(LanguageUtils.getQuantityString(this, R.plurals.videos, guide.summaryVideos));
                videosView.setRatio(guide.summaryVideos / 50.0f);
                ViewUtils.setGone(guide.summaryVideos == 0, videosView);

                locationsView.setText(LanguageUtils.getQuantityString(this, R.plurals.locations, guide.summaryPois));
                locationsView.setRatio(guide.summaryPois / 50.0f);
                ViewUtils.setGone(guide.summaryPois == 0, locationsView);

                ViewUtils.setGone(false, statsView);
            }
            setPrice();
        }

        // The buy button has no click flag in its @InjectView, so its listener is attached here.
        // It then serves as both the purchase and the start action.
        buyButton.setOnClickListener(this);

        // The status label is derived from purchasedGuide, which can be null, and is reported with
        // every open.
        String guideType = analyticManager.getGuideStatus(purchasedGuide);
        analyticManager.guideOpened(guideType, guide.gid);
    }

    private void setPrice() {
        actionView.setImageResource(R.drawable.button_cartpurchase);
        // The price is printed with two decimals next to a currency drawable, so 4.5 shows as
        // "4.50".
        actionTitleView.setText(String.format("%.2f", guide.price));
        actionTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.macro_euro, 0, 0, 0);
    }

    private void setStart() {
        actionView.setImageResource(R.drawable.button_start);
        actionTitleView.setText(R.string.text_start);
        // Zeros remove the currency drawable that setPrice may have set earlier.
        actionTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    private void setDrawerMargin() {
        // The cover's height stands in for the screen height. The drawer's top margin is that
        // height minus the bottom edge of the location line minus the visible strip. For example
        // 1920 - 1500 - 201 = 219 px.
        int screenHeight = coverView.getHeight();

        float locationBottom = locationView.getTop() + locationView.getHeight();

        int marginTop = (int) (screenHeight - locationBottom - drawerVisibleHeight);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) drawerView.getLayoutParams();
        // The margin is written into the drawer's existing layout params object and no new params
        // are set.
        params.setMargins(0, marginTop, 0, 0);
    }

    private void updateDrawerBackground() {

        // The null check makes this run its body only once per cover. Focus changes after that do
        // not blur again until onBitmapLoaded clears the field.
        if (coverBitmap == null) {
            // The bitmap is captured from the cover view as drawn, so the cover must already be
            // set. It can still be null, and the next call tries again.
            coverBitmap = BitmapUtils.getBitmapFromView(coverView);

            if (coverBitmap != null) {
                StackBlurManager blurManager = new StackBlurManager(coverBitmap);
                // The 3dp radius (9 px at density 3.0) and the drawer_end colour are passed to the
                // blur. The result becomes the drawer background.
                int radius = ResourceUtils.dpToPx(this, 3);
                Bitmap blurredBitmap = blurManager.process(radius, getResources().getColor(R.color.drawer_end));
                blurredView.setImageBitmap(blurredBitmap);

                // The blurred image is offset by the strip height plus the current scroll, the
                // same formula onScrollChanged uses, so it starts aligned if the content is
                // already scrolled.
                int scrollValue = (int) ViewHelper.getScrollY(scrollView);
                blurredView.scrollY(drawerVisibleHeight + scrollValue);
            }
        }
    }

    @Override
    public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
        // t is the new vertical offset. The background follows every vertical change;
        // horizontal-only changes are ignored.
        if (t != oldt) {
            blurredView.scrollY(drawerVisibleHeight + t);
        }

        // At offset 0 the large title and location show and the action bar is hidden. At any
        // positive offset this is reversed. They are made invisible, not gone, so the layout does
        // not jump.
        if (t != oldt && t == 0) {
            getSupportActionBar().hide();
            ViewUtils.setInvisible(false, titleView, locationView);
        } else if (t != oldt && t > 0) {
            getSupportActionBar().show();
            ViewUtils.setInvisible(true, titleView, locationView);
        }
    }

    /**
     * Bound to the main thread's looper because the activity is created there, so the scroll runs
     * on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isOpenPanel) {
                // Scrolls down 65% of the screen height to open the panel; a 1920 px screen
                // scrolls to 1248.
                scrollView.scrollTo(0, (int) (MiscUtils.getScreenSize(GuideActivity.this).y * 0.65));
            }
            // Only message 2, the one onBitmapLoaded sends, closes the flag, so the open-scroll
            // happens once.
            if (msg.what == 2 && isOpenPanel) {
                isOpenPanel = false;
            }
        }
    };

    /**
     * Kept in a field because Picasso holds Targets only weakly; a local target could be collected
     * before the cover arrives. The same object is used to cancel in onDestroy.
     */
    private Target coverTarget = new Target() {

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

            // The order matters: the cover must be set before coverBitmap is cleared and the blur
            // redone, because updateDrawerBackground captures whatever the cover view shows.
            coverView.setImageBitmap(bitmap);
            coverBitmap = null;
            updateDrawerBackground();
            // The 400 ms delay gives the new cover and blurred background time to draw before the
            // handler scrolls the panel open.
            handler.sendEmptyMessageDelayed(2, 400);
            ViewUtils.setGone(true, preloadView);
            // rotationSet is always non-null here, because populateView creates it before
            // requesting the cover.
            rotationSet.cancel();
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
        }
    };

    @Override
    public void onClick(View view) {

        int id = view.getId();
        switch (id) {
        // There are three cases. A downloaded sample asks to confirm buying the full guide. An
        // owned full guide opens the player. No purchase record opens the buy screen for a result.
        case R.id.buy_button:
            if (purchasedGuide != null) {
                if (purchasedGuide.isDownloadSample) {
                    dialogFactory.showPurchaseDialog(new DialogFactory.YesListener() {

                        @Override
                        public void onYesSelected() {
                            purchaseGuide();
                        }
                    }, String.format(
                            getString(R.string.alert_buy),
                            purchasedGuide.guide.name,
                            LanguageUtils.getQuantityString(this, R.plurals.credits,
                                    purchasedGuide.guide.price)));
                    // The cart click is logged when the dialog appears, whatever the user then
                    // picks.
                    String guideType = analyticManager.getGuideStatus(purchasedGuide);
                    analyticManager.guideCartClick(guideType, gid);
                } else {
                    Intent intent = PlayerActivity.getIntent(GuideActivity.this, gid);
                    startActivity(intent);
                }
            } else {
                String guideType = analyticManager.getGuideStatus(purchasedGuide);
                analyticManager.guideCartClick(guideType, gid);
                // Request code 111 is matched in onActivityResult, where a successful buy closes
                // this screen too.
                Intent intent = BuyActivity.getIntent(GuideActivity.this, gid, coverBitmap);
                startActivityForResult(intent, 111);
            }
            break;
        case R.id.button_preview:
            String guideType = analyticManager.getGuideStatus(purchasedGuide);
            analyticManager.guideMapClick(guideType, guide.gid);
            Intent intent = PreviewMapActivity.getIntent(GuideActivity.this, gid);
            startActivity(intent);
            break;
        case R.id.button_map:
            guideType = analyticManager.getGuideStatus(purchasedGuide);
            analyticManager.guideMapClick(guideType, guide.gid);
            // With no purchase record this button does nothing beyond the analytics call. It is
            // hidden in that state by populateView anyway.
            if (purchasedGuide != null) {
                if (purchasedGuide.isDownloadSample) {
                    intent = SampleMapActivity.getIntent(GuideActivity.this, gid, null);
                    startActivity(intent);
                } else {
                    intent = MapActivity.getIntent(GuideActivity.this, gid, null);
                    startActivity(intent);
                }
            }
            break;
        case R.id.button_interest:
            intent = InterestActivity.getIntent(this, gid, coverBitmap);
            startActivity(intent);
            break;
        case R.id.button_impression:
            intent = ImpressionActivity.getIntent(this, gid, coverBitmap);
            // Request code 0 is not handled in onActivityResult, so any result from this screen is
            // ignored.
            startActivityForResult(intent, 0);
            break;
        case R.id.description:
            intent = DescriptionActivity.getIntent(this, gid, coverBitmap);
            startActivity(intent);
            break;
        case R.id.button_developer_info:
            intent = DeveloperActivity.getIntent(this, coverBitmap, guide.authorId, dbGuide.authorStr);
            startActivityForResult(intent, 0);
            break;
        case R.id.button_related:
            intent = RelatedActivity.getIntent(this, gid, coverBitmap);
            startActivity(intent);
            break;
        case R.id.button_comments:
            intent = CommentsActivity.getIntent(this, coverBitmap, gid);
            startActivityForResult(intent, 113);
            break;
        case R.id.preload:
            // Tapping the loading overlay asks to cancel, and a yes closes the screen.
            dialogFactory.showCancelUploadDialog(new DialogFactory.YesListener() {

                @Override
                public void onYesSelected() {
                    finish();
                }
            });
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 111 passes a successful buy back up and closes this screen. 113 passes success on but
        // keeps the screen open. Other codes, including 0, are ignored.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (requestCode == 113 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
        }
    }

    private void purchaseGuide() {
        // A null session sends the user to log in instead of buying. The purchase task runs only
        // with a session.
        if (prefsManager.getSession() == null) {
            showLoginPlaceholder();
        } else {

            AsyncTaskResultListener<PurchaseTransaction> purchaseResultListener = new AsyncTaskResultListener<PurchaseTransaction>() {
                @Override
                public void onAsyncTaskSuccess(PurchaseTransaction tr) {
                    String guideType = analyticManager.getGuideStatus(purchasedGuide);
                    analyticManager.guidePurchaseSuccess(guideType, gid);
                    // The extra is added to this activity's own intent, which is then returned as
                    // the result data, so the caller gets the gid it should scroll to.
                    getIntent().putExtra("scroll_to_gid", gid);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }

                @Override
                public void onAsyncTaskFailure(Exception e, int responseCode, List<RequestError> errors) {
                    // A 400 response is treated as too few credits and offers the store. Any other
                    // failure shows the server's error list.
                    if (responseCode == 400) {
                        dialogFactory.showCreditsNotEnoughDialog(guide.name, new DialogFactory.YesNoListener() {
                            @Override
                            public void onYesSelected() {
                                showAvailableProducts();
                                analyticManager.buyCreditsFromAlert();
                            }

                            @Override
                            public void onNoSelected() {
                                analyticManager.cancelCreditsFromAlert();
                            }
                        });
                    } else {
                        dialogFactory.showErrorDialog(errors);
                    }
                }
            };
            new PurchaseGuideTask(this, gid, purchaseResultListener).execute();
        }
    }

    private void showLoginPlaceholder() {
        // The current content view is captured as a bitmap and handed to the login screen.
        Bitmap bitmap = BitmapUtils.getBitmapFromView(getWindow().getDecorView().findViewById(android.R.id.content));
        Intent intent = LoginPlaceholderActivity.getIntent(this, bitmap);
        startActivity(intent);
    }
}
