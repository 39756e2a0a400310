/*
 * Holds one timestamp string read from the short tst key.
 */
package com.quavelia.everybody.api.auth;

import com.google.gson.annotations.SerializedName;

public class TimestampResponse {

    @SerializedName("tst")
    public String timestamp;

}
