/*
 * Account details read by Gson, where the JSON key id fills uid. Being Serializable lets the
 * account travel inside a serialized Session.
 */
package me.guide4.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * User account details.
 */
public class UserAccount implements Serializable, Cloneable {

    @Expose
    @SerializedName("id")
    public int uid;

    @Expose
    public String email;

    @Expose
    @SerializedName("displayName")
    public String displayName;

    @Expose
    @SerializedName("fullName")
    public String fullName;

    @Expose
    @SerializedName("balance")
    public double balance;
}
