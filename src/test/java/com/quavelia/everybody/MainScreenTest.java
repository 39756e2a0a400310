package com.quavelia.everybody;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.api.contacts.PhoneEntry;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.ContactDatabase;
import com.quavelia.everybody.data.Coordinates;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.sync.Transliterator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs reached from the main screen: contact details and options (cards and history rows), the menu and about. */
public class MainScreenTest extends AppTestBase {
    private static final String ANA = "+385915550110";
    private static final String MARINA = "+385915550103";
    private static final String LUKA = "+385915550121";

    @Test
    public void expandedCardStartsCallSmsMailWebMapAndSocialApps() {
        Contact ana = contact("Ana Kralj", ANA, 1, entry("email", "ana@example.com"), entry("website", "ana.example.com"),
                entry("address", "Ilica 5, Zagreb"), entry("facebook", "ana.kralj"), entry("instagram", "ana.k"),
                entry("twitter", "anak"), entry("viber", ANA), entry("whatsapp", ANA), entry("youtube", "anakralj"),
                entry("googlePlay", "play.example.com/ana"), entry("appStore", "apps.example.com/ana"), entry("skype", "ana.kralj"),
                new PhoneEntry("picture", server.baseUrl() + "ana.jpg", "url"));
        ana.position = new Coordinates();
        MainActivity activity = signedIn(ana);
        ViewGroup details = expand(activity, "Ana Kralj");

        details.findViewById(R.id.callButton).performClick();
        assertEquals("DIAL tel:" + ANA, started(activity));
        details.findViewById(R.id.smsButton).performClick();
        assertEquals("VIEW sms:" + ANA, started(activity));
        String[][] rows = {{"E-mail", "SENDTO mailto:ana%40example.com"}, {"Website", "VIEW http://ana.example.com"},
                {"Address", "VIEW http://maps.google.com/maps?q=Ilica 5, Zagreb (Ana Kralj)"},
                {"Facebook", "VIEW https://www.facebook.com/ana.kralj"}, {"Instagram", "VIEW http://instagram.com/ana.k"},
                {"Twitter", "VIEW https://twitter.com/anak"}, {"Viber", "com.viber.voip.action.CALL tel:" + ANA},
                {"WhatsApp", "SEND com.whatsapp " + ANA}, {"YouTube", "VIEW https://www.youtube.com/anakralj"},
                {"Google Play", "VIEW https://play.example.com/ana"}, {"App Store", "VIEW https://apps.example.com/ana"},
                {"Skype", null}};
        for (String[] row : rows) {
            child(details, R.id.descText, row[0]).performClick();
            assertEquals(row[0], row[1], started(activity));
        }
    }

