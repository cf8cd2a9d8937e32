/*
 * Shows payment transactions from a database cursor, one row each with the formatted amount and
 * how long ago the purchase was made.
 */
package me.guide4.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import me.guide4.app.R;
import me.guide4.app.model.entity.PaymentTransaction;
import me.guide4.app.ui.adapter.tag.PaymentTransactionRowTag;
import me.guide4.app.util.StringUtils;

import org.droidparts.adapter.cursor.EntityCursorAdapter;

public class PaymentTransactionsAdapter extends EntityCursorAdapter<PaymentTransaction> {

	public PaymentTransactionsAdapter(Context ctx) {
		super(ctx, PaymentTransaction.class);
	}

	@Override
	public void bindView(Context context, View view, PaymentTransaction item) {
		// The tag is set in newView, so every view passed here already carries it.
		PaymentTransactionRowTag ptTag = (PaymentTransactionRowTag) view.getTag();

		ptTag.amountView.setText(StringUtils.formatAsAmount(item.amount));
		
		// The span is measured from now, as in "3 hours ago".
		CharSequence date = DateUtils.getRelativeTimeSpanString(item.purchasedOn.getTime());
		
		ptTag.dateView.setText(date);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = getLayoutInflater().inflate(R.layout.payment_transaction_row, null);
		PaymentTransactionRowTag ptTag = new PaymentTransactionRowTag(v);
		v.setTag(ptTag);
		return v;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are for display only; none can be clicked.
		return false;
	}

}
