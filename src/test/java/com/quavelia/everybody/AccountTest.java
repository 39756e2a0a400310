package com.quavelia.everybody;

import android.app.Dialog;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.analytics.Analytics;
import com.quavelia.everybody.analytics.EventTracker;
import com.quavelia.everybody.api.people.ContactData;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.quavelia.everybody.sync.ContactReader.isInternationalNumber;
import static com.quavelia.everybody.sync.ContactReader.normalizePhoneNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Server replies, the update path, backup, analytics and the number rules under them. */
public class AccountTest extends AppTestBase {

    @Test
    public void forbiddenReplyClearsTheAccountAndRestartsTheApp() {
        oldVersion(7, "not-a-token", null, null);
        BackupPreferences.setCountry("219");
        int seen = FirebaseAnalytics.getLoggedEvents().size();
        MainActivity activity = launch();
        settle(() -> AppPreferences.getTourIteration() == -1);

        assertNull(AppPreferences.getToken());
        assertNull(BackupPreferences.getCountry());
        assertTrue(newEvents(seen).contains("v41_403_forbidden"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
    }

    @Test
    public void handleResponseStopsAtErrorCodesWithTheirPopups() {
        MainActivity activity = launch();
        String internet = "Something went wrong. Check your internet connection and try again.";
        Dialog intro = ShadowDialog.getLatestDialog();

        assertTrue(activity.handleResponse(null));
        assertTrue(activity.handleResponse(reply(200, null, null, null)));
        assertFalse(activity.handleResponse(reply(404, null, null, null)));
        assertSame(intro, ShadowDialog.getLatestDialog());
        assertFalse(activity.handleResponse(reply(400, null, null, null)));
        assertEquals(internet, shown());
        assertFalse(activity.handleResponse(reply(406, null, "true", null)));
        assertEquals("This device has signed in too often. Please try again later.", shown());
        assertFalse(activity.handleResponse(reply(406, null, "false", null)));
        assertEquals(internet, shown());

        BackupPreferences.setToken("kept");
        assertFalse(activity.handleResponse(reply(403, "Forbidden", null, null)));
        assertEquals(internet, shown());
        assertEquals("kept", BackupPreferences.getToken());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 426 goes on with the reply and offers the update address.
        assertTrue(activity.handleResponse(reply(426, "Update required", null, "https://127.0.0.1/update")));
        assertEquals("A new version of the app is available. Please update to keep using it.", shown());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(Uri.parse("https://127.0.0.1/update"), update.getData());
    }

    @Test
    public void updatePathRenewsTstRestoresTheBackupAndMigratesContacts() {
        registerInstall();
        String token = BackupPreferences.getToken();
        String oldTst = BackupPreferences.getTst();
        BackupPreferences.clear();
        oldVersion(7, token, "{\"mobile\":\"+385981112223\",\"name\":\"Iva Ivić\"}",
                "{\"contacts\":[{\"fullName\":\"Ana Horvat\",\"identifier\":\"17\","
                        + "\"data\":[{\"type\":\"phone\",\"value\":\"+385911234567\",\"desc\":\"phone\"}]}]}");
        MainActivity activity = launch();
        settle(() -> AppPreferences.getTourIteration() == 10);

        assertEquals(server.account(token).tst, BackupPreferences.getTst());
        assertNotEquals(oldTst, BackupPreferences.getTst());
        assertEquals(token, BackupPreferences.getToken());
        assertEquals("219", BackupPreferences.getCountry());
        assertEquals("+385981112223", AppPreferences.getMobile());
        assertEquals("Iva Ivić", AppPreferences.getName());
        List<ContactData> devices = activity.database.getDevices();
        assertEquals(1, devices.size());
        assertEquals("17", devices.get(0).identifier);
        assertEquals("Ana Horvat", devices.get(0).fullName);

        // An update with no stored contacts list has nothing to migrate and still finishes.
        oldVersion(7, token, null, null);
        launch();
        settle(() -> AppPreferences.getTourIteration() == 10);
    }

    @Test
    public void backupAgentCoversTheBackupPreferencesAndRestoresInAFreshProcess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String agentName = context.getApplicationInfo().backupAgentName;
        BackupAgentHelper agent = (BackupAgentHelper) Robolectric.buildBackupAgent(
                Class.forName(agentName).asSubclass(BackupAgentHelper.class)).create().get();
        // Robolectric cannot run the helpers' native backup, so the check is on the files they cover.
        Map<?, ?> helpers = (Map<?, ?>) field(field(agent, "mDispatcher"), "mHelpers");
        Object helperKey = helpers.keySet().iterator().next();
        List<String> files = new ArrayList<>();
        for (Object helper : helpers.values())
            files.addAll(Arrays.asList((String[]) field((SharedPreferencesBackupHelper) helper, "mPrefGroups")));

        BackupPreferences.setToken("token-1");
        BackupPreferences.setTst("1234");
        BackupPreferences.setCountry("219");
        List<Object> covered = new ArrayList<>();
        for (String file : files)
            covered.addAll(context.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().values());
        assertTrue(covered.containsAll(Arrays.asList("token-1", "1234", "219")));

        // A restore runs in a process where the app itself has not started.
        setStatic(BackupPreferences.class, "prefs", null);
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(new File(context.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        agent.onRestore(BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create(helperKey + ":" + files.get(0), "x")).build(), 41, newState);
        assertEquals("1234", BackupPreferences.getTst());
    }

    @Test
    public void introPagesAreReportedOnceADay() {
        int seen = FirebaseAnalytics.getLoggedEvents().size();
        MainActivity activity = launch();
        ViewPager pager = topPage(activity).findViewById(R.id.help_viewpager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("v41_first_open_state", "v41_intro_screen1", "v41_intro_screen2"), newEvents(seen));
    }

    @Test
    public void eventTrackerLogsOnceEverOrOnceADay() {
        Context context = RuntimeEnvironment.getApplication();
        Analytics.init(context);
        int seen = FirebaseAnalytics.getLoggedEvents().size();
        EventTracker.logPermissionSms(context);
        EventTracker.logPermissionSms(context);
        EventTracker.logIntroScreen(context, 2);
        EventTracker.logIntroScreen(context, 2);
        EventTracker.logPhoneNumberSubmit(context, "+385911234567");
        EventTracker.logPhoneNumberSubmit(context, "+385911234567");
        EventTracker.logPhoneNumberSubmit(context, "+385981112223");
        assertEquals(Arrays.asList("v41_permission_sms", "v41_intro_screen3", "v41_phone_number_submit",
                "v41_phone_number_submit"), newEvents(seen));

        // A record of an earlier day: the daily event is logged again, the once-ever one is not.
        SharedPreferences records = context.getSharedPreferences("Everybody_firebase", Context.MODE_PRIVATE);
        records.edit().putString("intro", "{\"date\":\"01-01-2000\",\"events\":[\"intro_screen3\"]}").commit();
        seen = FirebaseAnalytics.getLoggedEvents().size();
        EventTracker.logIntroScreen(context, 2);
        EventTracker.logPermissionSms(context);
        assertEquals(Arrays.asList("v41_intro_screen3"), newEvents(seen));
    }

    @Test
    public void numbersAreNormalisedToInternationalForm() {
        // Croatia, in the order the app passes its codes: trunk 0, country 385, exit 00.
        for (String number : new String[]{"091 123 4567", "385 91 123 4567", "+385 91 123 4567", "+385 (0)91 123 4567",
                "+3850911234567", "385(0)911234567", "00385 91 123 4567", "(091) 123 4567"})
            assertEquals(number, "+385911234567", normalizePhoneNumber(number, "0", "385", "00"));
        assertEquals("+4917012345678", normalizePhoneNumber("0049 170 12345678", "0", "385", "00"));
        // Greece has no trunk code ("null"): a number starting with a digit is national.
        assertEquals("+302101234567", normalizePhoneNumber("210 123 4567", "null", "30", "00"));
        // Without a country code only separators go.
        assertEquals("0911234567", normalizePhoneNumber("(091) 123-4567", "0", "null", "00"));
        assertNull(normalizePhoneNumber(null, "0", "385", "00"));

        assertTrue(isInternationalNumber("+385911234567"));
        for (String number : new String[]{null, "", "0911234567", "385911234567", "+38591x234567", "+385 91"})
            assertFalse(String.valueOf(number), isInternationalNumber(number));
    }

    //region Helpers
    /** Preferences as a version before the backup preferences left them. */
    private static void oldVersion(int tourIteration, String token, String profile, String contacts) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Everybody", Context.MODE_PRIVATE).edit()
                .putInt("tourIteration", tourIteration).putString("token", token).putString("mcc", "219")
                .putString("profileV2", profile).putString("contacts", contacts).commit();
    }

    private static ServerResponse reply(int code, String message, String detail, String kind) {
        ServerResponse response = new ServerResponse();
        response.code = code;
        response.message = message;
        response.detail = detail;
        response.kind = kind;
        return response;
    }

    private static String shown() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.descText)).getText().toString();
    }

    private static List<String> newEvents(int seen) {
        List<String> events = FirebaseAnalytics.getLoggedEvents();
        return events.subList(seen, events.size());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
    //endregion
}
