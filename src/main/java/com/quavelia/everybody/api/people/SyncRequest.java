/*
 * Authenticated request carrying an action name and a checksum alongside the AuthRequest fields.
 */
package com.quavelia.everybody.api.people;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.data.AuthRequest;

public class SyncRequest extends AuthRequest {

    @SerializedName("action")
    public String action;

    @SerializedName("checksum")
    public String checksum;

}
