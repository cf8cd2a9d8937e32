package me.guide4.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Session implements Serializable {

    @Expose
    public String sid;

    @Expose
    public UserAccount account;

    @SerializedName("expiresOn")
    @Expose
    public Date expiresOn;

    /** True when the session has no expiry date or the date has passed. */
    public boolean isExpires() {
        // The exact expiry instant still counts as valid, because after() is false for equal
        // times.
        return expiresOn == null || new Date().after(expiresOn);
    }

}
