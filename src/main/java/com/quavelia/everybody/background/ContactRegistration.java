/*
 * Registers this install with the server as soon as the object is built. The constructor calls
 * register, which makes a random UUID and keeps a scrambled copy of it. It sends the raw UUID with
 * the platform and country on a background thread while the wait screen is up. The reply comes
 * back through the activity handler: a parsed timestamp is saved along with the scrambled copy as
 * the token, and then the callback runs. A network error only shows a popup.
 */
package com.quavelia.everybody.background;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.api.auth.DeviceInfo;
import com.quavelia.everybody.api.auth.TimestampResponse;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.network.ApiClient;

import java.util.Locale;
import java.util.UUID;

public class ContactRegistration extends BaseController {
    /**
     * Scrambled form of the UUID sent in register; it is written to preferences as the token only
     * after a reply parses.
     */
    private String installId;

    ContactRegistration(MainActivity activity, ApplyListener callback) {
        super(activity, callback);
        // Registration starts from the constructor, so creating the object is enough to send the
        // request; there is no separate start call.
        register();
    }

    // Maps each accepted character to another one, shifted by its position; other characters are dropped
    @SuppressWarnings("WeakerAccess")
    public static String scramble(String input) {
        String output = "";
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Characters outside these ranges are dropped, so output can be shorter than input.
            // For a UUID string the four dashes fall outside every range, which turns 36
            // characters into 32.
            if ((c >= '0' && c <= '9') || (c >= '\n' && c <= ' ') || (c >= 'A' && c <= 'Z') || (c >= '_' && c <= '\u008c')) {
                // o is the character lowered by its position modulo 10. The same character maps
                // differently at positions 0 and 3, and the pattern repeats every ten positions.
                int o = c - (i % 10);
                if (c <= '9') {
                    c = (char) (2 * 51 - (46 - o) + 2);
                } else if (c >= '<' && c <= 'Z') {
                    if (o <= 65) {
                        c = (char) (2 * 30 - (55 - o) - 13);
                    } else {
                        c = (char) (125 - (118 - o) + 25);
                    }
                } else {
                    if (o <= 97) {
                        c = (char) (2 * 15 - (27 - o) - 43);
                    } else {
                        c = (char) (o + 3);
                        c += 3;
                    }
                }
                output = output + c;
            }
        }
        return output;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.N)
    static Locale getLocale(Context context) {
        // On Android N and later the first entry of the configuration's locale list is used;
        // earlier versions read the single deprecated locale field. The annotations silence lint
        // for each branch.
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    private void register() {
        // The server receives the raw UUID, while only the scrambled form is kept locally.
        String uid = UUID.randomUUID().toString();
        installId = scramble(uid);
        DeviceInfo request = new DeviceInfo();
        request.platform = "2";
        request.uuid = uid;
        request.country = BackupPreferences.getCountry();
        // The wait screen is shown before the background send, and both onRegisterResponse and
        // onRegisterError hide it.
        activity.showWaitScreen(false);
        BackgroundExecutor.executeParallel(() -> sendRegistration(request));
    }

    private void onRegisterResponse(Message msg) {
        activity.hideWaitScreen();
        ServerResponse response = (ServerResponse) msg.obj;
        // When handleResponse returns false, nothing follows: no popup and no callback.
        if (activity.handleResponse(response)) {
            TimestampResponse result = GsonHelper.fromJson(response.response, TimestampResponse.class);
            boolean success = false;
            if (result != null) {
                BackupPreferences.setTst(result.timestamp);
                BackupPreferences.setToken(installId);
                success = true;
            }
            // The callback still runs after the failure popup, so the caller continues whether or
            // not the token was stored.
            if (!success) {
                new PopupDialog(activity, activity.getString(R.string.internet1));
            }
            callback.apply();
        }
    }

    private void sendRegistration(DeviceInfo request) {
        ApiClient.sendRequest(activity.handler, ApiEndpoints.getSsiUrl(), new EncodedValue(request), this::onRegisterResponse, this::onRegisterError);
    }

    /**
     * Unlike a bad reply, a network error does not call the callback, so the caller gets no
     * notice.
     */
    private void onRegisterError(Message msg) {
        activity.hideWaitScreen();
        new PopupDialog(activity, activity.getString(R.string.internet1));
    }
}
