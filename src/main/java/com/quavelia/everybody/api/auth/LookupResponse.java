/*
 * Timestamped response whose content carries the caller verification settings as a
 * CallerVerifyConfig.
 */
package com.quavelia.everybody.api.auth;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.data.TimestampRecord;

public class LookupResponse extends TimestampRecord {

    @SerializedName("content")
    public CallerVerifyConfig content;

}
