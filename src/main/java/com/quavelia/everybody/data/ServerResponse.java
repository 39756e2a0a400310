/*
 * Gson target for server replies: code and response map by annotation, and kind, message and
 * detail map by field name.
 */
package com.quavelia.everybody.data;

import com.google.gson.annotations.SerializedName;

public class ServerResponse {
    @SerializedName("code")
    public int code;
    @SerializedName("response")
    public String response;
    public String kind;
    public String message;
    public String detail;
}
