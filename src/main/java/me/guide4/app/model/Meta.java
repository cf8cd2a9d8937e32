/*
 * Media item metadata read by Gson: MIME type, name and duration.
 */
package me.guide4.app.model;

import com.google.gson.annotations.Expose;

public class Meta {

    @Expose
    public String mime;

    @Expose
    public String name;

    @Expose
    public int duration;
}
