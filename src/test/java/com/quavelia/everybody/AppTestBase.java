package com.quavelia.everybody;

import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.api.auth.DeviceInfo;
import com.quavelia.everybody.api.auth.TimestampResponse;
import com.quavelia.everybody.background.ContactRegistration;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.network.ApiClient;
import com.quavelia.everybody.notifications.CallerIdService;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.sync.callback.CallbackHandler;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import apistandin.ApiStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against one API stand-in on a free port of 127.0.0.1, with the
 * app's static preference holders and call state reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = ApiStandIn.start(0, "src/test/resources/directory.json");
            System.setProperty("everybody.apiBase", server.baseUrl());
        }
    }

    @Before
    public void resetAppState() throws Exception {
        setStatic(AppPreferences.class, "prefs", null);
        setStatic(BackupPreferences.class, "prefs", null);
        setStatic(CallerIdService.class, "lastCallState", "IDLE");
        CallerIdService.verifyCallers = null;
        CallerIdService.verificationStartTime = 0;
        AppPreferences.init(RuntimeEnvironment.getApplication());
        BackupPreferences.init(RuntimeEnvironment.getApplication());
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, so replies from background threads land. */
    protected static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    protected static View topPage(MainActivity activity) {
        ViewFlipper flipper = activity.findViewById(R.id.mainViewFlipper);
        return flipper.getCurrentView();
    }

    /** Sends one request through the app's own client and waits for the reply. */
    protected static ServerResponse post(String url, Object request) {
        Object[] reply = new Object[1];
        CallbackHandler handler = new CallbackHandler();
        new Thread(() -> ApiClient.sendRequest(handler, url, new EncodedValue(request), m -> reply[0] = m.obj, m -> reply[0] = m.obj)).start();
        settle(() -> reply[0] != null);
        return (ServerResponse) reply[0];
    }

    /** Registers a new install at the stand-in and stores its token, tst and country as the app does. */
    protected static void registerInstall() {
        DeviceInfo info = new DeviceInfo();
        info.uuid = UUID.randomUUID().toString();
        info.country = "219";
        info.platform = "2";
        ServerResponse response = post(ApiEndpoints.getSsiUrl(), info);
        BackupPreferences.setToken(ContactRegistration.scramble(info.uuid));
        BackupPreferences.setTst(GsonHelper.fromJson(response.response, TimestampResponse.class).timestamp);
        BackupPreferences.setCountry("219");
        AppPreferences.setCountryCode("385");
        AppPreferences.setExitCode("00");
        AppPreferences.setTrunkCode("0");
    }

    /** A registered install past onboarding, on the main screen, with the given permissions granted. */
    protected static MainActivity mainScreen(String... permissions) {
        registerInstall();
        AppPreferences.setTourIteration(10);
        AppPreferences.setFirstOpen(1);
        AppPreferences.setReviewed(true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        MainActivity activity = launch();
        settle(() -> topPage(activity) != null && topPage(activity).findViewById(R.id.searchButton) != null);
        return activity;
    }

    protected static Contact contact(String mobile, String bigName, String smallName, int status, int type) {
        Contact contact = new Contact();
        contact.mobile = mobile;
        contact.bigName = bigName;
        contact.smallName = smallName;
        contact.status = status;
        contact.type = type;
        contact.color = AppPreferences.advanceColor();
        return contact;
    }
}
