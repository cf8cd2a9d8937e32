/*
 * A TextView that applies a custom typeface through TypefaceHelper, either from XML attributes
 * when inflated or by name at runtime.
 */
package me.guide4.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import me.guide4.app.ui.widget.helper.TypefaceHelper;

public class TypefaceTextView extends TextView {

    /**
     * This code-only constructor applies no custom typeface. Call setTypeface(String) to set one.
     */
    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceHelper.setCustomTypeface(this, context, attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypefaceHelper.setCustomTypeface(this, context, attrs);
    }

    /**
     * This overload takes a typeface name rather than a Typeface object and hands it to
     * TypefaceHelper with the view's context.
     */
    public void setTypeface(String typefaceName) {
        TypefaceHelper.setCustomTypeface(this, typefaceName, getContext());
    }


}
