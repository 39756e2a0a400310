package com.quavelia.everybody;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.notifications.CallReceiver;
import com.quavelia.everybody.notifications.CallerIdService;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.settings.CarrierInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apistandin.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First open: permissions, country, silent sign-in, number verification, sign-in and profile. */
public class OnboardingTest extends AppTestBase {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String[] ALL = {PHONE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String NUMBER = "+385911234567";

    /** The SIM's codes stay in CarrierInfo for the life of the process; each test is a new one. */
    @Before
    public void forgetTheSim() {
        CarrierInfo.mcc = null;
        CarrierInfo.mnc = null;
    }

    @Test
    public void firstOpenAsksForEveryMissingPermissionAndReportsTheGrantedOnes() {
        int seen = FirebaseAnalytics.getLoggedEvents().size();
        MainActivity activity = firstOpen(PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);

        assertEquals(Arrays.asList(ALL), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        List<String> events = newEvents(seen);
        assertEquals(1, events.stream().filter("v41_permission_phone"::equals).count());
        assertTrue(events.contains("v41_permission_contacts"));
        assertFalse(events.contains("v41_permission_sms") || events.contains("v41_permission_location"));
        // Without a SIM the flow goes on to the country list.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void mandatoryChecksSendTheUserToTheMissingPermission() {
        registerInstall();
        AppPreferences.setTourIteration(10);
        MainActivity activity = launch();
        clickOk("Caller ID needs permission to show over other apps.");
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(Uri.parse("package:com.quavelia.everybody"), overlay.getData());
        assertFalse(activity.isFinishing());

        // Back from the settings screen with the overlay allowed, the checks go on.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null);
        clickOk("Caller ID needs the phone permission. Please allow it in the app settings.");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.quavelia.everybody", details.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        int seen = FirebaseAnalytics.getLoggedEvents().size();
        launch();
        settle(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Add the app to the protected apps, so caller ID keeps working when the screen is off.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.descText)).getText().toString());
        assertTrue(newEvents(seen).contains("v41_permission_huawei"));

        // Once the protected-apps screen has been opened, the onboarding pages follow.
        RuntimeEnvironment.getApplication().getSharedPreferences("ProtectedApps", 0).edit()
                .putBoolean("skipProtectedAppsMessage", true).commit();
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        activity = launch();
        assertEquals(last, ShadowDialog.getLatestDialog());
        assertNotNull(topPage(activity).findViewById(R.id.help_viewpager));
    }

    @Test
    public void countryComesFromTheSim() {
        setSim("21901");
        MainActivity activity = firstOpen(ALL);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertCountry("219", "385");
        settle(() -> topPage(activity).findViewById(R.id.phoneEdit) != null);
        assertEquals("Croatia", text(activity, R.id.countryText));
        assertEquals("+385", text(activity, R.id.countryCodeEdit));
    }

    @Test
    public void countryIsPickedByHandFromAListOfUniqueNamesWithoutASim() {
        MainActivity activity = firstOpen(ALL);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(list.getItemAtPosition(i).toString());
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, names);
        assertEquals(names.size(), names.stream().distinct().count());

