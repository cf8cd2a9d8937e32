/*
 * Holds three image views and three frame layouts of an impression row, where image_view_N and
 * type_view_N share slot N. All six are injected by id from the row view handed to the
 * constructor.
 */
package me.guide4.app.ui.adapter.tag;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.guide4.app.R;

import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;

public class ImpressionRowTag extends ViewHolder {

    @InjectView(id = R.id.image_view_1)
    public ImageView imageView1;
    @InjectView(id = R.id.image_view_2)
    public ImageView imageView2;
    @InjectView(id = R.id.image_view_3)
    public ImageView imageView3;
    @InjectView(id = R.id.type_view_1)
    public FrameLayout typeView1;
    @InjectView(id = R.id.type_view_2)
    public FrameLayout typeView2;
    @InjectView(id = R.id.type_view_3)
    public FrameLayout typeView3;

    public ImpressionRowTag(View view) {
        super(view);
    }

}
