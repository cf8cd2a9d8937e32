/*
 * Caches the category image, main image, title and description of one interest row. The views are
 * injected by id from the row view passed to the constructor.
 */
package me.guide4.app.ui.adapter.tag;

import android.view.View;
import android.widget.ImageView;

import me.guide4.app.R;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;

public class InterestRowTag extends ViewHolder {

    @InjectView(id = R.id.category)
    public ImageView categoryView;
    @InjectView(id = R.id.image)
    public ImageView imageView;
    @InjectView(id = R.id.title)
    public TypefaceTextView titleView;
    @InjectView(id = R.id.description)
    public TypefaceTextView descriptionView;

    public InterestRowTag(View view) {
        super(view);
    }

}
