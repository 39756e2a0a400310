/*
 * Timestamped record whose content key holds a contact list, as Gson parses it.
 */
package com.quavelia.everybody.api.sync;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.api.contacts.ContactList;
import com.quavelia.everybody.data.TimestampRecord;

public class ContactsSyncRequest extends TimestampRecord {

    @SerializedName("content")
    public ContactList content;
}
