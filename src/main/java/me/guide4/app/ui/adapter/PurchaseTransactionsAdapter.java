/*
 * Shows purchase transactions from a cursor. The droidparts EntityCursorAdapter hands bindView a
 * PurchaseTransaction built from the current row. newView inflates the row layout and attaches a
 * PurchaseTransactionRowTag, and bindView reads that tag back. Each row shows the amount, the
 * relative purchase time, an optional guide name and a masked thumbnail.
 */
package me.guide4.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import me.guide4.app.R;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.entity.PurchaseTransaction;
import me.guide4.app.ui.adapter.tag.PurchaseTransactionRowTag;
import me.guide4.app.util.StringUtils;

import org.droidparts.adapter.cursor.EntityCursorAdapter;

public class PurchaseTransactionsAdapter extends EntityCursorAdapter<PurchaseTransaction> {

    private MaskTransform maskTransform;

    public PurchaseTransactionsAdapter(Context context) {
        super(context, PurchaseTransaction.class);

        // One mask transform is shared by every row's thumbnail.
        maskTransform = new MaskTransform(context, R.drawable.mask_purchase_cell);
    }

    @Override
    public void bindView(Context context, View view, PurchaseTransaction item) {
        PurchaseTransactionRowTag tag = (PurchaseTransactionRowTag) view.getTag();

        tag.amountView.setText(StringUtils.formatAsAmount(item.amount));

        // The time is relative to now, producing text such as "2 hours ago".
        CharSequence date = DateUtils.getRelativeTimeSpanString(item.purchasedOn.getTime());
        tag.dateView.setText(date);

        // A null or empty guide name hides the view with GONE, so it also takes no space.
        if (!TextUtils.isEmpty(item.guideName)) {
            tag.nameView.setVisibility(View.VISIBLE);
            tag.nameView.setText(item.guideName);
        } else {
            tag.nameView.setVisibility(View.GONE);
        }

        // Rows without a thumbnail URL start no image load.
        if (!TextUtils.isEmpty(item.thumbUrl)) {
            // Unlike the pager adapters, this load keeps Picasso's memory cache, and it is resized
            // to the producer image dimens before masking.
            Picasso.with(getContext()).load(item.thumbUrl)
                    .config(Bitmap.Config.RGB_565)
                    .resizeDimen(R.dimen.purchased_guide_producer_image_width, R.dimen.purchased_guide_producer_image_height)
                    .transform(maskTransform)
                    .centerCrop().noFade().into(tag.imageView);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = getLayoutInflater().inflate(R.layout.purchase_transaction_row, null);

        PurchaseTransactionRowTag tag = new PurchaseTransactionRowTag(v);
        v.setTag(tag);

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so none can be clicked or selected.
        return false;
    }
}
