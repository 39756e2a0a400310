/*
 * Turns one entry of a contact into a display row, and opens the matching external app or web page
 * when that row is tapped. createContactRow picks the row's type, title and subtitle from the
 * entry's type, and attaches a listener for clickable kinds. A tap then runs an on...Click
 * handler, which calls an open... method, which hands startIntent a lambda that builds the intent.
 * All members are static and hold no state, so intents are built only at tap time. The
 * package-visible openUrl, sendSms, shareContact, dial and saveContact use the same startIntent
 * path for callers outside the row.
 */
package com.quavelia.everybody.background;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import com.quavelia.everybody.R;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.api.contacts.ContactRow;
import com.quavelia.everybody.api.contacts.PhoneEntry;
import com.quavelia.everybody.logging.Logger;

class ContactActions {
    // Row type: 2 for phone numbers, 1 for clickable entries, 0 for anything else
    static ContactRow createContactRow(
            Context context,
            final Contact contact,
            final PhoneEntry phoneEntry) {
        ContactRow contactRow = new ContactRow();

        // The defaults are set first, so each branch below only overrides what differs.
        contactRow.type = 0;
        contactRow.title = phoneEntry.type;
        contactRow.subtitle = phoneEntry.value;

        if (phoneEntry.type != null) {
            if (phoneEntry.type.equalsIgnoreCase("phone")) {
                contactRow.type = 2;

                // A phone description is appended only when it begins with "(". Description
                // "(work)" gives the contactPhone text followed by " (work)", while "work" leaves
                // only the label.
                if (!TextUtils.isEmpty(phoneEntry.description) && phoneEntry.description.startsWith("(")) {
                    contactRow.title = context.getString(R.string.contactPhone) +
                            " " + phoneEntry.description;
                } else {
                    contactRow.title = context.getString(R.string.contactPhone);
                }
            } else if (phoneEntry.type.equalsIgnoreCase("mobile")) {
                contactRow.type = 2;

                // Unlike phone, any non-empty mobile description is appended after a space.
                if (!TextUtils.isEmpty(phoneEntry.description)) {
                    contactRow.title = context.getString(R.string.contactMobile) + " " +
                            phoneEntry.description;
                } else {
                    contactRow.title = context.getString(R.string.contactMobile);
                }
            } else if (phoneEntry.type.equalsIgnoreCase("facebook")) {
                contactRow.type = 1;
                // Each listener captures the entry, not the row, so the tap reads the entry's
                // fields when it happens.
                contactRow.clickListener = v -> onFacebookClick(phoneEntry, v);
                contactRow.title = context.getString(R.string.contactFacebook);

                // Facebook rows show the description in place of the value when there is one, but
                // the listener still opens the value.
                if (!TextUtils.isEmpty(phoneEntry.description)) {
                    contactRow.subtitle = phoneEntry.description;
                } else {
                    contactRow.subtitle = phoneEntry.value;
                }
            } else if (phoneEntry.type.equalsIgnoreCase("instagram")) {
                contactRow.type = 1;
                contactRow.clickListener = v -> onInstagramClick(phoneEntry, v);
                contactRow.title = context.getString(R.string.contactInstagram);
            } else if (phoneEntry.type.equalsIgnoreCase("googlePlay")) {
                contactRow.type = 1;
                contactRow.clickListener = v -> onGooglePlayClick(phoneEntry, v);
                contactRow.title = context.getString(R.string.contactGooglePlay);
            } else if (phoneEntry.type.equalsIgnoreCase("skype")) {
                contactRow.type = 1;
                contactRow.clickListener = v -> onSkypeClick(phoneEntry, v);
                contactRow.title = context.getString(R.string.contactSkype);
            } else if (phoneEntry.type.equalsIgnoreCase("twitter")) {
                contactRow.type = 1;
                contactRow.clickListener = v -> onTwitterClick(phoneEntry, v);
                contactRow.title = context.getString(R.string.contactTwitter);
            } else if (phoneEntry.type.equalsIgnoreCase("viber")) {
                contactRow.type = 1;
                contactRow.clickListener = v -> onViberClick(phoneEntry, v);
                contactRow.title = context.getString(R.string.contactViber);
            } else if (phoneEntry.type.equalsIgnoreCase("youtube")) {
                contactRow.type = 1;
                contactRow.clickListener = v -> onYoutubeClick(phoneEntry, v);
                contactRow.title = context.getString(R.string.contactYoutube);
            } else if (phoneEntry.type.equalsIgnoreCase("website")) {
                contactRow.type = 1;
                contactRow.clickListener = v -> onWebsiteClick(phoneEntry, v);
                contactRow.title = context.getString(R.string.contactWebsite);
            } else if (phoneEntry.type.equalsIgnoreCase("address")) {
                contactRow.type = 1;
                // The address listener also captures the contact, because its position and name
                // feed the map intent.
                contactRow.clickListener = v -> onAddressClick(contact, phoneEntry, v);
                contactRow.title = context.getString(R.string.contactAddress);
            } else if (phoneEntry.type.equalsIgnoreCase("email")) {
                contactRow.type = 1;
                contactRow.clickListener = v -> onEmailClick(phoneEntry, v);
                contactRow.title = context.getString(R.string.contactEmail);
            } else if (phoneEntry.type.equalsIgnoreCase("appStore")) {
                contactRow.type = 1;
                contactRow.clickListener = v -> onAppStoreClick(phoneEntry, v);
                contactRow.title = context.getString(R.string.contactAppStore);
            } else if (phoneEntry.type.equalsIgnoreCase("whatsapp")) {
                contactRow.type = 1;
                contactRow.clickListener = v -> onWhatsappClick(phoneEntry, v);
                contactRow.title = context.getString(R.string.contactWhatsapp);
            }
        }

        // Null title and subtitle become empty strings, so a row built from an entry with a null
        // type and a null value still carries no nulls.
        if (contactRow.title == null) {
            contactRow.title = "";
        }

        if (contactRow.subtitle == null) {
            contactRow.subtitle = "";
        }

        return contactRow;
    }

