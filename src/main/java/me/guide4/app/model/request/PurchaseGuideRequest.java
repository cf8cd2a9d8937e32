/*
 * Request body for buying a marketplace guide by its int id.
 */
package me.guide4.app.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request POJO of guide purchase
 * <p/>
 */
public class PurchaseGuideRequest {

    @Expose(deserialize = false)
    public int gid;

    /**
     * Starts at 3 and is sent as client_type unless the caller assigns another value.
     */
    @Expose(deserialize = false)
    @SerializedName("client_type")
    public int clientType = 3;
}
