package me.guide4.app.model;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

public class Summary {

    @Expose
    public float length;

    @Expose
    public double size;

    @Expose
    public int pois; // number of POIs

    @Expose
    public int photos; // number of photos

    @Expose
    public int videos; // number of videos

    @Expose
    public int stories;

    /**
     * GuideConverter keeps only the "walk" entry; a missing map or key gives summaryTime 0.
     */
    @Expose
    public HashMap<String, Integer> time;     // e.g. "walk" => 140
}
