/*
 * Request body for creating or updating an account; Gson writes each field but never reads it back
 * from JSON.
 */
package me.guide4.app.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request POJO for account
 * <p/>
 */
public class AccountRequest {

    /**
     * The explicit name keeps camelCase, where the adapter's underscore policy would otherwise
     * send display_name.
     */
    @Expose(deserialize = false)
    @SerializedName("displayName")
    public String displayName;

    @Expose(deserialize = false)
    public String password;

    @Expose(deserialize = false)
    public String email;

}
