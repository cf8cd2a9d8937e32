/*
 * Request body of the marketplace search call; the filter text goes under the JSON key q.
 */
package me.guide4.app.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Search POJO
 * <p/>
 */
public class SearchRequest {

    @Expose(deserialize = false)
    @SerializedName("q")
    public String filter;
}
