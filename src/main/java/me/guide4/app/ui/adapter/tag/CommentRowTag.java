/*
 * Caches the views of one comment row: author, text, rating bar, date and indicator image. Each is
 * injected by id from the row view when the holder is built, so a recycled row is bound without
 * searching it again.
 */
package me.guide4.app.ui.adapter.tag;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import me.guide4.app.R;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;

public class CommentRowTag extends ViewHolder {

    @InjectView(id = R.id.author)
    public TextView authorView;
    @InjectView(id = R.id.text)
    public TypefaceTextView textView;
    @InjectView(id = R.id.rating)
    public RatingBar ratingView;
    @InjectView(id = R.id.date)
    public TextView dateView;
    @InjectView(id = R.id.indicator)
    public ImageView indicatorView;

    public CommentRowTag(View view) {
        super(view);
    }

}
