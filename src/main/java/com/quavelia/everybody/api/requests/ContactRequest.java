/*
 * Request body carrying an action and a phone number alongside the inherited AuthRequest fields.
 */
package com.quavelia.everybody.api.requests;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.data.AuthRequest;

public class ContactRequest extends AuthRequest {

    @SerializedName("action")
    public String action;

    @SerializedName("msisdn")
    public String msisdn;

}
