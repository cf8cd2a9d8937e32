/*
 * Cover image entry, keyed in Guide.covers by a role such as thumbnail or mobile.
 */
package me.guide4.app.model;

import com.google.gson.annotations.Expose;

public class Cover {

    @Expose
    public String id;

    @Expose
    public String url;
}
