package com.quavelia.everybody.background;

import android.os.Message;

import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.api.contacts.PhoneEntry;
import com.quavelia.everybody.api.people.ContactData;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.sync.ContactReader;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Copies the device address book into the database as personal contacts (status 0, type 0) off
 * the main thread, then applies the callback through the activity's handler. The wait screen
 * around it belongs to the caller.
 */
class SyncController extends BaseController {

    SyncController(MainActivity activity, ApplyListener callback) {
        super(activity, callback);
        BackgroundExecutor.executeParallel(this::runSync);
    }

    private void runSync() {
        syncPersonalContacts(activity);
        activity.handler.postCallback(this::onSyncDone);
    }

    private void onSyncDone(Message message) {
        callback.apply();
    }

    /**
     * Blocking; run it off the main thread. One contact is made per international phone of each
     * address book entry ("customPhone" numbers are left out). Entries gone from the book since
     * the stored Device snapshot are deleted, the rest saved, and the snapshot and the book's
     * last edit time replaced. A failure is only logged.
     */
    static void syncPersonalContacts(MainActivity activity) {
        Logger.logInfo("SyncController - sync personal contacts");

        try {
            ContactReader reader = new ContactReader(activity, AppPreferences.getTrunkCode(), AppPreferences.getCountryCode(), AppPreferences.getExitCode());
            // Read before the contacts, so an edit made while they load is picked up by the next
            // check rather than lost.
            long lastUpdate = reader.getLastUpdateTimestamp();
            ArrayList<ContactData> book = reader.loadContacts().contacts;

            ArrayList<Contact> contacts = new ArrayList<>();
            HashSet<String> identifiers = new HashSet<>();

            for (ContactData data : book) {
                identifiers.add(data.identifier);

                for (PhoneEntry entry : data.details) {
                    if ("phone".equals(entry.type)) {
                        Contact contact = new Contact();
                        contact.smallName = data.fullName;
                        contact.bigName = "";
                        contact.mobile = entry.value;
                        contact.identifier = data.identifier;
                        contact.status = 0;
                        contact.type = 0;
                        contact.color = AppPreferences.advanceColor();
                        contact.details = data.details;
                        contacts.add(contact);
                    }
                }
            }

            ArrayList<ContactData> removed = new ArrayList<>();
            for (ContactData stored : activity.database.getDevices()) {
                if (!identifiers.contains(stored.identifier)) {
                    removed.add(stored);
                }
            }

            Logger.logInfo("Personal contacts " + contacts.size() + ", removed from the book " + removed.size());

            activity.database.deleteDeviceContacts(removed);
            activity.database.saveContacts(contacts, true);
            activity.database.saveDevices(book, null);

            AppPreferences.setLastContactsEdit(lastUpdate);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }
}
