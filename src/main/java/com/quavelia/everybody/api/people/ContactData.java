/*
 * Person record with a full name, an identifier and detail entries under data, reusing the
 * PhoneEntry type.
 */
package com.quavelia.everybody.api.people;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.api.contacts.PhoneEntry;

import java.util.ArrayList;
import java.util.Objects;

public class ContactData {

    @SerializedName("fullName")
    public String fullName;

    @SerializedName("identifier")
    public String identifier;

    @SerializedName("data")
    public ArrayList<PhoneEntry> details;

    /**
     * Two records match when their identifiers are equal; names and details are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ContactData other = (ContactData) obj;
        return Objects.equals(this.identifier, other.identifier);
    }

}
