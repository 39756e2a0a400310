/*
 * Authenticated request carrying phone numbers under msisdnlist; the list starts empty so callers
 * can add to it directly.
 */
package com.quavelia.everybody.api.sync;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.data.AuthRequest;

import java.util.ArrayList;

public class MsisdnListRequest extends AuthRequest {

    @SerializedName("msisdnlist")
    public ArrayList<String> msisdnList = new ArrayList<>();

}
