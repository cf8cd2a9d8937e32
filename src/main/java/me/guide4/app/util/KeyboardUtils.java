/*
 * Drops focus from a view and hides the soft keyboard for its window; clearFocus hides the
 * keyboard only when the view actually held focus.
 */
package me.guide4.app.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void clearFocus(View v, Context ctx) {
        if (v.isFocused()) {
            v.clearFocus();
            hideKeyboard(v, ctx);
        }
    }

    public static void hideKeyboard(View v, Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

    }
}
