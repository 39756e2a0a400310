/*
 * Authenticated search request giving latitude and longitude as strings plus a free-text search
 * string.
 */
package com.quavelia.everybody.api.geo;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.data.AuthRequest;

public class GeoSearchRequest extends AuthRequest {

    @SerializedName("lat")
    public String lat;

    @SerializedName("lon")
    public String lon;

    @SerializedName("searchstring")
    public String searchString;
}
