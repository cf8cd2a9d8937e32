/*
 * Base activity that builds its screen from a main layout plus an optional child layout placed in
 * R.id.container. It then paints that container with a blurred, tinted copy of a cover image. The
 * layout is set in onPreInject, ahead of droidparts injection, so injected views such as
 * contentView exist by onCreate. The cover comes from the optional "cover_image" extra, or from
 * MediaManager's default when absent. Subclasses customise this through getMainLayoutResourceId,
 * getLayoutResourceId and isBlurred.
 */
package me.guide4.app.ui.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import me.guide4.app.R;
import me.guide4.app.graphics.StackBlurManager;
import me.guide4.app.persist.file.MediaManager;

import org.droidparts.activity.support.v7.ActionBarActivity;
import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.util.ResourceUtils;

public abstract class AbstractBlurActivity extends ActionBarActivity {

    @InjectBundleExtra(key = "cover_image", optional = true)
    protected Bitmap coverImage;

    @InjectDependency
    private MediaManager mediaManager;

    @InjectView(id = R.id.container)
    private View contentView;

    @Override
    public void onPreInject() {
        setContentView(getMainLayoutResourceId());

        int layoutId = getLayoutResourceId();
        // A child layout id of 0 means no child layout, so nothing is inflated into the container.
        if (layoutId != 0) {
            FrameLayout container = (FrameLayout) findViewById(R.id.container);
            // Passing attachToRoot true adds the inflated views straight into the container frame.
            getLayoutInflater().inflate(layoutId, container, true);
        }
    }

    protected int getMainLayoutResourceId() {
        return R.layout.abstract_base;
    }

    protected int getLayoutResourceId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isBlurred()) {
            StackBlurManager sm;
            if (coverImage != null) {
                sm = new StackBlurManager(coverImage);
            } else {
                sm = new StackBlurManager(mediaManager.getDefaultCoverImage());
            }

            // The blur radius is 3dp converted to pixels, e.g. roughly 6 px on a density-2 screen.
            int radius = ResourceUtils.dpToPx(this, 3);
            Bitmap blurredBitmap = sm.process(radius, getResources().getColor(R.color.overlay_color));
            Drawable drawable = new BitmapDrawable(getResources(), blurredBitmap);
            // View.setBackground exists only from API 16, so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView.setBackground(drawable);
            } else {
                contentView.setBackgroundDrawable(drawable);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only a bitmap that came from the intent extra is recycled; the MediaManager default is
        // left alone. The field is nulled so it is not reused after recycling.
        if (isBlurred() && coverImage != null) {
            coverImage.recycle();
            coverImage = null;
        }
        super.onDestroy();
    }

    /**
     * Subclasses return false to skip both the background blur and the cover recycling in
     * onDestroy.
     */
    public boolean isBlurred() {
        return true;
    }
}
