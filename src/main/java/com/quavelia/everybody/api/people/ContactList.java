/*
 * Gson wrapper mapping the contacts array onto ContactData records rather than Contact.
 */
package com.quavelia.everybody.api.people;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ContactList {

    @SerializedName("contacts")
    public ArrayList<ContactData> contacts;

}
