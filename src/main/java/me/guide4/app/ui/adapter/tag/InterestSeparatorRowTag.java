/*
 * Keeps the single title view of a separator row, injected by id from the row view given to the
 * constructor.
 */
package me.guide4.app.ui.adapter.tag;

import android.view.View;

import me.guide4.app.R;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;

public class InterestSeparatorRowTag extends ViewHolder {

    @InjectView(id = R.id.title)
    public TypefaceTextView titleView;

    public InterestSeparatorRowTag(View view) {
        super(view);
    }

}
