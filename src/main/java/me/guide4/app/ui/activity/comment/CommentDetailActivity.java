/*
 * Shows the full text of one comment, passed as the "comment" extra, in a text view of its own
 * layout, with an up button that closes the screen.
 */
package me.guide4.app.ui.activity.comment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectView;

public class CommentDetailActivity extends AbstractBlurActivity {

    /**
     * Injected from the "comment" extra; the text shown is exactly this string.
     */
    @InjectBundleExtra(key = "comment")
    private String comment;

    @InjectView(id = R.id.content_text)
    private TypefaceTextView descriptionView;

    public static Intent getIntent(Context ctx, String comment, Bitmap coverImage) {
        Intent i = new Intent(ctx, CommentDetailActivity.class);
        i.putExtra("cover_image", coverImage);
        i.putExtra("comment", comment);
        return i;
    }

    /**
     * The layout returned here must contain the content_text view that descriptionView is injected
     * from.
     */
    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_comment_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(R.drawable.ic_actionbar_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // populateView needs both descriptionView and comment set, so it runs after super.onCreate
        // rather than before it.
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
        descriptionView.setText(comment);
    }
}
