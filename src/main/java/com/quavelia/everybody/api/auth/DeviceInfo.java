/*
 * Device description with country, uuid and platform strings, each sent under its own lowercase
 * key.
 */
package com.quavelia.everybody.api.auth;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
    @SerializedName("country")
    public String country;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("platform")
    public String platform;
}
