/*
 * Shows each credit pack as a list row with its title and price. Row views are recycled, and their
 * child views are cached in a CreditRowTag.
 */
package me.guide4.app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.guide4.app.R;
import me.guide4.app.model.CreditPack;
import me.guide4.app.ui.adapter.tag.CreditRowTag;

import org.droidparts.adapter.widget.ArrayAdapter;

public class CreditsAdapter extends ArrayAdapter<CreditPack> {

    public CreditsAdapter(Context ctx, List<CreditPack> objects) {
        super(ctx, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CreditRowTag tag;
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.credit_list_row, null);
            tag = new CreditRowTag(convertView);
            convertView.setTag(tag);
        } else {
            tag = (CreditRowTag) convertView.getTag();
        }
        CreditPack credit = getItem(position);
        // Every occurrence of a fixed parenthesized label is removed from the title before
        // display. A title without the label is shown unchanged.
        String title = credit.getTitle().replace("(Guide4Me)","");
        tag.titleView.setText(title);
        // The price is shown after a dash separator, as a continuation of the title.
        tag.priceView.setText(" - " + credit.getPrice());
        return convertView;
    }
}
