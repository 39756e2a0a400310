/*
 * Reads recent call-log entries on a background thread, turns each into a contact record and
 * passes the batch to the app database. Constructing the controller starts the work at once. When
 * the read finishes, the listener is applied on the activity's handler. A stored high-water call
 * date keeps each sync to calls newer than the last one seen.
 */
package com.quavelia.everybody.background;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Message;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;

import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.api.contacts.PhoneEntry;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.sync.ContactReader;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;

import java.sql.Timestamp;
import java.util.ArrayList;

public class CallLogSyncController extends BaseController {
    CallLogSyncController(MainActivity activity, ApplyListener listener) {
        super(activity, listener);

        // Callers only need to construct the object; runSync runs off the calling thread through
        // the executor.
        BackgroundExecutor.executeParallel(() -> runSync(activity, listener));
    }

    private void runSync(MainActivity activity, ApplyListener listener) {
        syncCallLog();
        // The listener is posted even when syncCallLog returned early for lack of permission or
        // caught an exception, so the caller's reload always follows a sync attempt.
        activity.handler.postCallback(message -> applyOnComplete(listener, message));
    }

    private static void applyOnComplete(ApplyListener listener, Message message) {
        listener.apply();
    }

    public void syncCallLog() {
        Logger.logInfo("HistorySyncController execute");

        // Without READ_CALL_LOG nothing is read and the stored high-water date stays unchanged.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            ContentResolver resolver = activity.getContentResolver();
            long lastMaxDate = AppPreferences.getLastHistorySync();
            Cursor cursor;
            // A stored value of -1 means no earlier sync, so the newest 500 calls of the whole log
            // are read. Otherwise only calls strictly newer are read: with a stored 1000, a call
            // dated 1000 is skipped and one dated 1001 is included.
            if (lastMaxDate != -1) {
                cursor = resolver.query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(lastMaxDate)}, CallLog.Calls.DATE + " DESC LIMIT 500");
            } else {
                cursor = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC LIMIT 500");
            }
            int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
            int typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
            int nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);

            ArrayList<Contact> contacts = new ArrayList<>();

            while (cursor.moveToNext()) {
                String number = cursor.getString(numberIndex);
                long date = cursor.getLong(dateIndex);
                // Rows come newest first, so the first row already gives the maximum date; later
                // rows never raise it.
                if (lastMaxDate == -1 || date > lastMaxDate) {
                    lastMaxDate = date;
                }
                int callType = cursor.getInt(typeIndex);
                cursor.getString(nameIndex);

                Contact contact = new Contact();
                contact.bigName = "";
                contact.smallName = "";
                contact.mobile = ContactReader.normalizePhoneNumber(number, AppPreferences.getTrunkCode(), AppPreferences.getCountryCode(), AppPreferences.getExitCode());
                contact.history = new Timestamp(date);
                // Status 8 marks entries built from the call log; the contact view disables saving
                // such entries to the address book.
                contact.status = 8;
                contact.type = 0;
                contact.details = new ArrayList<>();
                // The raw, unnormalized number is kept as the phone entry, while contact.mobile
                // holds the normalized form.
                contact.details.add(new PhoneEntry("mobile", number, ""));
                contact.eventType = 0;
                // Outgoing calls get eventType 2, and every other call type keeps 0.
                if (callType == CallLog.Calls.OUTGOING_TYPE) {
                    contact.eventType = 2;
                }
                // Only numbers that ContactReader reports as international are kept, and contains
                // drops repeats according to Contact.equals.
                if (ContactReader.isInternationalNumber(contact.mobile) && !contacts.contains(contact)) {
                    contacts.add(contact);
                }
            }

            // The new high-water date is stored before the contacts are saved. If syncContacts then
            // throws, these calls are not read again on the next sync.
            AppPreferences.setLastHistorySync(lastMaxDate);

            cursor.close();

            activity.database.syncContacts(contacts);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }
}
