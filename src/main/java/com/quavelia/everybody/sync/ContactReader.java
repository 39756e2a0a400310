/*
 * Reads the device's phone-number rows through the contacts provider, turns each into a
 * ContactData holding one PhoneEntry, and returns them as a ContactList. loadContacts checks the
 * READ_CONTACTS permission and queries rows sorted by display name. It passes every number through
 * normalizePhoneNumber and isInternationalNumber to choose a plus-form "phone" entry or a raw
 * "customPhone" entry. It then calls removeDuplicates on the list it built in the contacts field.
 * getLastUpdateTimestamp uses the same permission check and row filter to report the newest update
 * time, or -1. The two public static helpers need no instance and take the dialing codes as
 * arguments.
 */
package com.quavelia.everybody.sync;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.quavelia.everybody.api.contacts.PhoneEntry;
import com.quavelia.everybody.api.people.ContactData;
import com.quavelia.everybody.api.people.ContactList;
import com.quavelia.everybody.logging.Logger;

import java.util.ArrayList;

/**
 * Reads phone contacts and rewrites their numbers into international form using the configured
 * country code, trunk code and exit code.
 */
public class ContactReader {
    /**
     * Dialing codes handed to normalizePhoneNumber for every row; a code given as the text "null",
     * in any letter case, counts as absent there.
     */
    final private String countryCode;
    final private String trunkCode;
    final private String exitCode;

    /**
     * Rebuilt from scratch by each loadContacts call and then pruned in place by removeDuplicates,
     * which works only on this field; loadContacts returns this same object.
     */
    private ContactList contacts;

    /**
     * Used for the READ_CONTACTS check and to reach the ContentResolver.
     */
    private Context context;

    /**
     * The argument order is trunk, country, exit, the same order normalizePhoneNumber takes after
     * the number.
     */
    public ContactReader(Context context, String trunkCode, String countryCode, String exitCode) {
        this.context = context;
        this.trunkCode = trunkCode;
        this.countryCode = countryCode;
        this.exitCode = exitCode;
    }

    /**
     * Assumes original starts with prefix: it cuts prefix.length() characters and puts replace in
     * front, so ("+440123", "+440", "+44") gives "+44123".
     */
    private static String replacePrefix(String original, String prefix, String replace) {
        return replace + original.substring(prefix.length());
    }

    /**
     * With both country code and exit code set, numbers get a leading plus and the country
     * code. With a country code of 44, an exit code of 00 and a trunk code of 20, "0044 20 123"
     * becomes "+44123". Otherwise only spaces, dashes and parentheses are stripped.
     */
    public static String normalizePhoneNumber(String number, String trunkCode, String countryCode, String exitCode) {

        // Null and empty input come back unchanged.
        if (TextUtils.isEmpty(number))
            return number;

        if (trunkCode != null && trunkCode.equalsIgnoreCase("null"))
            trunkCode = null;

        if (countryCode != null && countryCode.equalsIgnoreCase("null"))
            countryCode = null;

        if (exitCode != null && exitCode.equalsIgnoreCase("null"))
            exitCode = null;

        // International rewriting needs both a country code and an exit code; the trunk code is
        // optional here.
        if (countryCode != null && exitCode != null) {
            number = number.replace(" ", "");
            number = number.replace("-", "");

            // If trunkCode is null, this prefix contains the text "null".
            String internationalPrefix = "+" + countryCode + trunkCode;

            if (number.startsWith(internationalPrefix)) {
                // With country "44" and trunk "0", "+440123" becomes "+44123".
                number = replacePrefix(number, internationalPrefix, "+" + countryCode);
            }

            // Same with the trunk in parentheses: "+44(0)123" becomes "+44123".
            internationalPrefix = "+" + countryCode + "(" + trunkCode + ")";

            if (number.startsWith(internationalPrefix)) {
                number = replacePrefix(number, internationalPrefix, "+" + countryCode);
            }

            // Without the plus: "44(0)123" becomes "+44123".
            internationalPrefix = countryCode + "(" + trunkCode + ")";

            if (number.startsWith(internationalPrefix)) {
                number = replacePrefix(number, internationalPrefix, "+" + countryCode);
            }

            // The exit code is replaced by a bare plus, so an exit code followed by a full
            // country code ends up in plus form.
            if (number.startsWith(exitCode)) {
                number = replacePrefix(number, exitCode, "+");
            }

            // Parentheses are removed only now because the prefix checks above match them
            // literally; "(0)123" therefore reaches the trunk check as "0123".
            number = number.replace("(", "").replace(")", "");

            // A leading trunk code marks a national number: with trunk "0" and country "44",
            // "0123" becomes "+44123".
            if (trunkCode != null) {
                if (number.startsWith(trunkCode)) {
                    number = replacePrefix(number, trunkCode, "+" + countryCode);
                }
            }

            // Digits that begin with the country code get a plus: "44123" becomes "+44123".
            if (number.startsWith(countryCode)) {
                number = "+" + number;
            }

            // With no trunk code, any number still starting with a digit is treated as national and
            // gets the country code.
            if (trunkCode == null) {
                // With country "1", "5551234" becomes "+15551234"; a number already in plus form
                // is left alone.
                if (!TextUtils.isEmpty(number) && Character.isDigit(number.charAt(0)))
                    number = ("+" + countryCode) + number;
            }
        } else {
            // Without both international codes only formatting is stripped: "(020) 123-4" becomes
            // "0201234".
            number = number.replace(" ", "");
            number = number.replace("-", "");
            number = number.replace("(", "");
            number = number.replace(")", "");
        }

        return number;
    }

