package com.quavelia.everybody.background;

import android.os.Message;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.api.auth.RegistrationRequest;
import com.quavelia.everybody.api.auth.TokenResponse;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.network.ApiClient;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;

/**
 * Signs in for real after mobile verification, sending the stored name, Facebook data and mobile,
 * and keeps the token and tst the server returns. The callback runs only after a successful sign
 * in; a failure offers a retry or closing the app.
 */
class SignInController extends BaseController {

    SignInController(MainActivity activity, ApplyListener callback) {
        super(activity, callback);
        signIn();
    }

    private void signIn() {
        Logger.logInfo("SignInController - sign in");

        // Built anew on every try, so a retry sends the current backup values and a fresh nonce.
        RegistrationRequest request = new RegistrationRequest();
        request.bigName = AppPreferences.getName();
        request.fbKey = AppPreferences.getFbId();
        request.fbName = AppPreferences.getFbName();
        request.mobile = AppPreferences.getMobile();

        // Both the response and error paths hide the wait screen again.
        activity.showWaitScreen(false);
        BackgroundExecutor.executeParallel(() -> sendSignIn(request));
    }

    private void sendSignIn(RegistrationRequest request) {
        ApiClient.sendRequest(activity.handler, ApiEndpoints.getRsiUrl(), new EncodedValue(request), this::onSignInResponse, this::onSignInError);
    }

    private void onSignInResponse(Message msg) {
        activity.hideWaitScreen();

        ServerResponse response = (ServerResponse) msg.obj;

        // A rejected response, or a body that does not parse, gets the same retry dialog as a
        // network failure.
        if (activity.handleResponse(response)) {
            TokenResponse tokenResponse = GsonHelper.fromJson(response.response, TokenResponse.class);

            if (tokenResponse != null) {
                tokenResponse.saveToken();
                tokenResponse.saveTst();
                callback.apply();
            } else {
                retrySignIn();
            }
        } else {
            retrySignIn();
        }
    }

    private void onSignInError(Message msg) {
        activity.hideWaitScreen();
        retrySignIn();
    }

    /**
     * The dialog either sends the whole sign in again or closes the activity, so the first-open
     * flow cannot go on without a token.
     */
    private void retrySignIn() {
        Logger.logInfo("Retry sign in");

        new PopupDialog(activity, null,
                activity.getString(R.string.internet1),
                activity.getString(R.string.internet3),
                activity.getString(R.string.cancel),
                this::signIn, this::closeApp);
    }

    private void closeApp() {
        activity.finish();
    }
}
