/*
 * Button that, right after construction, passes itself, its context and its XML attributes to
 * TypefaceHelper.setCustomTypeface.
 */
package me.guide4.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import me.guide4.app.ui.widget.helper.TypefaceHelper;

/**
 * Button whose font comes from TypefaceHelper, like TypefaceTextView.
 */
public class TypefaceButton extends Button {

    public TypefaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceHelper.setCustomTypeface(this, context, attrs);
    }
}
