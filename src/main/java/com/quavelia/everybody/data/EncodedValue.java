/*
 * Wraps any object as a Gson JSON string under key a, with an optional label under key b; the
 * one-argument constructor leaves the label null.
 */
package com.quavelia.everybody.data;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.json.GsonHelper;

public class EncodedValue {
    @SerializedName("a")
    public String encoded;
    @SerializedName("b")
    public String label;

    public EncodedValue(Object object) {
        this.encoded = GsonHelper.toJson(object);
    }

    public EncodedValue(Object object, String label) {
        this.encoded = GsonHelper.toJson(object);
        this.label = label;
    }
}
