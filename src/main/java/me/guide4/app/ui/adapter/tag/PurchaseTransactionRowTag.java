/*
 * Caches the image, name, date and amount views of one purchase transaction row. Each is injected
 * by id from the row view given to the constructor.
 */
package me.guide4.app.ui.adapter.tag;

import android.view.View;
import android.widget.ImageView;

import me.guide4.app.R;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;

public class PurchaseTransactionRowTag extends ViewHolder {

    @InjectView(id = R.id.image)
    public ImageView imageView;
    @InjectView(id = R.id.name)
    public TypefaceTextView nameView;
    @InjectView(id = R.id.date)
    public TypefaceTextView dateView;
    @InjectView(id = R.id.amount)
    public TypefaceTextView amountView;

    public PurchaseTransactionRowTag(View view) {
        super(view);
    }

}
