/*
 * Gson wrapper mapping the contacts JSON array onto a list of Contact objects.
 */
package com.quavelia.everybody.api.contacts;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ContactList {

    @SerializedName("contacts")
    public ArrayList<Contact> contacts;

}
