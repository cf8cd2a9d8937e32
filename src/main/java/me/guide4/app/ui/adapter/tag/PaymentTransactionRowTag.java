/*
 * Holds the date and amount text views of one payment transaction row, injected by id from the row
 * view given to the constructor.
 */
package me.guide4.app.ui.adapter.tag;

import android.view.View;

import me.guide4.app.R;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;

public class PaymentTransactionRowTag extends ViewHolder {

    @InjectView(id = R.id.date)
    public TypefaceTextView dateView;
    @InjectView(id = R.id.amount)
    public TypefaceTextView amountView;

    public PaymentTransactionRowTag(View view) {
        super(view);
    }

}
