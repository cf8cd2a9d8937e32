/*
 * Request body posted to the Play in-app purchase transaction endpoint so the server can credit
 * the account; every field is written by Gson and ignored when reading.
 */
package me.guide4.app.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PurchaseCreditsRequest {

    /**
     * Each field names its camelCase key explicitly, which overrides the adapter's
     * lower_case_with_underscores policy, so orderId is sent as orderId and not order_id.
     */
    @Expose(deserialize = false)
    @SerializedName("orderId")
    public String orderId;

    @Expose(deserialize = false)
    @SerializedName("packageName")
    public String packageName;

    @Expose(deserialize = false)
    @SerializedName("productId")
    public String productId;

    /**
     * Written in Gson's default Date format, because the helper's builder sets no date format of
     * its own.
     */
    @Expose(deserialize = false)
    @SerializedName("purchaseTime")
    public Date purchaseTime;

    @Expose(deserialize = false)
    @SerializedName("purchaseState")
    public int purchaseState;

    @Expose(deserialize = false)
    @SerializedName("developerPayload")
    public String developerPayload;

    @Expose(deserialize = false)
    @SerializedName("purchaseToken")
    public String purchaseToken;
}
