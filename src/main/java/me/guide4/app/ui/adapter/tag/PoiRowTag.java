/*
 * Caches the type frame, title text and image of one Poi row, all injected by id from the row view
 * given to the constructor.
 */
package me.guide4.app.ui.adapter.tag;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.guide4.app.R;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;

public class PoiRowTag extends ViewHolder {

    @InjectView(id = R.id.type)
    public FrameLayout typeView;
    @InjectView(id = R.id.title)
    public TypefaceTextView titleView;
    @InjectView(id = R.id.image)
    public ImageView imageView;

    public PoiRowTag(View view) {
        super(view);
    }

}