        // The United Kingdom has MCCs 234 and 235; the lower one is kept.
        shadowOf(dialog).clickOnItem(names.indexOf("United Kingdom"));
        assertCountry("234", "44");
        settle(() -> topPage(activity).findViewById(R.id.phoneEdit) != null);
        assertEquals("+44", text(activity, R.id.countryCodeEdit));
    }

    @Test
    public void storedTokenCountryAndTstGoStraightToNumberVerification() {
        registerInstall();
        String token = BackupPreferences.getToken();
        int tokens = server.tokens().size();
        MainActivity activity = firstOpen(ALL);

        assertNotNull(topPage(activity).findViewById(R.id.phoneEdit));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(token, BackupPreferences.getToken());
        assertEquals(tokens, server.tokens().size());
    }

    @Test
    public void silentSignInRegistersTheInstallAndStoresItsTokenAndTst() {
        setSim("21901");
        MainActivity activity = firstOpen(ALL);
        settle(() -> topPage(activity).findViewById(R.id.phoneEdit) != null);

        ApiStandIn.Account account = server.account(BackupPreferences.getToken());
        assertNotNull(account);
        assertEquals(account.tst, BackupPreferences.getTst());
        assertEquals(1, server.registrations(account.uuid));
    }

    @Test
    public void hiddenCallDuringTheWaitVerifiesTheNumber() {
        setSim("21901");
        int waitTime = server.waitTime;
        server.waitTime = 1;
        try {
            MainActivity activity = firstOpen(ALL);
            settle(() -> topPage(activity).findViewById(R.id.phoneEdit) != null);
            String token = BackupPreferences.getToken();
            enterNumber(activity, "091 123-4567");
            settle(() -> !AppPreferences.getMobile().isEmpty());

            assertEquals(NUMBER, AppPreferences.getMobile());
            assertEquals(NUMBER, server.account(token).mobile);
            assertTrue(activity.findViewById(R.id.waitLayout).isShown());
            Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            ring.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
            // Straight to the receiver: the end of the wait must not run before the call is seen.
            new CallReceiver().onReceive(RuntimeEnvironment.getApplication(), ring);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(CallerIdService.class, service).create().startCommand(0, 1);
            settle(() -> server.verifiedMobiles().contains(NUMBER));
            // The wait ends on its own and sign-in follows.
            settle(() -> topPage(activity).findViewById(R.id.nameEdit) != null);
        } finally {
            server.waitTime = waitTime;
        }
    }

    @Test
    public void signInWithTheNumberReplacesTheInstallToken() {
        setSim("21901");
        MainActivity activity = firstOpen(ALL[1], ALL[2]);
        String installToken = toProfile(activity);

        String token = BackupPreferences.getToken();
        assertNotEquals(installToken, token);
        assertNull(server.account(installToken));
        assertEquals(NUMBER, server.account(token).mobile);
        assertEquals(server.account(token).tst, BackupPreferences.getTst());
        assertEquals(NUMBER, text(activity, R.id.mobileText));
    }

    @Test
    public void profileNameIsSavedAndTheFacebookButtonOpensFacebookLogin() throws IOException {
        setSim("21901");
        ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(onlyTheStandIn());
        try {
            startFacebookSdk();
            MainActivity activity = firstOpen(ALL[1], ALL[2]);
            toProfile(activity);

            topPage(activity).findViewById(R.id.useFbInfoButton).performClick();
            Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
            assertTrue(activity.keepRunning);

            ((EditText) topPage(activity).findViewById(R.id.nameEdit)).setText("Marko Marić");
            topPage(activity).findViewById(R.id.nextButton).performClick();
            settle(() -> "Marko Marić".equals(AppPreferences.getName()));
            assertEquals("Marko Marić", server.account(BackupPreferences.getToken()).name);
            assertEquals("Marko Marić", server.directoryName(NUMBER));
            // The first open goes on to its end.
            settle(() -> AppPreferences.getTourIteration() == 10);
        } finally {
            ProxySelector.setDefault(proxies);
        }
    }

    //region Helpers
    /** Opens the app for the first time, accepts the terms and answers the permission request. */
    private static MainActivity firstOpen(String... granted) {
        MainActivity activity = launch();
        topPage(activity).findViewById(R.id.getStartedButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = Arrays.asList(granted).contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Verifies the number without a call (phone state not granted) and returns the install token. */
    private static String toProfile(MainActivity activity) {
        settle(() -> topPage(activity).findViewById(R.id.phoneEdit) != null);
        String installToken = BackupPreferences.getToken();
        enterNumber(activity, "091 123-4567");
        settle(() -> topPage(activity).findViewById(R.id.nameEdit) != null);
        return installToken;
    }

    private static void enterNumber(MainActivity activity, String number) {
        ((EditText) topPage(activity).findViewById(R.id.phoneEdit)).setText(number);
        topPage(activity).findViewById(R.id.nextButton).performClick();
    }

    private static void setSim(String operator) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
    }

    private static void assertCountry(String mcc, String countryCode) {
        assertEquals(Arrays.asList(mcc, countryCode, "00", "0"), Arrays.asList(BackupPreferences.getCountry(),
                AppPreferences.getCountryCode(), AppPreferences.getExitCode(), AppPreferences.getTrunkCode()));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) topPage(activity).findViewById(id)).getText().toString();
    }

    private static void clickOk(String text) {
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(text, ((TextView) dialog.findViewById(R.id.descText)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
    }

    private static List<String> newEvents(int seen) {
        List<String> events = FirebaseAnalytics.getLoggedEvents();
        return events.subList(seen, events.size());
    }

    /**
     * Starts the SDK as Android does through the manifest's provider (Robolectric starts no
     * providers), with its background work held back so that nothing is fetched from Facebook.
     */
    private static void startFacebookSdk() {
        FacebookSdk.setExecutor(task -> { });
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.quavelia.everybody.FacebookInitProvider");
    }

    /** Sends any connection to another host to the stand-in, which refuses it. */
    private static ProxySelector onlyTheStandIn() {
        URI base = URI.create(server.baseUrl());
        Proxy standIn = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(base.getHost(), base.getPort()));
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(base.getHost().equals(uri.getHost()) ? Proxy.NO_PROXY : standIn);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }
    //endregion
}
