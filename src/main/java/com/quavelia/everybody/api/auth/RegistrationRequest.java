/*
 * Registration body sending a name, a Facebook key and name, and a mobile number with the
 * AuthRequest fields; platform is sent as 2 unless changed.
 */
package com.quavelia.everybody.api.auth;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.data.AuthRequest;

public class RegistrationRequest extends AuthRequest {

    @SerializedName("platform")
    public String platform = "2";

    @SerializedName("bigname")
    public String bigName;

    @SerializedName("fbkey")
    public String fbKey;

    @SerializedName("fbname")
    public String fbName;

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("apikey")
    public String apiKey = "getCallerIdentLink()";
}
