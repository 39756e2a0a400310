/*
 * Authenticated request passing a Facebook access token to the server under fbAccessToken.
 */
package com.quavelia.everybody.api.auth;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.data.AuthRequest;

public class FacebookTokenRequest extends AuthRequest {

    @SerializedName("fbAccessToken")
    public String fbAccessToken;

}
