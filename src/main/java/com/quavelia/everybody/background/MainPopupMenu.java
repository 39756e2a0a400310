/*
 * Attaches a popup menu to an anchor view and sends each chosen item to a screen, a dialog or a
 * browser link. A click on the anchor shows the menu, and item clicks arrive in onMenuItemClick.
 * The profile item runs a two-step sequence through stateHandler. Step 0 asks for a mobile number
 * with MobileInputScreen when none is stored. Step 1 opens the profile editor once a number
 * exists. mobileInput and profileEditor keep the open screens so the callbacks can remove them
 * later.
 */
package com.quavelia.everybody.background;

import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.analytics.Analytics;
import com.quavelia.everybody.dialog.SettingsDialog;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.sync.callback.StateListener;

import java.util.Locale;

class MainPopupMenu {

  private final MainActivity activity;
  private final View anchorView;
  private PopupMenu popupMenu;
  private ProfileUpdateController profileEditor;
  private StateListener stateHandler;
  private MobileInputScreen mobileInput;

  private final View.OnClickListener menuButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      popupMenu.show();
    }
  };

  MainPopupMenu(MainActivity activity, View anchorView) {
    this.activity = activity;
    this.anchorView = anchorView;
    setupPopupMenu();
  }

  private void setupPopupMenu() {

    anchorView.setOnClickListener(menuButtonClickListener);

    // Gravity.RIGHT aligns the popup with the right edge of the anchor.
    popupMenu = new PopupMenu(activity, anchorView, Gravity.RIGHT);
    popupMenu.getMenuInflater().inflate(R.menu.main_popup_menu, popupMenu.getMenu());
    popupMenu.setOnMenuItemClickListener(this::onMenuItemClick);
  }

  private void onState(int state) {
    switch (state) {
      case 0:
        // With no stored mobile, step 0 opens the input screen and the flow resumes in
        // onMobileInputDone or onMobileInputCancel; otherwise it goes straight to step 1.
        if (TextUtils.isEmpty(AppPreferences.getMobile()))
          mobileInput = new MobileInputScreen(activity, this::onMobileInputDone, this::onMobileInputCancel);
        else {
          closeMobileInput();
          stateHandler.handleState(1);
        }
        break;
      case 1:
        // The profile editor is created with the mode value 1, and closeProfileEditor is
        // called when it is done.
        profileEditor = new ProfileUpdateController(activity, this::closeProfileEditor, 1);
        break;
    }
  }

  private boolean onMenuItemClick(MenuItem item) {
    if (item.getItemId() == R.id.profileMenu) {
      showProfile();
    }
    if (item.getItemId() == R.id.helpMenu) {
      new HelpController(activity, MainPopupMenu::onHelpDismissed);

    }
    if (item.getItemId() == R.id.settingsMenu) {
      new SettingsDialog(activity);
    }
    if (item.getItemId() == R.id.troubleshootMenu) {
      Analytics.logEvent("troubleshoot_link");
      Locale locale = ContactRegistration.getLocale(activity);
      ContactActions.openUrl(activity, ApiEndpoints.getTroubleshootUrl(BackupPreferences.getCountry(), locale.getLanguage()));
    }
    if (item.getItemId() == R.id.aboutMenu) {
      new AboutController(activity, MainPopupMenu::onAboutDismissed);

    }
    // Returning false reports the click as not consumed, even though the matching item was
    // handled.
    return false;
  }

  private static void onHelpDismissed() {
  }

  private static void onAboutDismissed() {
  }

  private void showProfile() {
    // stateHandler has to be set here before anything else, because onMobileInputDone later calls
    // handleState(1) on it.
    stateHandler = this::onState;
    stateHandler.handleState(0);
  }

  private void closeMobileInput() {
    if (mobileInput != null) {
      mobileInput.removeInputView();
      mobileInput = null;
    }
  }

  private void closeProfileEditor() {
    // This is passed only as the step 1 callback, so profileEditor has already been created when
    // it runs.
    profileEditor.removeLayout();
  }

  private void onMobileInputCancel() {
    closeMobileInput();
  }

  private void onMobileInputDone() {
    // The preference is read again because the input screen can finish without saving a number;
    // only a stored number moves on to the profile editor.
    if (TextUtils.isEmpty(AppPreferences.getMobile()))
      closeMobileInput();
    else {
      closeMobileInput();
      stateHandler.handleState(1);
    }
  }
}
