/*
 * An authenticated request that Gson serializes with one phone number under the key "mobile".
 */
package com.quavelia.everybody.request.mobile;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.data.AuthRequest;

public class MobileRequest extends AuthRequest {
  @SerializedName("mobile")
  public String mobile;
}
