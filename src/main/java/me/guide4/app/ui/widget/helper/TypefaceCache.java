/*
 * Process-wide map from font name to loaded Typeface, shared by all callers; get is synchronized
 * on the class so concurrent first loads of a name don't race. Examples of the name rule: "Sans"
 * loads fonts/Sans.ttf, "Sans.otf" loads fonts/Sans.otf, "x/y.ttf" stays as is.
 */
package me.guide4.app.ui.widget.helper;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import org.droidparts.util.L;

/**
 * Typefaces loaded from assets once and kept. A bare name is looked up in assets/fonts/ (with
 * .ttf added when it has no extension); a name with a folder is taken as an asset path as is.
 */
public class TypefaceCache {

    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * Null when the font can't be loaded; a failed name is not tried again.
     */
    public static synchronized Typeface get(String name, Context ctx) {
        // containsKey rather than a null check, so a cached null from a failed load is returned
        // without retrying.
        if (cache.containsKey(name)) {
            return cache.get(name);
        }
        String path = name;
        if (!name.contains("/")) {
            path = "fonts/" + name;
            if (!name.contains(".")) {
                path += ".ttf";
            }
        }
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(ctx.getAssets(), path);
        } catch (RuntimeException e) {
            L.w("Font not found: " + path);
        }
        // Keyed by the name as passed, so "Sans" and "Sans.ttf" are cached separately even though
        // they load the same file.
        cache.put(name, typeface);
        return typeface;
    }
}
