package com.quavelia.everybody;

import android.Manifest;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.ContactDatabase;
import com.quavelia.everybody.location.LocationTracker;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.sync.ContactReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in app opening a new session (tour iteration 10) with an address book and a call log
 * served by a provider of the test.
 */
public class SessionTest extends AppTestBase {
    private final long now = System.currentTimeMillis();

    /** The address book's phones or the call log, as rows of an in-memory table. */
    public static class FakeProvider extends ContentProvider {
        private SQLiteDatabase db;
        static Cursor lastCursor;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, type INTEGER, presentation INTEGER, name TEXT)");
            db.execSQL("CREATE TABLE phones (contact_id TEXT, display_name TEXT, data1 TEXT, has_phone_number INTEGER, contact_last_updated_timestamp INTEGER)");
            return true;
        }

        private static String table(Uri uri) {
            return CallLog.AUTHORITY.equals(uri.getAuthority()) ? "calls" : "phones";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return lastCursor = db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert(table(uri), null, values);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUpProviders() {
        Robolectric.setupContentProvider(FakeProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(FakeProvider.class, ContactsContract.AUTHORITY);
    }

    private static void addPhone(String id, String name, String number, long edited) {
        ContentValues values = new ContentValues();
        values.put("contact_id", id);
        values.put("display_name", name);
        values.put("data1", number);
        values.put("has_phone_number", 1);
        values.put("contact_last_updated_timestamp", edited);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    private static void addCall(String number, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date", date);
        values.put("type", type);
        values.put("presentation", CallLog.Calls.PRESENTATION_ALLOWED);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** A registered install past onboarding, with every permission the session checks, whose earlier calls all got their popup. */
    private void signIn() {
        registerInstall();
        AppPreferences.setTourIteration(10);
        AppPreferences.setFirstOpen(2);
        AppPreferences.setLastCallTime(now);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
    }

    /** Launches and waits for the main screen to show its cards or its empty text. */
    private static MainActivity openMainScreen() {
        MainActivity activity = launch();
        settle(() -> topPage(activity) != null && topPage(activity).findViewById(R.id.contentLayout) != null
                && (cards(activity).getChildCount() > 0 || topPage(activity).findViewById(R.id.emptyInfoText).getVisibility() == View.VISIBLE));
        return activity;
    }

    private static ViewGroup cards(MainActivity activity) {
        return topPage(activity).findViewById(R.id.contentLayout);
    }

    private static String cardName(MainActivity activity, int index) {
        return ((TextView) cards(activity).getChildAt(index).findViewById(R.id.nameText)).getText().toString();
    }

    @Test
    public void personalContactsComeFromTheAddressBookAndFollowItsEdits() {
        addPhone("1", "Marko Marić", "091 234 5678", 1000);
        addPhone("2", "Ivana Ivić", "+385 98 765 432", 1000);
        addPhone("3", "Service", "1234", 1000);
        signIn();
        ContactDatabase db = openMainScreen().database;

        assertEquals(2, db.countByStatusAndType(0, 0));
        assertEquals("Marko Marić", db.findContactByMobile("+385912345678").smallName);
        assertEquals(1000, AppPreferences.getLastContactsEdit());
        assertEquals(1000, new ContactReader(RuntimeEnvironment.getApplication(), "0", "385", "00").getLastUpdateTimestamp());
        assertTrue(FakeProvider.lastCursor.isClosed());

        RuntimeEnvironment.getApplication().getContentResolver().delete(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id = ?", new String[]{"2"});
        addPhone("4", "Petar Perić", "0951112222", 2000);
        openMainScreen();
        settle(() -> db.findContactByMobile("+385951112222") != null);
        assertNull(db.findContactByMobile("+38598765432"));
        assertEquals(2, db.countByStatusAndType(0, 0));
    }

    @Test
    public void mainScreenShowsRecentCallersAndNamesAnUnnamedOne() {
        addCall("+385915550001", now - 60000, CallLog.Calls.INCOMING_TYPE);
        addCall("0981234000", now - 120000, CallLog.Calls.OUTGOING_TYPE);
        signIn();
        MainActivity activity = openMainScreen();

        settle(() -> "Pizzeria Napoli".equals(cardName(activity, 0)));
        assertEquals("+385981234000", cardName(activity, 1));
        assertEquals("Pizzeria Napoli", activity.database.findContactByMobile("+385915550001").bigName);
        assertEquals(activity.getString(R.string.reviewPromptTitle), dialogTitle());

        addCall("+385915550077", now - 1000, CallLog.Calls.INCOMING_TYPE);
        pullToRefresh(activity);
        settle(() -> cards(activity).getChildCount() == 3);
        assertTrue(cardName(activity, 0).equals("+385915550077") || cardName(activity, 1).equals("+385915550077"));
    }

    @Test
    public void failedLookupOfAnUnnamedCallerEndsItsWaitAndTheStartup() throws Exception {
        addPhone("1", "Marko Marić", "091 234 5678", 1000);
        addCall("+385915550001", now - 60000, CallLog.Calls.INCOMING_TYPE);
        signIn();
        store(new ContactDatabase(RuntimeEnvironment.getApplication()), "+385912345678", 0, "2020-01-01 10:00:00");
        // Every request of this launch gets a 404.
        setStatic(ApiEndpoints.class, "apiBase", server.baseUrl() + "gone/");
        try {
            MainActivity activity = openMainScreen();
            // The session's last step, the address-book re-sync, runs once the startup is done.
            settle(() -> AppPreferences.getLastContactsEdit() == 1000);
            assertEquals(View.GONE, cards(activity).getChildAt(0).findViewById(R.id.progressBar).getVisibility());
        } finally {
            setStatic(ApiEndpoints.class, "apiBase", server.baseUrl());
        }
    }

    @Test
    public void historyTabListsNewCallsWithExpandableRows() {
        addCall("+385911230000", now - 300000, CallLog.Calls.INCOMING_TYPE);
        signIn();
        MainActivity activity = openMainScreen();
        assertEquals(now - 300000, AppPreferences.getLastHistorySync());

        addCall("00385915550002", now - 60000, CallLog.Calls.OUTGOING_TYPE);
        addCall("+385981110000", now - 600000, CallLog.Calls.INCOMING_TYPE);
        addCall("1234", now - 30000, CallLog.Calls.INCOMING_TYPE);
        topPage(activity).findViewById(R.id.searchButton).performClick();
        ViewPager tabs = topPage(activity).findViewById(R.id.viewPager);
        settle(() -> tabs.getChildCount() == 2);
        tabs.setCurrentItem(1);
        RecyclerView list = topPage(activity).findViewById(R.id.recyclerView);
        settle(() -> list.getChildCount() == 2);

        assertEquals("+385915550002", rowText(list, 0, R.id.nameText));
        assertTrue(rowText(list, 0, R.id.infoText).startsWith(activity.getString(R.string.cardEventOutgoing)));
        assertEquals("+385911230000", rowText(list, 1, R.id.nameText));
        assertEquals(8, activity.database.findContactByMobile("+385915550002").status);
        assertEquals(now - 30000, AppPreferences.getLastHistorySync());

        row(list, 0).performClick();
        settle(() -> details(list, 0) == View.VISIBLE);
        row(list, 1).performClick();
        settle(() -> details(list, 1) == View.VISIBLE && details(list, 0) == View.GONE);
        row(list, 1).performClick();
        settle(() -> details(list, 1) == View.GONE);
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static int details(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.moreInfoLayout).getVisibility();
    }

    @Test
    public void newSessionTrimsTheTableAndReportsAMissedCallOnce() {
        signIn();
        AppPreferences.setLastCallTime(now - 3600000);
        AppPreferences.setMaxContacts(2);
        ContactDatabase db = new ContactDatabase(RuntimeEnvironment.getApplication());
        store(db, "+385910000001", 0, "2020-01-01 10:00:00");
        store(db, "+385910000002", 1, "2020-01-02 10:00:00");
        store(db, "+385910000003", 1, "2020-01-03 10:00:00");
        addCall("+385910000009", now - 600000, CallLog.Calls.INCOMING_TYPE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openMainScreen();

        assertNotNull(db.findContactByMobile("+385910000001"));
        assertNull(db.findContactByMobile("+385910000002"));
        assertNotNull(db.findContactByMobile("+385910000003"));
        assertEquals(now - 600000, AppPreferences.getLastCallTime());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.missfire1), dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertFalse(AppPreferences.isTroubleshoot());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45 + Math.random());
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fix.getLatitude(), LocationTracker.getLastKnownLocation().getLatitude(), 0);
    }

    @Test
    public void backGoesToThePageBelowAndAPausedAppFinishesWhenIdle() {
        signIn();
        MainActivity activity = openMainScreen();
        View main = topPage(activity);
        // Robolectric's ViewFlipper keeps its displayed index when a page is removed, so the
        // pages are checked for being in the flipper rather than through topPage.
        main.findViewById(R.id.searchButton).performClick();
        View search = topPage(activity);
        assertNotNull(search.findViewById(R.id.viewPager));
        activity.onBackPressed();
        assertNull(search.getParent());
        pickMenuItem(main.findViewById(R.id.menuButton), R.string.menuHelp);
        View help = topPage(activity);
        assertNotNull(help.findViewById(R.id.help_viewpager));
        activity.onBackPressed();
        assertNull(help.getParent());
        assertNotNull(main.getParent());
        assertFalse(activity.isFinishing());

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        activity.keepRunning = true;
        instrumentation.callActivityOnPause(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(activity.isFinishing());
        instrumentation.callActivityOnResume(activity);
        instrumentation.callActivityOnPause(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstOpenWaitsLongerBeforeTheIdleShutdown() {
        MainActivity activity = launch();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reviewPromptShowsWhenDueUntilDeferredOrRated() {
        signIn();
        AppPreferences.setShouldShowReview(now - 1000);
        openMainScreen();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reviewPromptTitle), dialogTitle());
        prompt.findViewById(R.id.cancelButton).performClick();
        long deferred = AppPreferences.getShouldShowReview();
        assertTrue(deferred >= now + 3 * 24 * 3600 * 1000L);

        addCall("+385915550001", now - 1000, CallLog.Calls.INCOMING_TYPE);
        MainActivity activity = openMainScreen();
        settle(() -> "Pizzeria Napoli".equals(cardName(activity, 0)));
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertEquals(deferred, AppPreferences.getShouldShowReview());

        AppPreferences.setShouldShowReview(now - 1000);
        MainActivity rated = openMainScreen();
        assertNotSame(prompt, ShadowDialog.getLatestDialog());
        prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.confirmButton).performClick();
        assertTrue(AppPreferences.isReviewed());
        assertEquals("market://details?id=" + rated.getPackageName(), shadowOf(rated).getNextStartedActivity().getDataString());
        openMainScreen();
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void debugLogListsClearsAndShowsTheBackup() {
        Logger.enabled = true;
        try {
            registerInstall();
            MainActivity activity = launch();
            View log = activity.findViewById(R.id.logButton);
            RecyclerView list = activity.findViewById(R.id.logRecyclerView);
            log.performClick();
            settle(() -> list.getChildCount() > 0);
            int shown = list.getAdapter().getItemCount();
            assertTrue(Logger.getLogEntries().contains("---- App started"));

            activity.findViewById(R.id.clearLogButton).performClick();
            assertFalse(Logger.getLogEntries().contains("---- App started"));
            log.performClick();
            assertEquals(View.GONE, list.getVisibility());
            log.performClick();
            assertTrue(list.getAdapter().getItemCount() < shown);

            activity.findViewById(R.id.tstLogButton).performClick();
            String backup = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(backup.contains(BackupPreferences.getToken()) && backup.contains(BackupPreferences.getTst()));
        } finally {
            Logger.enabled = false;
        }
    }

    private static void store(ContactDatabase db, String mobile, int status, String history) {
        Contact contact = new Contact();
        contact.mobile = mobile;
        contact.status = status;
        db.insertContact(contact, false);
        db.setHistory(mobile, history);
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleText)).getText().toString();
    }

    private static void pullToRefresh(MainActivity activity) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(topPage(activity).findViewById(R.id.swipeRefreshLayout))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void pickMenuItem(View menuButton, int title) {
        menuButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String wanted = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (wanted.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString()))
                items.performItemClick(null, i, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
