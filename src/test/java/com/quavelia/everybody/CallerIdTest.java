package com.quavelia.everybody;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.ContactDatabase;
import com.quavelia.everybody.notifications.CallerIdService;
import com.quavelia.everybody.notifications.LoadingMessages;
import com.quavelia.everybody.settings.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import apistandin.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The caller-ID popup, started as the system starts it: a broadcast to CallReceiver. */
public class CallerIdTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unknownCallerIsLookedUpShownStoredAndClosed() {
        registerInstall();
        ServiceController<CallerIdService> call;
        synchronized (server) { // the stand-in answers nothing while this is held
            call = ring("091 777 0001");
            assertPopup("+385917770001", R.string.cIDdesc1, R.string.cIDidentify);
        }
        settle(() -> text(R.id.tagText).equals("Obrt Babić"));
        assertPopup("Obrt Babić", "+385917770001", R.string.cIDevrbdBestGuess);
        Contact stored = db().findContactByMobile("+385917770001");
        assertEquals("Obrt Babić", stored.bigName);
        assertNotNull(stored.history);

        popup().findViewById(R.id.closeButton).performClick();
        assertTrue(shadowOf(call.get()).isStoppedBySelf());
    }

    @Test
    public void smsFromUnknownInternationalNumberIsIdentified() {
        registerInstall();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        start(sms());
        settle(() -> text(R.id.tagText).equals("Klaus Weber"));
        assertPopup("Klaus Weber", R.string.cIDunknownSMS, R.string.cIDevrbdBestGuess);
        Contact stored = db().findContactByMobile("+4915177700003");
        assertEquals("Klaus Weber", stored.bigName);
        assertEquals(1, stored.eventType);
    }

    @Test
    public void smsFromStoredContactOrWithoutContactsPermissionShowsNothing() {
        registerInstall();
        ServiceController<CallerIdService> denied = start(sms());
        assertTrue(shadowOf(denied.get()).isStoppedBySelf());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        store(contact("+4915177700003", "", "Klaus", 0, 0));
        ServiceController<CallerIdService> stored = start(sms());
        assertTrue(shadowOf(stored.get()).isStoppedBySelf());
        assertNull(popup());
    }

    @Test
    public void storedContactsAreClassified() {
        registerInstall();
        store(contact("+385917770010", "Ivana Knez", "Ivana", 0, 0),
                contact("+385917770011", "Autoservis Kos", "", 1, 2),
                contact("+385917770002", "", "Marija", 0, 0),
                contact("+385917770012", "", "Petar", 0, 0));

        // known: named, not a personal contact; shown at once and put in the history
        hangUp(ring("+385917770011"));
        assertPopup("Autoservis Kos", "+385917770011", R.string.cIDevrbdBestGuess);
        assertNotNull(db().findContactByMobile("+385917770011").history);

        // best guess: named personal contact
        hangUp(ring("+385917770010"));
        assertPopup("Ivana Knez", "+385917770010", R.string.cIDevrbdBestGuess);

        // identify-all: unnamed personal contact, looked up; the directory's name is kept
        hangUp(ring("+385917770002"));
        settle(() -> text(R.id.tagText).equals("Marija Perić"));
        assertPopup("Marija Perić", "+385917770002", R.string.cIDevrbdBestGuess);
        Contact named = db().findContactByMobile("+385917770002");
        assertEquals("Marija Perić", named.bigName);
        assertEquals(0, named.status + named.type);

        // identify-all with no directory entry: the address book's name
        hangUp(ring("+385917770012"));
        settle(() -> text(R.id.infoText).equals(string(R.string.cIDfromYourContacts)));
        assertPopup("Petar", "+385917770012", R.string.cIDfromYourContacts);
    }

    @Test
    public void verificationCallMatchesOnlyWithinTheHour() {
        registerInstall();
        CallerIdService.verifyCallers = new ArrayList<>(Arrays.asList("+385800777000"));
        CallerIdService.verificationMobile = "+385917770020";

        CallerIdService.verificationStartTime = System.currentTimeMillis() - 61 * 60 * 1000L;
        hangUp(ring("+385800777000"));
        settle(() -> text(R.id.infoText).equals(string(R.string.cIDstillUnknown)));
        assertEquals("+385800777000", text(R.id.tagText));

        CallerIdService.verificationStartTime = System.currentTimeMillis() - 59 * 60 * 1000L;
        ring("+385800777000");
        assertPopup(string(R.string.cIDvoiceVerify1), R.string.cIDvoiceVerify2, R.string.cIDvoiceVerify3);
        settle(() -> server.verifiedMobiles().contains("+385917770020"));
    }

    @Test
    public void popupSettingOffSuppressesOnlyBestGuessAndIdentifyAll() {
        registerInstall();
        AppPreferences.setCallerIdPopupAlwaysOn(0);
        store(contact("+385917770030", "Ivana Knez", "Ivana", 0, 0),
                contact("+385917770031", "", "Petar", 0, 0),
                contact("+385917770032", "Autoservis Kos", "", 1, 2));

        hangUp(ring("+385917770030"));
        hangUp(ring("+385917770031"));
        assertNull(popup());
        assertTrue(AppPreferences.getLastCallTime() > 0);

        ring("+385917770032");
        assertPopup("Autoservis Kos", "+385917770032", R.string.cIDevrbdBestGuess);
    }

    @Test
    public void callStatesKeepOrStopTheService() {
        registerInstall();
        store(contact("+385917770040", "Autoservis Kos", "", 1, 2));

        // an announced popup stays while ringing, and goes when the call is answered
        ServiceController<CallerIdService> known = ring("+385917770040");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        change(known, "RINGING");
        assertFalse(shadowOf(known.get()).isStoppedBySelf());
        change(known, "OFFHOOK");
        assertTrue(shadowOf(known.get()).isStoppedBySelf());

        // the call ends with nothing loading
        assertTrue(shadowOf(start(phoneState("IDLE", null)).get()).isStoppedBySelf());

        // a call that ends while the lookup loads keeps the popup until 5 s after the result
        ServiceController<CallerIdService> unknown;
        synchronized (server) {
            unknown = ring("+385917779998");
            change(unknown, "IDLE");
            assertFalse(shadowOf(unknown.get()).isStoppedBySelf());
        }
        settle(() -> text(R.id.infoText).equals(string(R.string.cIDstillUnknown)));
        assertFalse(shadowOf(unknown.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(unknown.get()).isStoppedBySelf());
    }

    @Test
    public void emptyReplyLeavesOneStoredUnknownCaller() {
        registerInstall();
        int unique = count("v41_caller_id_unknown_unique");

        hangUp(ring("+385917779997"));
        settle(() -> text(R.id.infoText).equals(string(R.string.cIDstillUnknown)));
        assertPopup("+385917779997", R.string.cIDUnknown, R.string.cIDstillUnknown);
        assertEquals(8, db().findContactByMobile("+385917779997").status);
        assertEquals(unique + 1, count("v41_caller_id_unknown_unique"));

        // a caller already stored as unknown (here from the call log) is reused, not added again
        Contact fromLog = contact("+385917779996", "", "", 8, 0);
        fromLog.history = new Timestamp(System.currentTimeMillis());
        db().syncContacts(new ArrayList<>(Arrays.asList(fromLog)));
        ring("+385917779996");
        settle(() -> text(R.id.infoText).equals(string(R.string.cIDstillUnknown)));
        assertEquals(unique + 1, count("v41_caller_id_unknown_unique"));
    }

    @Test
    public void slowServerShowsLoadingMessagesThenTimeoutAndDeadServerNoInternet() throws Exception {
        registerInstall();
        List<String> messages = LoadingMessages.localizedMessages(app);
        synchronized (server) {
            hangUp(ring("+385917779995"));
            settle(() -> messages.contains(text(R.id.descText)));
            settleLong(() -> text(R.id.infoText).equals(string(R.string.cIDstillUnknown)));
        }
        assertPopup("+385917779995", R.string.cIDUnknown, R.string.cIDstillUnknown);

        ApiStandIn gone = ApiStandIn.start(0, null);
        gone.stop();
        setStatic(ApiEndpoints.class, "apiBase", gone.baseUrl());
        try {
            ring("+385917779995");
            settle(() -> text(R.id.infoText).equals(string(R.string.cIDnoInternet)));
            assertPopup("+385917779995", R.string.cIDopenAppLater, R.string.cIDnoInternet);
        } finally {
            setStatic(ApiEndpoints.class, "apiBase", server.baseUrl());
        }
    }

    //region Helpers
    private static Intent phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        return intent;
    }

    /** An SMS-DELIVER PDU (no SMSC; sender, PID and DCS, time stamp, text) from +4915177700003 saying "hi". */
    private static Intent sms() {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{hex("00040D91945171770000F3" + "0000" + "52401021430000" + "02E834")});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** Sends the broadcast to CallReceiver and returns the service intent it started. */
    private Intent receive(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        return service;
    }

    private ServiceController<CallerIdService> start(Intent broadcast) {
        return Robolectric.buildService(CallerIdService.class, receive(broadcast)).create().startCommand(0, 1);
    }

    private ServiceController<CallerIdService> ring(String number) {
        return start(phoneState("RINGING", number));
    }

    private void change(ServiceController<CallerIdService> call, String state) {
        call.withIntent(receive(phoneState(state, null))).startCommand(0, 2);
    }

    /** Ends the call, so the next ring is a new call; the popup on screen stays readable. */
    private void hangUp(ServiceController<CallerIdService> call) {
        change(call, "IDLE");
    }

    private View popup() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private String text(int id) {
        return ((TextView) popup().findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return app.getString(id);
    }

    private void assertPopup(String tag, Object desc, int info) {
        assertEquals(tag, text(R.id.tagText));
        assertEquals(desc instanceof Integer ? string((Integer) desc) : desc, text(R.id.descText));
        assertEquals(string(info), text(R.id.infoText));
    }

    private ContactDatabase db() {
        return new ContactDatabase(app);
    }


    private void store(Contact... contacts) {
        db().saveContacts(new ArrayList<>(Arrays.asList(contacts)), false);
    }

    private static int count(String event) {
        return (int) FirebaseAnalytics.getLoggedEvents().stream().filter(event::equals).count();
    }

    /** settle() for waits past its limit: the app's read timeout is 15 s. */
    private static void settleLong(BooleanSupplier done) {
        for (int round = 1; ; round++) {
            try {
                settle(done);
                return;
            } catch (AssertionError e) {
                if (round == 3)
                    throw e;
            }
        }
    }
    //endregion
}
