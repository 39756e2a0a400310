/*
 * Timestamped response returning a single mobile number string under the mobile key.
 */
package com.quavelia.everybody.api.auth;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.data.TimestampRecord;

public class MobileResponse extends TimestampRecord {
    @SerializedName("mobile")
    public String mobile;
}
