/*
 * Authenticated request carrying phone numbers under msisdnlist; the list starts empty so callers
 * can add to it directly.
 */
package com.quavelia.everybody.model.report;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.data.AuthRequest;

import java.util.ArrayList;

/**
 * Request body that carries a list of phone numbers alongside the fields inherited from
 * AuthRequest.
 */
public class MsisdnListRequest extends AuthRequest {
  @SerializedName("msisdnlist")
  public ArrayList<String> msisdnList = new ArrayList<>();
}
