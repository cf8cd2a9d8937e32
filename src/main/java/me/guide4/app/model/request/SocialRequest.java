/*
 * Request body for signing in through a social provider: the provider name and a code, posted to
 * the social endpoint.
 */
package me.guide4.app.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SocialRequest {

    @Expose(deserialize = false)
    @SerializedName("provider")
    public String provider;

    @Expose(deserialize = false)
    @SerializedName("code")
    public String code;

}
