/*
 * Login and session-update body with email, password and two boolean flags; Gson writes every
 * field and reads none, and the booleans are always sent, as false when unset.
 */
package me.guide4.app.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request POJO for session
 * <p/>
 */
public class SessionRequest {

    @Expose(deserialize = false)
    public String email;

    @Expose(deserialize = false)
    public String password;

    @Expose(deserialize = false)
    public boolean overwrite;

    @Expose(deserialize = false)
    @SerializedName("is_permanent")
    public boolean isPermanent;

}
