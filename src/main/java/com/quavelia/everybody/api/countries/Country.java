/*
 * Country entry with its dialing codes; isoCode has no annotation, so Gson reads it under its
 * field name.
 */
package com.quavelia.everybody.api.countries;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Country {

    @SerializedName("countryCode")
    public String countryCode;

    public String isoCode;

    @SerializedName("countryName")
    public String countryName;

    @SerializedName("trunkCode")
    public String trunkCode;

    @SerializedName("exitCode")
    public String exitCode;

    /**
     * Compares by countryName only; two null names are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        boolean result = false;
        try {
            Country other = (Country) obj;
            result = Objects.equals(this.countryName, other.countryName);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Shows the name, falling back to the dialing code when the name is null or empty.
     */
    @Override
    public String toString() {
        if (countryName == null || countryName.isEmpty())
            return countryCode;
        return countryName;
    }
}
