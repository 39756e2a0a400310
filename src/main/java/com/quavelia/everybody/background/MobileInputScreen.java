/*
 * Collects the user's phone number, sends it in a "mobile_update" request, and can then wait for a
 * caller-ID check before handing control back. setupView fills the country code from an asset
 * table keyed by the stored country, and enables Save only while the combined number is
 * international. submitNumber normalizes the number and calls requestMobileUpdate, which sets the
 * static CallerIdService fields and sends the request on a background executor.
 * handleVerifyResponse saves the number and, when the server gives a wait time, runs
 * waitForCallerId on another thread; that thread ends in onVerificationCancelled through the
 * activity's handler. Success paths and the error path call the creator's callback through
 * finishInput, and the Cancel button calls the separate onCancelled listener.
 */
package com.quavelia.everybody.background;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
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

class MobileInputScreen extends BaseController {

  private View rootView;
  private TextView.OnEditorActionListener editorActionListener = this::onEditorAction;

  private EditText countryCodeEdit;
  private EditText phoneEdit;

  private TextView cancelButton;
  private TextView saveButton;
  private String fullNumber;

  private ApplyListener onCancelled;


  MobileInputScreen(MainActivity activity, ApplyListener callback, ApplyListener onCancelled) {
    super(activity, callback);
    this.onCancelled = onCancelled;
    setupView();
  }

  /**
   * Runs as the success handler for the request sent in sendVerificationRequest. The wait screen
   * is hidden first and shown again only when a caller-ID wait follows.
   */
  private void handleVerifyResponse(Message msg) {
    activity.hideWaitScreen();
    ServerResponse result = (ServerResponse) msg.obj;
    if (activity.handleResponse(result)) {
      // The number is stored as soon as the activity accepts the response, before the body is
      // parsed.
      AppPreferences.setMobile(fullNumber);

      LookupResponse response = GsonHelper.fromJson(result.response, LookupResponse.class);
      boolean success = false;
      if (response != null) {
        response.saveTst();
        // A positive waitTime starts the caller-ID wait. A missing content or a zero wait clears
        // the verification fields and ends the screen at once.
        if (response.content != null && response.content.waitTime > 0) {
          activity.showWaitScreen(false);
          CallerIdService.verifyCallers = response.content.verifyCallers;
          BackgroundExecutor.executeParallel(() -> waitForCallerId(response));
        } else {
          CallerIdService.verificationStartTime = 0;
          CallerIdService.verificationMobile = null;
          CallerIdService.verifyCallers = null;

          finishInput();
        }
        success = true;
      }

      // A body that parses to null leaves the saved number in place, shows the connection error
      // and keeps the screen open.
      if (!success) {
        new PopupDialog(activity, activity.getString(R.string.internet1));
      }
    }
  }

  private void onCancel(View view) {
    onCancelled.apply();
  }

  private void waitForCallerId(LookupResponse response) {
    // Wait until the delay has passed; an interrupted sleep stops early once verified
    long time = System.currentTimeMillis();
    while (true) {
      // waitTime is in seconds, polled every 200 ms. For example, a waitTime of 30 ends the loop
      // once 30000 ms have passed since time was taken.
      if (System.currentTimeMillis() - time >= response.content.waitTime * 1000)
        break;
      try {
        Thread.sleep(200);
      } catch (Exception e) {
        // An interrupted sleep ends the wait early only if CallerIdService.verifying is already
        // set; otherwise polling continues until the deadline.
        if (CallerIdService.verifying)
          break;
      }
    }

    // Both the timeout and the early stop end here, so the verification fields are cleared and the
    // screen finishes through the activity's handler.
    activity.handler.postCallback(this::onVerificationCancelled);
  }

  private void sendVerificationRequest(VerificationRequest request) {
    ApiClient.sendRequest(activity.handler, ApiEndpoints.getUprUrl(), new EncodedValue(request), this::handleVerifyResponse, this::onVerificationError);
  }

