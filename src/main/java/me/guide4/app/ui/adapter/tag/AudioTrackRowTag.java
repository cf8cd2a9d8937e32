/*
 * Holds the three text views of one audio track row: title, poi and time. The droidparts
 * ViewHolder constructor injects them by id from the row view, so an adapter can reuse them.
 */
package me.guide4.app.ui.adapter.tag;

import android.view.View;

import me.guide4.app.R;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;

public class AudioTrackRowTag extends ViewHolder {

    @InjectView(id = R.id.title)
    public TypefaceTextView titleView;
    @InjectView(id = R.id.poi)
    public TypefaceTextView poiView;
    @InjectView(id = R.id.time)
    public TypefaceTextView timeView;

    public AudioTrackRowTag(View view) {
        super(view);
    }

}