    private static void onAppStoreClick(PhoneEntry phoneEntry, View view) {
        openAppStore(view.getContext(), phoneEntry.value);
    }

    private static Intent urlIntent(String url) {
        String urlString = url;

        if (!(urlString.startsWith("http://") || urlString.startsWith("https://"))) {
            urlString = "http://" + urlString;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));

        return intent;
    }

    private static void onEmailClick(PhoneEntry phoneEntry, View view) {
        openEmail(view.getContext(), phoneEntry.value);
    }

    private static Intent instagramIntent(String id) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + id));
    }

    private static void onInstagramClick(PhoneEntry phoneEntry, View view) {
        openInstagram(view.getContext(), phoneEntry.value);
    }

    private static void onTwitterClick(PhoneEntry phoneEntry, View view) {
        openTwitter(view.getContext(), phoneEntry.value);
    }

    private static void onGooglePlayClick(PhoneEntry phoneEntry, View view) {
        openGooglePlay(view.getContext(), phoneEntry.value);
    }

    private static void onSkypeClick(PhoneEntry phoneEntry, View view) {
        openSkype(view.getContext(), phoneEntry.value);
    }

    private static void onViberClick(PhoneEntry phoneEntry, View view) {
        openViber(view.getContext(), phoneEntry.value);
    }

    private static void onWebsiteClick(PhoneEntry phoneEntry, View view) {
        openUrl(view.getContext(), phoneEntry.value);
    }

    private static void onYoutubeClick(PhoneEntry phoneEntry, View view) {
        openYoutube(view.getContext(), phoneEntry.value);
    }

    private static Intent googlePlayIntent(String id) {
        String urlString = "https://" + id;

        return new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
    }

    private static Intent appStoreIntent(String id) {
        String urlString = "https://" + id;

        return new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
    }

    /**
     * Latitude and longitude are turned into strings before the call, so a null position throws
     * here. That exception, like any other, is logged, and no map opens.
     */
    private static void onAddressClick(Contact contact, PhoneEntry phoneEntry, View view) {
        try {
            openMap(view.getContext(), String.valueOf(contact.position.latitude),
                    String.valueOf(contact.position.longitude), contact.bigName, phoneEntry.value);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private static void onFacebookClick(PhoneEntry phoneEntry, View view) {
        openFacebook(view.getContext(), phoneEntry.value);
    }

    private static void onWhatsappClick(PhoneEntry phoneEntry, View view) {
        openWhatsapp(view.getContext(), phoneEntry.value);
    }

    private static void openEmail(final Context context, final String id) {
        startIntent(context, () -> mailtoIntent(id));
    }

    /**
     * The context is passed on because skypeIntent checks whether the Skype package is installed.
     * The same holds for openTwitter and openFacebook.
     */
    private static void openSkype(final Context context, final String id) {
        startIntent(context, () -> skypeIntent(context, id));
    }

    private static void openGooglePlay(final Context context, final String id) {
        startIntent(context, () -> googlePlayIntent(id));
    }

    private static void openAppStore(final Context context, final String id) {
        startIntent(context, () -> appStoreIntent(id));
    }

    private static void openYoutube(final Context context, final String id) {
        startIntent(context, () -> youtubeIntent(id));
    }

    static void openUrl(final Context context, final String id) {
        startIntent(context, () -> urlIntent(id));
    }

    private static void openInstagram(final Context context, final String id) {
        startIntent(context, () -> instagramIntent(id));
    }

    private static void openTwitter(final Context context, final String id) {
        startIntent(context, () -> twitterIntent(context, id));
    }

    private static void openFacebook(final Context context, final String id) {
        startIntent(context, () -> facebookIntent(context, id));
    }

    private static void openViber(final Context context, final String id) {
        startIntent(context, () -> viberIntent(id));
    }

    private static void openWhatsapp(final Context context, final String id) {
        startIntent(context, () -> whatsappIntent(id));
    }

    /**
     * openMap receives lat, lng, name, address, but mapIntent takes address first and name second.
     * Keep this mapping in step if either signature changes.
     */
    private static void openMap(final Context context, final String lat, final String lng,
                                final String name, final String address) {
        startIntent(context, () -> mapIntent(address, name, lat, lng));
    }

    static void sendSms(final Context context, final String id) {
        startIntent(context, () -> smsIntent(id));
    }

    static void shareContact(final Context context, final String name, final String id) {
        startIntent(context, () -> shareIntent(name, id));
    }

    static void dial(final Context context, final String id) {
        startIntent(context, () -> dialIntent(id));
    }

    static void saveContact(final Context context, final String name, final String id) {
        startIntent(context, () -> insertContactIntent(name, id));
    }

    /**
     * The intent is built inside the try. An exception thrown while building it, such as a null id
     * reaching urlIntent's startsWith, is therefore caught and logged together with startActivity
     * failures such as no app handling the intent.
     */
    private static void startIntent(Context context, IntentProvider provider) {
        try {
            context.startActivity(provider.prepare());
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Uses Viber's own call action on a tel: URI of the value, with extras marking an external
     * call. If building the intent throws, this returns null.
     */
    private static Intent viberIntent(String id) {
        try {
            Intent i = new Intent("com.viber.voip.action.CALL");
            i.setType("vnd.android.cursor.item/vnd.com.viber.voip.call");
            i.setData(Uri.parse("tel:" + id));
            i.putExtra("external_call", true);
            i.putExtra("contact_id", -1L);

            return i;
        } catch (Exception e) {
            return null;
        }
    }

    private static Intent twitterIntent(Context context, String id) {
        try {
            context.getPackageManager().getPackageInfo("com.twitter.android", 0);

            return new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + id));
        } catch (Exception ignored) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + id));
        }
    }

    private static Intent facebookIntent(Context context, String id) {
        Intent intent;

        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + id));
        } catch (Exception ignored) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + id));
        }

        return intent;
    }

    /**
     * Returns null, with no web fallback, when the Skype package is not found. When Skype is
     * installed, the URI asks it to call the value, as in "skype:name?call".
     */
    private static Intent skypeIntent(Context context, String id) {
        try {
            context.getPackageManager().getPackageInfo("com.skype.raider", 0);

            return new Intent(Intent.ACTION_VIEW, Uri.parse("skype:" + id + "?call"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uri.fromParts places the address as the scheme-specific part. ACTION_SENDTO with a mailto
     * URI narrows the choice to apps that handle email.
     */
    private static Intent mailtoIntent(String id) {
        return new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", id, null));
    }

    /**
     * Sends the value itself as plain text. setPackage limits delivery to WhatsApp, so when
     * WhatsApp is absent the start fails and startIntent logs it.
     */
    private static Intent whatsappIntent(String id) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, id);
            sendIntent.setType("text/plain");
            sendIntent.setPackage("com.whatsapp");

            return sendIntent;
        } catch (Exception e) {
            return null;
        }
    }

    private static Intent smsIntent(String id) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:" + id));
        intent.putExtra("sms_body", "");

        return intent;
    }

    private static Intent youtubeIntent(String id) {
        String urlString = "https://www.youtube.com/" + id;

        return new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
    }

    /**
     * Name and number are joined by a newline and trimmed, so an empty name leaves only the
     * number: "Ann" and "123" give "Ann" and "123" on two lines, while "" and "123" give "123".
     * The chooser asks the user which app to share with each time.
     */
    private static Intent shareIntent(String name, String id) {
        String shareBody = ((name + "\n") + id).trim();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Everybody share contact");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

        return Intent.createChooser(sharingIntent, "Share via");
    }

    /**
     * ACTION_DIAL only fills in the dialer; the user still places the call.
     */
    private static Intent dialIntent(String id) {
        String uri = "tel:" + id;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));

        return intent;
    }

    /**
     * Opens the system's new-contact screen with the name and number filled in and the number
     * marked as mobile. Nothing is stored until the user confirms there.
     */
    private static Intent insertContactIntent(String name, String id) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name)
                .putExtra(ContactsContract.Intents.Insert.PHONE, id)
                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

        return intent;
    }

    /**
     * A non-null address takes precedence; the loc:lat,lng form is used only when the address is
     * null. In both cases the display name is appended in parentheses, as in "loc:1.5,2.5 (Ann)".
     */
    private static Intent mapIntent(String decodedAddress, String displayName, String lat, String lng) {
        Intent intent;

        if (decodedAddress != null) {
            String urlString = "http://maps.google.com/maps?q=" + decodedAddress +
                    " (" + displayName + ")";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        } else {
            String urlString = "http://maps.google.com/maps?q=loc:" + lat + "," + lng +
                    " (" + displayName + ")";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        }

        return intent;
    }

    /**
     * Defers building an intent until the code runs inside startIntent's try block.
     */
    private interface IntentProvider {
        Intent prepare();
    }
}
