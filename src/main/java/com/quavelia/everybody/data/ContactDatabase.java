/*
 * Keeps a local SQLite store of contacts with one row per unique M value, plus a Device table of
 * JSON-encoded ContactData keyed by identifier. Each public write method wraps a private row
 * helper in runInTransaction, so a batch either commits together or, on any exception, is logged
 * and rolled back. Several helpers call fillValues, which first reads the stored row through
 * findContactByMobile, so what is written depends on what is already there. A history timestamp
 * drives the recent and history lists and the order in which trimContacts deletes, and a bySearch
 * flag marks rows added only from search results.
 */
package com.quavelia.everybody.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavelia.everybody.background.ChangeNotifier;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.api.people.ContactData;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ContactDatabase extends SQLiteOpenHelper {
    public ContactDatabase(Context context) {
        // Raising the version number makes SQLiteOpenHelper call onUpgrade with the installed
        // version, and onUpgrade has branches only for versions below 28 and for exactly 28.
        super(context, "EverybodyDB", null, 29);
    }

    /**
     * Builds a Contact from the cursor's current row by column name; the I, bySearch and updatedAt
     * columns are not read. Timestamp.valueOf throws for a history text not in yyyy-mm-dd hh:mm:ss
     * form, and some callers catch and log that while others let it propagate.
     */
    private Contact readContact(Cursor cursor) {
        Contact contact = new Contact();
        contact.bigName = cursor.getString(cursor.getColumnIndex("bigName"));
        contact.smallName = cursor.getString(cursor.getColumnIndex("smallName"));
        contact.relevance = cursor.getDouble(cursor.getColumnIndex("relevance"));
        contact.positionJson = cursor.getString(cursor.getColumnIndex("position"));
        // The map action of a contact's address reads the decoded position.
        contact.position = GsonHelper.fromJson(contact.positionJson, Coordinates.class);
        contact.type = cursor.getInt(cursor.getColumnIndex("type"));
        contact.status = cursor.getInt(cursor.getColumnIndex("status"));
        contact.searchString = cursor.getString(cursor.getColumnIndex("searchString"));
        contact.dataJson = cursor.getString(cursor.getColumnIndex("data"));
        String history = cursor.getString(cursor.getColumnIndex("history"));
        if (history != null) {
            contact.history = Timestamp.valueOf(history);
        }
        contact.eventType = cursor.getInt(cursor.getColumnIndex("eventType"));
        contact.mobile = cursor.getString(cursor.getColumnIndex("M"));
        contact.color = cursor.getString(cursor.getColumnIndex("color"));
        return contact;
    }

    /**
     * Changes only eventType on the row whose M equals number; when no row matches, nothing is
     * written.
     */
    private static void setEventTypeRow(int eventType, String number, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("eventType", eventType);
        db.update("Contact", values, "M = ?", new String[]{number});
    }

    /**
     * Fills the columns to save for entry, merged with the row stored under entry.mobile.
     * smallName is never put, so an update keeps the stored one. color and position are put only
     * when non-null, so a null keeps the stored values. A stored eventType replaces
     * entry.eventType in the caller's object, and bySearch 0 keeps the row out of
     * deleteSearchRows.
     */
    private void fillValues(ContentValues values, Contact entry) {
        Contact contact = findContactByMobile(entry.mobile);
        String oldSmallName = "";
        // A stored contact with status 0 and type 0 keeps both values
        if (contact == null || contact.status != 0 || contact.type != 0) {
            values.put("type", entry.type);
            values.put("status", entry.status);
        }
        if (contact != null) {
            oldSmallName = contact.smallName;
            entry.eventType = contact.eventType;
        }
        values.put("relevance", entry.relevance);
        values.put("bigName", entry.bigName);
        values.put("eventType", entry.eventType);
        // The padding puts a space at each end so the '% word' patterns in searchContacts can
        // match the first word and, for a trailing-space query, the last. If buildSearchKey gives
        // 'ann lee', the stored text is ' ann lee '.
        values.put("searchString", " " + Contact.buildSearchKey(oldSmallName, entry.bigName, entry.mobile).trim() + " ");
        if (entry.color != null) {
            values.put("color", entry.color);
        }
        values.put("M", entry.mobile);
        values.put("data", GsonHelper.toJson(entry.details));
        if (entry.position != null) {
            values.put("position", GsonHelper.toJson(entry.position));
        }
        values.put("bySearch", 0);
    }

    /**
     * Removes rows that came only from a search (bySearch 1) and never got a history; a later save
     * through fillValues or fillValuesForSync resets bySearch to 0 and so keeps the row.
     */
    private static void deleteSearchRows(SQLiteDatabase db) {
        db.delete("Contact", "bySearch = 1 AND history IS NULL", null);
    }

    private static void deleteContactRow(Contact entry, SQLiteDatabase db) {
        db.delete("Contact", "M = ?", new String[]{entry.mobile});
    }

    /**
     * A new color is taken from AppPreferences.advanceColor before every attempt, even when the
     * row exists and the insert is skipped.
     */
    private void insertContactRow(Contact entry, boolean markHistory, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        entry.color = AppPreferences.advanceColor();
        fillValues(values, entry);
        if (markHistory) {
            // With Locale.US this pattern gives ASCII digits that Timestamp.valueOf in readContact
            // can parse and that sort as text in time order.
            values.put("history", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        }
        db.insertWithOnConflict("Contact", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * setTransactionSuccessful is reached only if apply returns normally. On any exception the
     * error is logged, endTransaction rolls back every change the action made, and the caller gets
     * no signal.
     */
    private void runInTransaction(DatabaseAction action) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            action.apply(db);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Logger.logError(ex);
        } finally {
            db.endTransaction();
        }
    }

    private static void setBigNameRow(String name, String number, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("bigName", name);
        db.update("Contact", values, "M = ?", new String[]{number});
    }

    /**
     * For each contact it first updates only eventType and history on the row with its M. When no
     * row matches, a color and the fillValues columns are added to the same values and the row is
     * inserted. A null contact.history throws, and runInTransaction then rolls back the whole
     * list.
     */
    private void upsertHistory(ArrayList<Contact> items, SQLiteDatabase db) {
        for (Contact contact : items) {
            ContentValues values = new ContentValues();
            values.put("eventType", contact.eventType);
            values.put("history", contact.history.toString());
            if (db.update("Contact", values, "M = ?", new String[]{contact.mobile}) == 0) {
                contact.color = AppPreferences.advanceColor();
                fillValues(values, contact);
                db.insertWithOnConflict("Contact", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    /**
     * fillValuesForSync chooses between updating the matched row and inserting. The insert uses
     * CONFLICT_REPLACE, so when forSync is false an existing M row is deleted and inserted again
     * under a new id, and the columns not in values, such as history, eventType and position, come
     * back NULL.
     */
    private void upsertContacts(ArrayList<Contact> items, boolean forSync, SQLiteDatabase db) {
        for (Contact contact : items) {
            ContentValues values = new ContentValues();
            if (fillValuesForSync(values, contact, forSync)) {
                db.update("Contact", values, "M = ?", new String[]{contact.mobile});
            } else {
                db.insertWithOnConflict("Contact", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    // Returns true when an existing row should be updated instead of inserting a new one
    private boolean fillValuesForSync(ContentValues values, Contact entry, boolean forSync) {
        Contact contact;
        // With forSync false no lookup is made, so every entry goes to the insert branch.
        if (forSync) {
            contact = findContactByMobile(entry.mobile);
        } else {
            contact = null;
        }
        // An existing row becomes personal (type 0, status 0) and takes the entry's smallName,
        // color and I. Its bigName, relevance, data and history stay, and the stored bigName goes
        // into searchString.
        if (contact != null) {
            values.put("type", 0);
            values.put("status", 0);
            values.put("smallName", entry.smallName);
            values.put("searchString", " " + Contact.buildSearchKey(entry.smallName, contact.bigName, entry.mobile).trim() + " ");
            values.put("color", entry.color);
            values.put("I", entry.identifier);
            values.put("M", entry.mobile);
            values.put("bySearch", 0);
            return true;
        }
        values.put("relevance", entry.relevance);
        values.put("type", entry.type);
        values.put("status", entry.status);
        values.put("bigName", entry.bigName);
        values.put("smallName", entry.smallName);
        values.put("searchString", " " + Contact.buildSearchKey(entry.smallName, entry.bigName, entry.mobile).trim() + " ");
        values.put("color", entry.color);
        values.put("I", entry.identifier);
        values.put("M", entry.mobile);
        values.put("data", GsonHelper.toJson(entry.details));
        values.put("bySearch", 0);
        return false;
    }

    /**
     * Only updates: when no row has entry.mobile, nothing is stored and no review is marked.
     */
    private void updateContactRow(Contact entry, boolean markHistory, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        fillValues(values, entry);
        if (markHistory) {
            values.put("history", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        }
        // update returns the number of rows changed; the prompt is marked only when a row matched.
        if (db.update("Contact", values, "M = ?", new String[]{entry.mobile}) > 0) {
            ChangeNotifier.markReviewPending();
        }
    }

    /**
     * The value is stored as given, and readContact later parses it with Timestamp.valueOf, so it
     * has to be in that form or null.
     */
    private static void setHistoryRow(String history, String number, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("history", history);
        db.update("Contact", values, "M = ?", new String[]{number});
    }

    private static void deleteDeviceContactRows(ArrayList<ContactData> contacts, SQLiteDatabase db) {
        for (ContactData contact : contacts) {
            db.delete("Contact", "I = ?", new String[]{contact.identifier});
        }
    }

    /**
     * A matching row is updated with the fillValues columns, which also reset bySearch to 0. When
     * the update changes no row, a color is assigned and fillValues runs again to put it in
     * values. bySearch is then set to 1 and the row is inserted, so only rows new from search can
     * be removed by deleteSearchRows.
     */
    private void upsertSearchContacts(ArrayList<Contact> items, SQLiteDatabase db) {
        for (Contact contact : items) {
            ContentValues values = new ContentValues();
            fillValues(values, contact);
            if (db.update("Contact", values, "M = ?", new String[]{contact.mobile}) == 0) {
                contact.color = AppPreferences.advanceColor();
                fillValues(values, contact);
                values.put("bySearch", 1);
                db.insertWithOnConflict("Contact", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    /**
     * identifier is UNIQUE, so CONFLICT_REPLACE replaces an earlier row with the same identifier.
     */
    private static void insertDeviceRows(ArrayList<ContactData> contacts, SQLiteDatabase db) {
        for (ContactData contact : contacts) {
            ContentValues values = new ContentValues();
            values.put("identifier", contact.identifier);
            values.put("contact", GsonHelper.toJson(contact));
            db.insertWithOnConflict("Device", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * COUNT always yields one row, so moveToFirst succeeds even when nothing matches.
     */
    public int countByStatusAndType(int statusFilter, int typeFilter) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(ID) FROM Contact WHERE status = ? AND type = ?", new String[]{String.valueOf(statusFilter), String.valueOf(typeFilter)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Runs outside runInTransaction, so each delete commits on its own and any exception reaches
     * the caller.
     */
    public void clearAll() {
        Logger.logInfo("Clear database");
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Contact", null, null);
        db.delete("Device", null, null);
    }

    public void deleteContact(Contact contact) {
        runInTransaction(db -> deleteContactRow(contact, db));
    }

    public void saveContact(Contact contact, boolean markHistory) {
        runInTransaction(db -> updateContactRow(contact, markHistory, db));
    }

    public void setHistory(String phone, String value) {
        runInTransaction(db -> setHistoryRow(value, phone, db));
    }

    /**
     * Stamps the current local time in the same text form used by insertContactRow and
     * updateContactRow.
     */
    public void markHistory(String phone) {
        setHistory(phone, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
    }

    public void setEventType(String phone, int eventType) {
        runInTransaction(db -> setEventTypeRow(eventType, phone, db));
    }

    public void setBigName(String phone, String bigName) {
        runInTransaction(db -> setBigNameRow(bigName, phone, db));
    }

    public void saveSearchResults(ArrayList<Contact> items) {
        runInTransaction(db -> upsertSearchContacts(items, db));
    }

    public void saveDevices(ArrayList<ContactData> devices, ArrayList<ContactData> extra) {
        runInTransaction(db -> insertDeviceRows(devices, db));
    }

    public void saveContacts(ArrayList<Contact> items, boolean forSync) {
        runInTransaction(db -> upsertContacts(items, forSync, db));
    }

    /**
     * Decodes the contact JSON of every Device row; rows that decode to null are left out of the
     * list.
     */
    public ArrayList<ContactData> getDevices() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<ContactData> out = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM Device", null);
        for(boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndex("contact"));
            ContactData contact = GsonHelper.fromJson(data, ContactData.class);
            if (contact != null) {
                out.add(contact);
            }
        }
        cursor.close();
        return out;
    }

    public ArrayList<Contact> searchContacts(String query) {
        SQLiteDatabase db = getReadableDatabase();
        String trimmed = query.trim();
        ArrayList<Contact> results = new ArrayList<>();

        String normalized = trimmed.toLowerCase();
        // An empty query splits into one empty word and gives the pattern '% %', which matches
        // every row whose searchString carries the padding spaces.
        String[] parts = normalized.split(" ");
        String where = "";
        ArrayList<String> args = new ArrayList<>();
        // Every word must start a word of searchString; the last one may be a prefix
        for(int idx = 0; idx < parts.length; idx++) {
            where = (idx == 0) ? " WHERE searchString LIKE ? ESCAPE '\\'" : where + " AND searchString LIKE ? ESCAPE '\\'";
            // Example: "jo sm" gives "% jo %" and "% sm%"; "jo sm " gives "% jo %" and "% sm %",
            // so a trailing space needs the last word whole. The query is read before the trim.
            args.add("% " + parts[idx].replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + ((idx == parts.length - 1) ? (!query.endsWith(" ") ? "%" : " %") : " %"));
        }

        // The words go in as bound arguments, with \, % and _ escaped so they match themselves.
        Cursor cursor = db.rawQuery("SELECT * FROM Contact" + where, args.toArray(new String[0]));
        // A row that fails to read, for example one with an unparsable history, is logged and ends
        // the loop, and the rows read so far are returned.
        try {
            for(boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
                results.add(readContact(cursor));
            }
        } catch(Exception e) {
            Logger.logError(e);
        }

        cursor.close();
        return results;
    }

    public void insertContact(Contact contact, boolean markHistory) {
        // With CONFLICT_IGNORE an existing contact is not changed.
        runInTransaction(db -> insertContactRow(contact, markHistory, db));
    }

    public void deleteDeviceContacts(ArrayList<ContactData> contacts) {
        runInTransaction(db -> deleteDeviceContactRows(contacts, db));
    }

    /**
     * Returns the row whose M equals phone, or null when there is none or reading it fails;
     * fillValues treats a null as a new contact.
     */
    public Contact findContactByMobile(String phone) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM Contact WHERE M = ?", new String[]{phone});
        Contact contact = null;
        try {
            if (cursor.moveToFirst()) {
                contact = readContact(cursor);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        } finally {
            cursor.close();
        }
        return contact;
    }

    /**
     * Returns up to 5 non-personal rows that have a history, newest first. Sorting the text works
     * because history is stored as yyyy-MM-dd HH:mm:ss. Read errors propagate after the cursor is
     * closed.
     */
    public ArrayList<Contact> getRecentContacts() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Contact> out = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM Contact WHERE NOT(status = 0 AND type = 0) AND history IS NOT NULL ORDER BY history DESC LIMIT 5", null);
        try {
            for(boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
                out.add(readContact(cursor));
            }
        } finally {
            cursor.close();
        }
        return out;
    }

    public void syncContacts(ArrayList<Contact> items) {
        runInTransaction(db -> upsertHistory(items, db));
    }

    /**
     * Like getRecentContacts, but personal rows are included and up to 100 rows are returned.
     */
    public ArrayList<Contact> getHistoryContacts() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Contact> out = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM Contact WHERE history IS NOT NULL ORDER BY history DESC LIMIT 100", null);
        try {
            for(boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
                out.add(readContact(cursor));
            }
        } finally {
            cursor.close();
        }
        return out;
    }

    public int countContacts() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM Contact", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public void deleteSearchResults() {
        runInTransaction(db -> deleteSearchRows(db));
    }

    public double getMaxRelevance() {
        // On an empty table MAX still returns one row, holding NULL, so moveToFirst succeeds.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(relevance) FROM Contact", null);
        cursor.moveToFirst();
        double maxRelevance = cursor.getDouble(0);
        cursor.close();
        return maxRelevance;
    }

    /**
     * Cuts the Contact table down to the stored maximum. Personal contacts stay; the others go
     * oldest first, those never in the history before all.
     */
    public void trimContacts() {
        // Example: 130 rows and a maximum of 100 give an excess of 30. Up to 30 non-personal rows
        // are deleted, so if fewer exist the table stays above the maximum.
        int excess = countContacts() - AppPreferences.getMaxContacts();
        if (excess > 0) {
            // id breaks ties between equal histories, so the row inserted earlier is deleted
            // first.
            runInTransaction(db -> db.execSQL("DELETE FROM Contact WHERE id IN (SELECT id FROM Contact WHERE NOT (status = 0 AND type = 0) ORDER BY history, id LIMIT ?)", new Object[]{excess}));
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // M being NOT NULL UNIQUE is what the CONFLICT_IGNORE and CONFLICT_REPLACE inserts and the
        // M = ? updates rely on to keep one row per M value.
        database.execSQL("CREATE TABLE Contact (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, bigName TEXT, smallName TEXT, searchString TEXT, status INTEGER, type INTEGER, position TEXT, relevance REAL, bySearch INTEGER, data TEXT, history TIMESTAMP, eventType INTEGER, color TEXT, I TEXT, M TEXT NOT NULL UNIQUE, updatedAt TIMESTAMP);");
        database.execSQL("CREATE TABLE Device (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, identifier TEXT NOT NULL UNIQUE, contact TEXT);");
        database.execSQL("CREATE INDEX indexStatus ON Contact (status);");
        database.execSQL("CREATE INDEX indexType ON Contact (type);");
        database.execSQL("CREATE INDEX indexBigName ON Contact (bigName);");

        database.execSQL("CREATE INDEX indexSearchString ON Contact (searchString);");
        database.execSQL("CREATE INDEX indexMobile ON Contact (M);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 28) {
            database.execSQL("DROP TABLE IF EXISTS Contact");
            database.execSQL("DROP TABLE IF EXISTS IdxTable");
            database.execSQL("DROP TABLE IF EXISTS Device");
            database.execSQL("DROP TABLE IF EXISTS Search");
            database.execSQL("DROP TABLE IF EXISTS Business");
            database.execSQL("DROP TABLE IF EXISTS Data");
            database.execSQL("DROP INDEX IF EXISTS indexI");
            database.execSQL("DROP INDEX IF EXISTS indexA");
            database.execSQL("DROP INDEX IF EXISTS indexM");
            database.execSQL("DROP INDEX IF EXISTS indexStatus");
            database.execSQL("DROP INDEX IF EXISTS indexType");
            database.execSQL("DROP INDEX IF EXISTS indexBigName");
            database.execSQL("DROP INDEX IF EXISTS indexSearchString");
            database.execSQL("DROP INDEX IF EXISTS indexMobile");
            onCreate(database);
        } else if (oldVersion == 28) {
            database.execSQL("ALTER TABLE Contact ADD COLUMN updatedAt TIMESTAMP");
            database.execSQL("CREATE TABLE Device (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, identifier TEXT NOT NULL UNIQUE, contact TEXT);");
        }
    }

    /**
     * Callback that runInTransaction runs with the writable database while its transaction is
     * open.
     */
    private interface DatabaseAction {
        void apply(SQLiteDatabase db);
    }
}
