/*
 * Timestamped record whose content key holds a contacts-package ContactList, filled in by Gson.
 */
package com.quavelia.everybody.api.geo;

import com.google.gson.annotations.SerializedName;
import com.quavelia.everybody.api.contacts.ContactList;
import com.quavelia.everybody.data.TimestampRecord;

public class GeoContactsRequest extends TimestampRecord {

    @SerializedName("content")
    public ContactList content;
}
