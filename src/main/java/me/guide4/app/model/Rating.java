package me.guide4.app.model;

import com.google.gson.annotations.Expose;

/**
 * GuideConverter copies these into the Guide rating_* columns.
 */
public class Rating {

    @Expose
    public float score;    // avg rating

    @Expose
    public int comments;   // number of comments

    @Expose
    public int votes;      // number of people voted
}
