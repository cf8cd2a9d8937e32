package me.guide4.app.model.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Response wrapper POJO for Guide4 API response that can contain errors
 * <p/>
 * @param <ResponseType> Actual type of a "data" payload
 */
public class Response<ResponseType> {

    /**
     * These fields are only read, never sent. The keys are the one-letter s, d and e. A field
     * stays null or 0 when its key is absent.
     */
    @Expose(serialize=false)
    @SerializedName("s")
    public int status;

    @Expose(serialize=false)
    @SerializedName("d")
    public ResponseType data;

    @Expose(serialize=false)
    @SerializedName("e")
    public ArrayList<RequestError> errors;

}
