/*
 * Gson wrapper for a JSON object whose languages field maps string keys to strings.
 */
package me.guide4.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class UsedLanguages {
    @Expose
    @SerializedName("languages")
    public HashMap<String, String> languages;

}
