/*
 * Applies a typeface, chosen by name, to a TextView; one entry point reads the name from the
 * view's layout attributes, the other takes it directly, and both resolve it through
 * TypefaceCache.
 */
package me.guide4.app.ui.widget.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import me.guide4.app.R;

public class TypefaceHelper {

    public static void setCustomTypeface(TextView textview, Context context, AttributeSet attrs) {
        // Get the attributes from the layout file
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.CustomTypeface);
        // get the typeface name, the first attribute of CustomTypeface
        String typefaceString = styledAttributes.getString(0);
        setCustomTypeface(textview, typefaceString, context);
        // Recycling returns the attribute array for reuse, so it must come after the name has been
        // read out.
        styledAttributes.recycle();
    }

    public static void setCustomTypeface(TextView textview, String typefaceName, Context context) {
        // A null name, such as an unset attribute, or a null cache result leaves the view's
        // typeface unchanged.
        if (typefaceName != null) {
            Typeface typeface = TypefaceCache.get(typefaceName, context);
            if (typeface != null) {
                textview.setTypeface(typeface);
            }
        }
    }
}
