/*
 * Asks for the user's phone number, sends it in a "mobile_update" request, and can wait for a
 * caller-ID check before calling back the creator. setupView builds the form from an asset table
 * of country codes keyed by the stored country. The Next button or the keyboard's done action runs
 * submitCode, which normalizes the number and calls requestVerificationCode. That method sets the
 * static CallerIdService fields and sends the request on a background executor. handleCodeResponse
 * saves enteredNumber and either finishes or starts waitForCallerId, which ends in onCodeCancelled
 * through the activity's handler.
 */
package com.quavelia.everybody.background;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.analytics.EventTracker;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.api.auth.LookupResponse;
import com.quavelia.everybody.api.auth.VerificationRequest;
import com.quavelia.everybody.notifications.CallerIdService;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.sync.AssetReader;
import com.quavelia.everybody.sync.ContactReader;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.network.ApiClient;

import org.json.JSONObject;

class MobileVerificationScreen extends BaseController {

  private TextView.OnEditorActionListener editorActionListener = this::onEditorAction;

  private EditText countryCodeEdit;
  private EditText phoneEdit;

  /**
   * Holds the normalized number from submitCode until handleCodeResponse saves it to preferences.
   */
  private String enteredNumber;

  MobileVerificationScreen(MainActivity activity, ApplyListener callback) {
    super(activity, callback);
    setupView();
  }

  private void setupView() {
    // The root view is kept only locally, so this class offers no way to remove its layout.
    View rootView = activity.inflateView(R.layout.mobile_verification_layout);

    countryCodeEdit = rootView.findViewById(R.id.countryCodeEdit);

    phoneEdit = rootView.findViewById(R.id.phoneEdit);
    phoneEdit.setOnEditorActionListener(editorActionListener);

    rootView.findViewById(R.id.nextButton).setOnClickListener(this::onNextClicked);

    String json = AssetReader.readAsset(activity, "mcc/MCCTableList.json");

    try {
      // A country missing from the table, or JSON that cannot be read, is only logged. The
      // previously stored codes then fill the country code field.
      JSONObject row = (JSONObject) new JSONObject(json).get(BackupPreferences.getCountry());
      String countryText = row.getString("countryName");
      String countryCode = row.getString("countryCode");
      String exitCode = row.getString("exitCode");
      String trunkCode = row.getString("trunkCode");

      AppPreferences.setCountryCode(countryCode);
      AppPreferences.setExitCode(exitCode);
      AppPreferences.setTrunkCode(trunkCode);

      ((TextView) rootView.findViewById(R.id.countryText)).setText(countryText);
    } catch (Exception e) {
      Logger.logError(e);
    }

    countryCodeEdit.setText("+" + AppPreferences.getCountryCode());
    phoneEdit.requestFocus();
    activity.requestKeyboard(phoneEdit);
  }

  /**
   * Handles a successful request. A parsed body with a positive waitTime starts the caller-ID
   * wait. A body with no wait clears the verification fields and finishes. A null parse shows the
   * connection error and leaves the screen open.
   */
  private void handleCodeResponse(Message msg) {
    activity.hideWaitScreen();
    ServerResponse result = (ServerResponse) msg.obj;
    if (activity.handleResponse(result)) {
      AppPreferences.setMobile(enteredNumber);

      LookupResponse response = GsonHelper.fromJson(result.response, LookupResponse.class);
      boolean success = false;
      if (response != null) {
        response.saveTst();
        if (response.content != null && response.content.waitTime > 0) {
          activity.showWaitScreen(false);
          CallerIdService.verifyCallers = response.content.verifyCallers;
          BackgroundExecutor.executeParallel(() -> waitForCallerId(response));
        } else {
          CallerIdService.verificationStartTime = 0;
          CallerIdService.verificationMobile = null;
          CallerIdService.verifyCallers = null;

          finishVerification();
        }
        success = true;
      }

      if (!success) {
        new PopupDialog(activity, activity.getString(R.string.internet1));
      }
    }
  }

  private void onNextClicked(View view) {
    submitCode();
  }

  private void waitForCallerId(LookupResponse response) {
    // Wait until the delay has passed; an interrupted sleep stops early once verified
    long time = System.currentTimeMillis();
    while (true) {
      // waitTime counts seconds, checked every 200 ms. For example, a waitTime of 5 ends the loop
      // after 5000 ms.
      if (System.currentTimeMillis() - time >= response.content.waitTime * 1000)
        break;
      try {
        Thread.sleep(200);
      } catch (Exception e) {
        // An interruption stops the wait early only when CallerIdService.verifying is true.
        if (CallerIdService.verifying)
          break;
      }
    }

    // The timeout and the early stop both clear the verification state and finish through
    // onCodeCancelled.
    activity.handler.postCallback(this::onCodeCancelled);
  }

  private void sendCodeRequest(VerificationRequest request) {
    ApiClient.sendRequest(activity.handler, ApiEndpoints.getUprUrl(), new EncodedValue(request), this::handleCodeResponse, this::onCodeError);
  }

  private void requestVerificationCode(String mobile) {
    VerificationRequest request = new VerificationRequest();
    request.action = "mobile_update";
    request.mobile = mobile;

    // These static fields are set before sending. verifying starts false, so only a new check can
    // end the wait early.
    CallerIdService.verificationMobile = mobile;
    CallerIdService.verificationStartTime = System.currentTimeMillis();
    CallerIdService.verifying = false;

    activity.showWaitScreen(false);

    // verify is true only on API 23 and above when READ_PHONE_STATE is granted.
    request.verify = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      request.verify = (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
          == PackageManager.PERMISSION_GRANTED);

    BackgroundExecutor.executeParallel(() -> sendCodeRequest(request));
  }

  private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      submitCode();
    }
    return false;
  }

  private void submitCode() {
    activity.hideKeyboard();
    // An empty field shows a dialog whose action finishes the screen without sending anything.
    if (phoneEdit.length() == 0) {
      new PopupDialog(activity, activity.getString(R.string.mobileInput5),
          activity.getString(R.string.mobileInput6),
          activity.getString(R.string.mobileInput7),
          activity.getString(R.string.mobileInput8),
          this::finishVerification,
          null);
    } else {
      enteredNumber = countryCodeEdit.getText().toString() + phoneEdit.getText().toString();
      // Normalized with the codes stored in setupView. A result that is not international leaves
      // the screen open and sends nothing.
      enteredNumber = ContactReader.normalizePhoneNumber(enteredNumber, AppPreferences.getTrunkCode(),
          AppPreferences.getCountryCode(), AppPreferences.getExitCode());
      if (ContactReader.isInternationalNumber(enteredNumber)) {
        EventTracker.logPhoneNumberSubmit(activity, enteredNumber);
        requestVerificationCode(enteredNumber);
      }
    }
  }

  private void onCodeError(Message message) {
    activity.hideWaitScreen();
    new PopupDialog(activity, activity.getString(R.string.internet1));
    // A failed request still finishes the screen, so the creator's callback runs after the error
    // dialog.
    finishVerification();
  }

  private void finishVerification() {
    activity.hideKeyboard();
    callback.apply();
  }

  private void onCodeCancelled(Message message) {
    activity.hideWaitScreen();
    CallerIdService.verificationStartTime = 0;
    CallerIdService.verificationMobile = null;
    CallerIdService.verifyCallers = null;

    finishVerification();
  }
}