    @Test
    public void cardOptionsRefreshRenameAndReportSpamAtTheServer() {
        MainActivity activity = signedIn(contact("Marina", MARINA, 1));
        int reports = server.spamReports(MARINA);

        option(expand(activity, "Marina"), R.id.refreshMenu);
        settle(() -> "Marina Kos".equals(activity.database.findContactByMobile(MARINA).bigName));

        option(expand(activity, "Marina Kos"), R.id.reportWrongNameMenu);
        ((EditText) dialog().findViewById(R.id.nameEdit)).setText("Marina Kosić");
        confirm();
        settle(() -> "Marina Kosić".equals(server.directoryName(MARINA)));
        assertEquals("Marina Kosić", activity.database.findContactByMobile(MARINA).bigName);

        option(expand(activity, "Marina Kosić"), R.id.reportSpamMenu);
        confirm();
        settle(() -> server.spamReports(MARINA) == reports + 1);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void historyRowOptionsFollowTheContactsKind() {
        String personal = "+385915550111", caller = "+385915550112", jadran = "+385915550101";
        MainActivity activity = signedIn(contact("", personal, 0), contact("", caller, 8), contact("Jadran", jadran, 1));
        RecyclerView history = openHistory(activity);

        option(expandRow(history, personal), R.id.saveToContactsMenu);
        option(expandRow(history, personal), R.id.reportSpamMenu);
        option(expandRow(history, caller), R.id.saveToContactsMenu);
        assertNull(started(activity));
        assertNull(ShadowDialog.getLatestDialog());

        option(expandRow(history, "Jadran"), R.id.refreshMenu);
        settle(() -> "Bistro Jadran".equals(activity.database.findContactByMobile(jadran).bigName));
        option(expandRow(history, "Bistro Jadran"), R.id.saveToContactsMenu);
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION + " Bistro Jadran " + jadran, save.getAction() + " "
                + save.getStringExtra(ContactsContract.Intents.Insert.NAME) + " " + save.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        option(expandRow(history, "Bistro Jadran"), R.id.shareMenu);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Bistro Jadran\n" + jadran, share.getStringExtra(Intent.EXTRA_TEXT));

        option(expandRow(history, "Bistro Jadran"), R.id.deleteMenu);
        assertNull(activity.database.findContactByMobile(jadran));
        assertEquals(2, history.getAdapter().getItemCount());
    }

    @Test
    public void sortedDetailsPutTheMobilesFirstThenPhonesReversedThenOtherKinds() {
        Contact contact = contact("Ana", "+3851", 1, entry("phone", "A"), entry("website", "W"), entry("phone", "B"),
                entry("address", "X"), entry("email", "E"), entry("facebook", "F"), entry("picture", "P"), entry("skype", "S"),
                entry("viber", "+3851"));
        List<String> order = new ArrayList<>();
        for (PhoneEntry entry : contact.getSortedDetails())
            order.add(entry.type + " " + entry.value);
        assertEquals(List.of("viber +3851", "mobile +3851", "phone B", "phone A", "facebook F", "skype S", "email E",
                "website W", "address X"), order);
    }

    @Test
    public void photoUrlTakesTheFirstPictureEntryElseTheLastFacebookOne() {
        assertEquals(ApiEndpoints.netPageUrl1 + "p.jpg", photo(new PhoneEntry("picture", "p.jpg", "evrbd1")));
        assertEquals(ApiEndpoints.netPageUrl2 + "p.jpg", photo(new PhoneEntry("picture", "p.jpg", "EVRBD2")));
        assertEquals("http://host/p.jpg", photo(entry("facebook", "a"), new PhoneEntry("picture", "http://host/p.jpg", "url")));
        assertEquals("https://graph.facebook.com/b/picture?height=160&type=normal&width=160", photo(entry("facebook", "a"),
                new PhoneEntry("picture", "p.jpg", "other"), new PhoneEntry("picture", "q.jpg", "url"), entry("facebook", "b")));
        assertNull(photo(new PhoneEntry("picture", "p.jpg", null), entry("email", "e")));
    }

    @Test
    public void profileAsksForTheNumberFirstWhenNoneIsStored() {
        MainActivity activity = signedIn();
        View main = topPage(activity);
        // Without the phone permission the number is saved without waiting for a flash call.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);

        menu(main, R.id.profileMenu);
        View input = topPage(activity);
        ((EditText) input.findViewById(R.id.phoneEdit)).setText("915550120");
        input.findViewById(R.id.saveButton).performClick();
        settle(() -> topPage(activity).findViewById(R.id.nameEdit) != null);
        assertEquals("+385915550120", server.account(BackupPreferences.getToken()).mobile);
        assertEquals("+385915550120", text(topPage(activity), R.id.mobileText));
        assertNull(input.getParent());

        View profile = topPage(activity);
        profile.findViewById(R.id.cancelButton).performClick();
        assertNull(profile.getParent());
        menu(main, R.id.profileMenu);
        assertEquals("+385915550120", text(topPage(activity), R.id.mobileText));
    }

    @Test
    public void helpClosesOnBackAndTroubleshootOpensTheCountrysPage() {
        MainActivity activity = signedIn();
        View main = topPage(activity);

        menu(main, R.id.helpMenu);
        assertEquals(4, ((ViewPager) topPage(activity).findViewById(R.id.help_viewpager)).getAdapter().getCount());
        View help = topPage(activity);
        activity.onBackPressed();
        assertNull(help.getParent());

        menu(main, R.id.troubleshootMenu);
        assertEquals("VIEW http://www.contactsapp.example/troubleshoot.php?p=2&mcc=219&l=en", started(activity));
    }

    @Test
    public void settingsTurnThePopupForKnownCallersOffOnlyWithContactsPermission() {
        MainActivity activity = signedIn();
        menu(topPage(activity), R.id.settingsMenu);
        CheckBox box = dialog().findViewById(R.id.checkbox);
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals(0, AppPreferences.getCallerIdPopupAlwaysOn());
        dialog().findViewById(R.id.okButton).performClick();

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        menu(topPage(activity), R.id.settingsMenu);
        box = dialog().findViewById(R.id.checkbox);
        assertFalse(box.isChecked());
        box.performClick();
        assertEquals(0, AppPreferences.getCallerIdPopupAlwaysOn());
        assertEquals("This setting needs access to your contacts.", text(dialog(), R.id.descText));
    }

    @Test
    public void aboutShowsVersionAndDebugIdAndDeletesTheAccountWithItsCode() {
        MainActivity activity = signedIn(contact("Luka", LUKA, 1));
        String token = BackupPreferences.getToken();
        menu(topPage(activity), R.id.aboutMenu);
        View about = topPage(activity);
        assertEquals("4.1", text(about, R.id.appVersionText));
        assertEquals(token.substring(0, 8), text(about, R.id.debugIdText));

        about.findViewById(R.id.deleteButton).performClick();
        String code = text(dialog(), R.id.descText).replaceAll("\\D", "");
        ((EditText) dialog().findViewById(R.id.numberEdit)).setText(code);
        assertEquals("Delete account", text(dialog(), R.id.confirmButton));
        confirm();
        settle(() -> BackupPreferences.getToken() == null);

        assertNull(server.account(token));
        assertTrue(server.deletedTokens().contains(token));
        assertRestartedWithoutLocalData(activity);
    }

    @Test
    public void aboutLinksOpenPagesAndSignOutOrAWrongCodeKeepTheAccount() {
        MainActivity activity = signedIn(contact("Luka", LUKA, 1));
        String token = BackupPreferences.getToken();
        menu(topPage(activity), R.id.aboutMenu);
        View about = topPage(activity);
        about.findViewById(R.id.websiteButton).performClick();
        assertEquals("VIEW http://www.contactsapp.example", started(activity));
        about.findViewById(R.id.termsButton).performClick();
        assertEquals("VIEW http://www.contactsapp.example/eula/tos.php?p=2&mcc=219&l=en", started(activity));
        about.findViewById(R.id.privacyButton).performClick();
        assertEquals("VIEW http://www.contactsapp.example/eula/pp.php?p=2&mcc=219&l=en", started(activity));

        about.findViewById(R.id.deleteButton).performClick();
        ((EditText) dialog().findViewById(R.id.numberEdit)).setText("1000000");
        assertEquals("Sign out", text(dialog(), R.id.confirmButton));
        confirm();
        assertRestartedWithoutLocalData(activity);

        activity.database.insertContact(contact("Luka", LUKA, 1), true);
        about.findViewById(R.id.signOutButton).performClick();
        confirm();
        assertRestartedWithoutLocalData(activity);
        assertEquals(token, BackupPreferences.getToken());
        assertNotNull(server.account(token));
    }

    private static void assertRestartedWithoutLocalData(MainActivity activity) {
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertEquals(-1, AppPreferences.getTourIteration());
        assertEquals(0, activity.database.countContacts());
    }

    private static MainActivity signedIn(Contact... contacts) {
        Transliterator.init();
        ContactDatabase db = new ContactDatabase(RuntimeEnvironment.getApplication());
        for (Contact contact : contacts)
            db.insertContact(contact, true);
        db.close();
        return mainScreen(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
    }

    private static Contact contact(String name, String mobile, int status, PhoneEntry... details) {
        Contact contact = new Contact();
        contact.bigName = name;
        contact.mobile = mobile;
        contact.status = status;
        contact.type = status;
        contact.details.add(entry("mobile", mobile));
        contact.details.addAll(List.of(details));
        return contact;
    }

    private static String photo(PhoneEntry... details) {
        Contact contact = new Contact();
        contact.details.addAll(List.of(details));
        return contact.getPhotoUrl();
    }

    private static PhoneEntry entry(String type, String value) {
        return new PhoneEntry(type, value, "");
    }

    /** Taps the main screen's card with the name and returns its details. */
    private static ViewGroup expand(MainActivity activity, String name) {
        View card = child(topPage(activity).findViewById(R.id.contentLayout), R.id.nameText, name);
        card.performClick();
        return card.findViewById(R.id.moreInfoLayout);
    }

    /** Opens the search screen's history tab through its tab strip. */
    private static RecyclerView openHistory(MainActivity activity) {
        topPage(activity).findViewById(R.id.searchButton).performClick();
        settle(() -> frame() && topPage(activity).findViewById(R.id.recyclerView) != null);
        ViewGroup tabs = topPage(activity).findViewById(R.id.slidingTabs);
        child((ViewGroup) tabs.getChildAt(0), R.id.tabText, "History").performClick();
        RecyclerView history = topPage(activity).findViewById(R.id.recyclerView);
        settle(() -> frame() && history.getChildCount() > 0);
        return history;
    }

    /** Taps the history row with the name, unless it is expanded already, and returns its details. */
    private static ViewGroup expandRow(RecyclerView history, String name) {
        frame();
        View row = child(history, R.id.nameText, name);
        if (row.findViewById(R.id.moreInfoLayout).getVisibility() != View.VISIBLE) {
            row.performClick();
            frame();
        }
        return child(history, R.id.nameText, name).findViewById(R.id.moreInfoLayout);
    }

    /** Lets the main looper's clock run on for a frame, so layouts and lists catch up. */
    private static boolean frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    /** The child of the group whose text view with the id shows the text. */
    private static View child(ViewGroup group, int textId, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView view = group.getChildAt(i).findViewById(textId);
            if (view != null && text.contentEquals(view.getText()))
                return group.getChildAt(i);
        }
        throw new AssertionError("nothing shows " + text);
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void confirm() {
        dialog().findViewById(R.id.confirmButton).performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void option(ViewGroup details, int itemId) {
        pick(details.findViewById(R.id.optionsButton), itemId);
    }

    private static void menu(View page, int itemId) {
        pick(page.findViewById(R.id.menuButton), itemId);
    }

    /** Opens the button's popup menu and picks the item as a tap would. */
    private static void pick(View button, int itemId) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView list = find(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId)
                list.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView find(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** The next started activity as action, then data or package and text; null when none started. */
    private static String started(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null)
            return null;
        return intent.getAction().replace("android.intent.action.", "") + " " + (intent.getData() != null ? intent.getDataString()
                : intent.getPackage() + " " + intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
