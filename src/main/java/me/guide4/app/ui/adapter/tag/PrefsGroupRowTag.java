/*
 * Holds the title and prefix text views of one prefs group row, injected by id from the row view
 * passed to the constructor.
 */
package me.guide4.app.ui.adapter.tag;

import android.view.View;
import android.widget.TextView;

import me.guide4.app.R;

import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;

public class PrefsGroupRowTag extends ViewHolder {

    @InjectView(id = R.id.title)
    public TextView titleView;
    @InjectView(id = R.id.prefix)
    public TextView prefixView;

    public PrefsGroupRowTag(View view) {
        super(view);
    }

}
