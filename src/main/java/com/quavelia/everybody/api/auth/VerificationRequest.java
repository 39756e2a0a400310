/*
 * Authenticated verification request with an action, a verify flag, a name, a Facebook name and
 * id, and a mobile number.
 */
package com.quavelia.everybody.api.auth;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.data.AuthRequest;

public class VerificationRequest extends AuthRequest {

    //---- object fields ------------------------------------------------

    @SerializedName("action")
    public String action;

    /**
     * A primitive boolean, so it defaults to false and Gson always writes it to the JSON.
     */
    @SerializedName("verify")
    public boolean verify;

    @SerializedName("name")
    public String name;

    @SerializedName("fbname")
    public String fbName;

    @SerializedName("fbid")
    public String fbId;

    @SerializedName("mobile")
    public String mobile;
}
