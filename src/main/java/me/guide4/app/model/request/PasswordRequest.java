/*
 * Request body for a password change, carrying the old and the new password; Gson serializes both
 * fields and reads neither.
 */
package me.guide4.app.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PasswordRequest {

    @Expose(deserialize = false)
    @SerializedName("old_password")
    public String oldPassword;

    @Expose(deserialize = false)
    public String password;
}
