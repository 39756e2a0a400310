/*
 * One typed detail of a contact, such as a phone, email or picture, with a value and a description
 * read from JSON; the no-argument constructor lets Gson create instances.
 */
package com.quavelia.everybody.api.contacts;

import com.google.gson.annotations.SerializedName;

public class PhoneEntry {

    @SerializedName("type")
    public String type;

    @SerializedName("value")
    public String value;

    @SerializedName("desc")
    public String description;

    public PhoneEntry() {
    }

    public PhoneEntry(String type, String value, String description) {
        this.type = type;
        this.value = value;
        this.description = description;
    }

    /**
     * Equal only when type, value and description all match, ignoring case.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass())
            return false;
        PhoneEntry other = (PhoneEntry) obj;
        return (other.type == null ? type == null : other.type.equalsIgnoreCase(type)) &&
                (other.value == null ? value == null : other.value.equalsIgnoreCase(value)) &&
                (other.description == null ? description == null : other.description.equalsIgnoreCase(description));
    }
}
