/*
 * Gson pair of a token string and a country string, each read by its key.
 */
package com.quavelia.everybody.api.auth;

import com.google.gson.annotations.SerializedName;

public class TokenCountry {

    @SerializedName("token")
    public String token;

    @SerializedName("country")
    public String country;

}
