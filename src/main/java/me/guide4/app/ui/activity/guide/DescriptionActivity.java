/*
 * Shows the name and description of one guide. populateView reads the guide from one of two
 * stores: the downloaded copy when the guide has a purchase record and its download is present,
 * otherwise the record in the guide database. The name becomes the action-bar title and the
 * description fills the text view.
 */
package me.guide4.app.ui.activity.guide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

public class DescriptionActivity extends AbstractBlurActivity {

    @InjectBundleExtra(key = "gid")
    private int gid;
    @InjectDependency
    private GuideManager guideManager;
    @InjectDependency
    private GuideDownloadManager guideDownloadManager;
    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;

    @InjectView(id = R.id.content_text)
    private TypefaceTextView descriptionView;

    public static Intent getIntent(Context ctx, int gid, Bitmap coverImage) {
        Intent i = new Intent(ctx, DescriptionActivity.class);
        i.putExtra("cover_image", coverImage);
        i.putExtra("gid", gid);
        return i;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_description;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(R.drawable.ic_actionbar_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        populateView();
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

    private void populateView() {
        PurchasedGuide purchasedGuide = purchasedGuideManager.selectPurchasedGuide(gid);
        Guide guide;
        // Both conditions are needed. Example: a guide that is purchased but not yet downloaded
        // falls through to selectGuideByGid, as does any guide with no purchase record.
        if (purchasedGuide != null && guideDownloadManager.isPurchaseDownloaded(gid)) {
             guide = guideDownloadManager.getPurchasedGuide(gid);
        } else {
            guide = guideManager.selectGuideByGid(gid);
        }

        // guide is used without a null check, so whichever lookup ran must return a guide for this
        // gid.
        getSupportActionBar().setTitle(guide.name);
        descriptionView.setText(guide.description);
    }
}
