/*
 * Shared transaction fields for the payment and purchase tables: the server id (JSON id, column
 * tid), amount, commission and purchase date (JSON purchasedOn, column purchased_on).
 */
package me.guide4.app.model.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.droidparts.annotation.sql.Column;
import org.droidparts.model.Entity;

public abstract class AbstractTransaction extends Entity {

    @Expose
    @SerializedName("id")
    @Column(name = "tid")
    public int tid;

    @Expose
    @Column(name = "amount")
    public int amount;

    @Expose
    @Column(name = "commission")
    public float commission;

    @Expose
    @SerializedName("purchasedOn")
    @Column(name = "purchased_on")
    public Date purchasedOn;

}
