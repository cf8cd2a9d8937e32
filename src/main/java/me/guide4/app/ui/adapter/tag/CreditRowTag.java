/*
 * Keeps the title and price text views of one credit row, injected by id from the row view passed
 * to the constructor.
 */
package me.guide4.app.ui.adapter.tag;

import android.view.View;

import me.guide4.app.R;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;

public class CreditRowTag extends ViewHolder {

    @InjectView(id = R.id.title)
    public TypefaceTextView titleView;
    @InjectView(id = R.id.price)
    public TypefaceTextView priceView;

    public CreditRowTag(View view) {
        super(view);
    }

}