    /**
     * True only for a plus followed solely by digits, so "+44123" passes while "44123" and "+44
     * 123" do not; null or empty gives false, and a lone "+" passes since the loop has nothing to
     * check.
     */
    public static boolean isInternationalNumber(String number) {
        boolean rc = true;

        if (number == null || number.isEmpty())
            return false;

        if (!number.startsWith("+"))
            return false;

        // A modicum of validation
        for (int i = 1; i < number.length(); ++i) {
            if (!Character.isDigit(number.charAt(i)))
                rc = false;
        }

        return rc;
    }

    /**
     * Compares every pair of contacts once; when two names match ignoring case and they share a
     * phone entry whose type and value both match ignoring case, the later contact (index j) is
     * marked. fullName is never null here because loadContacts skips rows without a name.
     */
    private void removeDuplicates() {
        int sz = this.contacts.contacts.size();

        ArrayList<ContactData> toDelete = new ArrayList<>();

        for (int i = 0; i < sz-1; ++i) {
            for (int j = i+1; j < sz; ++j) {
                if (this.contacts.contacts.get(i).fullName.equalsIgnoreCase(this.contacts.contacts.get(j).fullName)) {
                    for (PhoneEntry entry1 : this.contacts.contacts.get(i).details) {
                        for (PhoneEntry entry2 : this.contacts.contacts.get(j).details) {
                            if (entry1.type.equalsIgnoreCase(entry2.type) && entry1.value.equalsIgnoreCase(entry2.value))
                                toDelete.add(this.contacts.contacts.get(j));
                        }
                    }
                }
            }
        }

        // removeAll drops every list element that toDelete contains, so marking the same contact
        // several times does no harm.
        this.contacts.contacts.removeAll(toDelete);
    }

    /**
     * Returns the newest CONTACT_LAST_UPDATED_TIMESTAMP among rows with a phone number, or -1 when
     * the permission is missing, no row matches or anything throws.
     */
    public long getLastUpdateTimestamp() {
        long rc = -1;

        int permissionCheck = ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            return rc;

        try {
            ContentResolver cr = context.getContentResolver();
            // LIMIT 1 is appended to the sort-order argument with descending order, so only the
            // single newest row is asked for.
            Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP }, ContactsContract.Data.HAS_PHONE_NUMBER + " > 0", null, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " DESC LIMIT 1");
            int timestampIdx = cur.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP);

            if (cur.getCount() > 0) {
                if (cur.moveToFirst()) {
                    rc = cur.getLong(timestampIdx);
                }
            }
            cur.close();
        } catch (Exception e) {
            // Any failure, including a null cursor, maps to the same -1 as a missing permission.
            rc = -1;
        }

        return rc;
    }

    /**
     * Each call starts a fresh list, so results from earlier calls are not kept in this instance.
     */
    public ContactList loadContacts() {
        this.contacts = new ContactList();
        this.contacts.contacts = new ArrayList<ContactData>();

        int permissionCheck = ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS);

        // Without READ_CONTACTS the empty list is returned and removeDuplicates is skipped.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            return this.contacts;

        try {
            ContentResolver cr = context.getContentResolver();
            // Each row is one phone number, so a contact with several numbers appears in several
            // rows, ordered by display name.
            Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, ContactsContract.Data.HAS_PHONE_NUMBER + " > 0", null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            int idIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int nameIdx = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int phoneIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(idIdx);
                    String name = cur.getString(nameIdx);
                    String number = cur.getString(phoneIdx);

                    // Rows missing a name or a number are skipped, which keeps fullName non-null
                    // for removeDuplicates.
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(number)) {

                        ContactData data = new ContactData();

                        data.identifier = id;
                        data.fullName = name;
                        data.details = new ArrayList<PhoneEntry>();

                        PhoneEntry newEntry = new PhoneEntry();

                        String normalized = normalizePhoneNumber(number, this.trunkCode, this.countryCode, this.exitCode);

                        // A number that normalizes to plus form is stored normalized as type
                        // "phone"; anything else keeps the raw provider text as "customPhone" with
                        // an empty description.
                        if (isInternationalNumber(normalized)) {
                            newEntry.description = "phone";
                            newEntry.type = "phone";
                            newEntry.value = normalized;
                        } else {
                            newEntry.description = "";
                            newEntry.type = "customPhone";
                            newEntry.value = number;
                        }

                        boolean isNewPhone = true;

                        // data.details is always empty here, so this loop never clears the flag.
                        for (PhoneEntry entry : data.details) {
                            if (newEntry.value.equalsIgnoreCase(entry.value) && newEntry.type.equalsIgnoreCase(entry.type))
                                isNewPhone = false;
                        }

                        if (isNewPhone) {
                            // indexOf matches by ContactData.equals; on a match the number is
                            // appended to the contact already listed, unless its details already
                            // contain it by PhoneEntry.equals.
                            int found = this.contacts.contacts.indexOf(data);

                            if (found >= 0) {
                                if (!this.contacts.contacts.get(found).details.contains(newEntry)) {
                                    this.contacts.contacts.get(found).details.add(newEntry);
                                }
                            } else {
                                data.details.add(newEntry);
                                this.contacts.contacts.add(data);
                            }
                        }
                    }
                }
            }

            cur.close();
        } catch (Exception e) {
            Logger.logError(e);
            // On any failure the result is an empty list
            this.contacts = new ContactList();
            this.contacts.contacts = new ArrayList<ContactData>();
        }

        // Runs after both the success and failure paths; on an empty list its loops do nothing.
        removeDuplicates();

        return this.contacts;
    }
}
