/*
 * Purchase record that adds seller, buyer, guide name and thumbnail URL to the shared transaction
 * fields. The JSON keys are camelCase and the columns snake_case, and thumbUrl comes from
 * guideThumbnailUrl.
 */
package me.guide4.app.model.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;

@Table(name = "purchase_transactions")
public class PurchaseTransaction extends AbstractTransaction {

    @SerializedName("sellerId")
    @Expose
    @Column(name = "seller_id")
    public int sellerId;

    @SerializedName("buyerId")
    @Expose
    @Column(name = "buyer_id")
    public int buyerId;

    @SerializedName("guideName")
    @Expose
    @Column(name = "guide_name")
    public String guideName;

    @SerializedName("guideThumbnailUrl")
    @Expose
    @Column(name = "thumbnail_url")
    public String thumbUrl;
}
