/*
 * One API error, read from the key m; toString returns only the message, so it yields null when m
 * is absent.
 */
package me.guide4.app.model.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error POJO
 * <p/>
 */
public class RequestError {

    @Expose
    @SerializedName("m")
    public String message;

    @Override
    public String toString() {
        return this.message;
    }
}
