/*
 * Caches the views of one guide row, each injected by id from the row view given to the
 * constructor. The holder also carries two plain fields that injection does not touch, so the
 * binding code can keep per-row state next to the views.
 */
package me.guide4.app.ui.adapter.tag;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import me.guide4.app.R;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;

public class GuideRowTag extends ViewHolder {

    @InjectView(id = R.id.front_clickable)
    public LinearLayout frontClickableView;
    @InjectView(id = R.id.title)
    public TextView titleView;
    @InjectView(id = R.id.image)
    public ImageView imageView;
    @InjectView(id = R.id.frame)
    public ImageView frameView;
    @InjectView(id = R.id.location)
    public TextView locationView;
    @InjectView(id = R.id.language)
    public TextView languageView;
    @InjectView(id = R.id.price)
    public TypefaceTextView priceView;
    @InjectView(id = R.id.rating)
    public RatingBar ratingView;
    @InjectView(id = R.id.comments)
    public TextView commentsView;
    @InjectView(id = R.id.trash)
    public ImageView trashImageView;
    @InjectView(id = R.id.percent)
    public TextView percentView;
    @InjectView(id = R.id.image_extra)
    public ImageView imageExtraView;

    /**
     * Not injected; stays 0 until assigned.
     */
    public int gid;
    /**
     * Not injected; stays false until assigned.
     */
    public boolean isCanBeDeleted;

    public GuideRowTag(View view) {
        super(view);
    }

}
