/*
 * Holds four image views and four frame layouts of one impression row, with image_view_N and
 * type_view_N forming slot N. All eight are injected by id from the row view. It follows the same
 * pattern as the three-slot ImpressionRowTag, with a fourth slot added.
 */
package me.guide4.app.ui.adapter.tag;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.guide4.app.R;

import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;

public class Impression4RowTag extends ViewHolder {

    @InjectView(id = R.id.image_view_1)
    public ImageView imageView1;
    @InjectView(id = R.id.image_view_2)
    public ImageView imageView2;
    @InjectView(id = R.id.image_view_3)
    public ImageView imageView3;
    @InjectView(id = R.id.image_view_4)
    public ImageView imageView4;
    @InjectView(id = R.id.type_view_1)
    public FrameLayout typeView1;
    @InjectView(id = R.id.type_view_2)
    public FrameLayout typeView2;
    @InjectView(id = R.id.type_view_3)
    public FrameLayout typeView3;
    @InjectView(id = R.id.type_view_4)
    public FrameLayout typeView4;

    /**
     * Injection happens in the super constructor, so the fields can be used as soon as this
     * returns.
     */
    public Impression4RowTag(View view) {
        super(view);
    }

}