  private void requestMobileUpdate(String mobile) {
    VerificationRequest request = new VerificationRequest();
    request.action = "mobile_update";
    request.mobile = mobile;

    // Set before the request goes out. verifying is reset so a flag left from an earlier check
    // cannot stop the new wait early.
    CallerIdService.verificationMobile = mobile;
    CallerIdService.verificationStartTime = System.currentTimeMillis();
    CallerIdService.verifying = false;

    activity.showWaitScreen(false);

    // verify is true only on API 23 and above when READ_PHONE_STATE is granted; on older versions
    // it stays false.
    request.verify = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      request.verify = (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
          == PackageManager.PERMISSION_GRANTED);

    // The network call runs off the UI thread. Its result comes back through handleVerifyResponse
    // or onVerificationError.
    BackgroundExecutor.executeParallel(() -> sendVerificationRequest(request));
  }

  private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      submitNumber();
    }
    // Returning false leaves the editor's default action handling in place after the submit.
    return false;
  }

  private void setupView() {
    rootView = activity.inflateView(R.layout.mobile_input_layout);

    countryCodeEdit = rootView.findViewById(R.id.countryCodeEdit);

    phoneEdit = rootView.findViewById(R.id.phoneEdit);
    phoneEdit.setOnEditorActionListener(editorActionListener);

    cancelButton = rootView.findViewById(R.id.cancelButton);
    saveButton = rootView.findViewById(R.id.saveButton);

    saveButton.setEnabled(false);

    saveButton.setOnClickListener(this::onSaveClicked);

    cancelButton.setOnClickListener(this::onCancel);

    String json = AssetReader.readAsset(activity, "mcc/MCCTableList.json");

    try {
      // The asset is one JSON object keyed by country. A missing country or unreadable JSON is
      // only logged, and the codes stored earlier stay in use.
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

    phoneEdit.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Only phoneEdit is watched. The country code is read at each change, so editing
        // countryCodeEdit alone does not update fullNumber or the Save state.
        fullNumber = countryCodeEdit.getText().toString() + s.toString();
        saveButton.setEnabled(ContactReader.isInternationalNumber(fullNumber));
      }
    });
    // Set after the watcher is attached. Because the watcher sits on phoneEdit, this line does not
    // enable Save.
    countryCodeEdit.setText("+" + AppPreferences.getCountryCode());
    phoneEdit.requestFocus();
    activity.requestKeyboard(phoneEdit);
  }

  private void onVerificationError(Message message) {
    activity.hideWaitScreen();
    new PopupDialog(activity, activity.getString(R.string.internet1));
    finishInput();
  }

  private void onSaveClicked(View view) {
    submitNumber();
  }

  private void submitNumber() {
    activity.hideKeyboard();
    // An empty phone field shows a dialog whose action ends the screen through finishInput, with
    // no number sent.
    if (phoneEdit.length() == 0) {
      new PopupDialog(activity, activity.getString(R.string.mobileInput5),
          activity.getString(R.string.mobileInput6),
          activity.getString(R.string.mobileInput7),
          activity.getString(R.string.mobileInput8),
          this::finishInput,
          null);
    } else {
      fullNumber = countryCodeEdit.getText().toString() + phoneEdit.getText().toString();
      // Normalized with the trunk, country and exit codes that setupView stored. A result that is
      // not international is dropped silently, and the screen stays open.
      fullNumber = ContactReader.normalizePhoneNumber(fullNumber, AppPreferences.getTrunkCode(),
          AppPreferences.getCountryCode(), AppPreferences.getExitCode());
      if (ContactReader.isInternationalNumber(fullNumber)) {
        EventTracker.logPhoneNumberSubmit(activity, fullNumber);
        requestMobileUpdate(fullNumber);
      }
    }
  }

  private void onVerificationCancelled(Message message) {
    activity.hideWaitScreen();
    CallerIdService.verificationStartTime = 0;
    CallerIdService.verificationMobile = null;
    CallerIdService.verifyCallers = null;

    finishInput();
  }

  private void finishInput() {
    activity.hideKeyboard();
    callback.apply();
  }

  void removeInputView() {
    // Called by the owner through MainPopupMenu.closeMobileInput after the callback has run.
    activity.removeView(rootView);
  }
}
