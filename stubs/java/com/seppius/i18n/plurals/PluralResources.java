/*
 * Stand-in for PluralResources (com.seppius.i18n.plurals, plural rules for pre-Honeycomb
 * Android): hands getQuantityString on to the platform's Resources, which has the rules itself.
 */
package com.seppius.i18n.plurals;

import android.content.res.Resources;

public class PluralResources {
    private final Resources resources;

    public PluralResources(Resources resources) {
        if (resources == null)
            throw new NullPointerException("resources");
        this.resources = resources;
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return resources.getQuantityString(id, quantity, formatArgs);
    }
}
