/*
 * Response wrapper whose content holds a contact list, with the timestamp fields inherited from
 * TimestampRecord.
 */
package com.quavelia.everybody.api.requests;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.api.contacts.ContactList;
import com.quavelia.everybody.data.TimestampRecord;

public class ContactsResult extends TimestampRecord {

    @SerializedName("content")
    public ContactList content;
}
