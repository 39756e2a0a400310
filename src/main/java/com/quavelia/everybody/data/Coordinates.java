/*
 * Latitude and longitude pair that Gson maps to and from the JSON keys lat and long.
 */
package com.quavelia.everybody.data;

import com.google.gson.annotations.SerializedName;

public class Coordinates {
    @SerializedName("lat")
    public double latitude;
    @SerializedName("long")
    public double longitude;
}
