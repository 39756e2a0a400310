package com.quavelia.everybody;

import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.data.ContactDatabase;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.sync.Transliterator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules of the app's contact table. */
public class ContactDatabaseTest extends AppTestBase {
    private ContactDatabase db;

    @Before
    public void openDatabase() {
        GsonHelper.initGson();
        Transliterator.init();
        db = new ContactDatabase(RuntimeEnvironment.getApplication());
    }


    private static ArrayList<Contact> list(Contact... contacts) {
        return new ArrayList<>(Arrays.asList(contacts));
    }

    @Test
    public void upsertsKeepOrChangeTheFieldsTheyOwn() {
        Contact caller = contact("+385911111111", "", "", 8, 0);
        caller.eventType = 2;
        db.insertContact(caller, true);
        db.insertContact(contact("+385911111111", "Ignored", "", 1, 0), false);
        assertEquals("", db.findContactByMobile("+385911111111").bigName);

        db.saveContact(contact("+385911111111", "Ana Horvat", "other", 1, 3), false);
        Contact named = db.findContactByMobile("+385911111111");
        assertEquals(Arrays.asList("Ana Horvat", null, 1, 3, 2), Arrays.asList(named.bigName, named.smallName, named.status, named.type, named.eventType));
        assertNotNull(named.history);
        db.saveContact(contact("+385922222222", "Nobody", "", 1, 0), true);
        assertNull(db.findContactByMobile("+385922222222"));

        // The address book makes stored rows personal, keeping the name the server gave them.
        db.saveContacts(list(contact("+385911111111", "", "Ana", 0, 0), contact("+385933333333", "", "Marko", 0, 0)), true);
        Contact personal = db.findContactByMobile("+385911111111");
        assertEquals(Arrays.asList("Ana Horvat", "Ana", 0, 0), Arrays.asList(personal.bigName, personal.smallName, personal.status, personal.type));
        assertEquals(2, db.countByStatusAndType(0, 0));

        // A personal contact keeps status and type whatever a lookup or a search says.
        db.saveContact(contact("+385933333333", "Marko M.", "", 1, 2), false);
        db.saveSearchResults(list(contact("+385911111111", "Ana H.", "", 1, 5)));
        assertEquals(2, db.countByStatusAndType(0, 0));
        assertEquals("Marko M.", db.findContactByMobile("+385933333333").bigName);
        assertEquals("Ana H.", db.findContactByMobile("+385911111111").bigName);
        assertEquals(0, db.countByStatusAndType(1, 0));
    }

    @Test
    public void historyKeepsItsOrderWhateverTheDeviceLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            db.insertContact(contact("+385977777777", "", "", 8, 0), true);
            // A call synced from the log a minute later is the newest.
            Contact later = contact("+385988888888", "", "", 8, 0);
            later.history = new Timestamp(System.currentTimeMillis() + 60000);
            db.syncContacts(list(later));
            assertEquals("+385988888888", db.getRecentContacts().get(0).mobile);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void searchRowsGoAtTheNextCleanUpUnlessInTheHistory() {
        db.insertContact(contact("+385944444444", "Kept", "", 1, 0), false);
        db.saveSearchResults(list(contact("+385944444444", "Kept too", "", 1, 0),
                contact("+385955555555", "Opened", "", 1, 0), contact("+385966666666", "Only found", "", 1, 0)));
        db.markHistory("+385955555555");
        db.deleteSearchResults();

        assertEquals("Kept too", db.findContactByMobile("+385944444444").bigName);
        assertNotNull(db.findContactByMobile("+385955555555"));
        assertNull(db.findContactByMobile("+385966666666"));
    }

    @Test
    public void recentContactsLeaveOutPersonalOnesAndTrimCutsTheOldestOthers() {
        db.saveContacts(list(contact("+385970000000", "", "Me", 0, 0)), true);
        db.markHistory("+385970000000");
        db.insertContact(contact("+385980000000", "Never called", "", 1, 0), false);
        for (int i = 1; i <= 6; i++) {
            db.insertContact(contact("+38597000000" + i, "", "", 8, 0), false);
            db.setHistory("+38597000000" + i, "2026-01-0" + i + " 10:00:00");
        }

        List<String> recent = new ArrayList<>();
        for (Contact contact : db.getRecentContacts())
            recent.add(contact.mobile);
        assertEquals(Arrays.asList("+385970000006", "+385970000005", "+385970000004", "+385970000003", "+385970000002"), recent);

        AppPreferences.setMaxContacts(6);
        db.trimContacts();
        assertEquals(6, db.countContacts());
        assertNotNull(db.findContactByMobile("+385970000000"));
        assertNull(db.findContactByMobile("+385980000000"));
        assertNull(db.findContactByMobile("+385970000001"));
        assertNotNull(db.findContactByMobile("+385970000002"));
    }
}
