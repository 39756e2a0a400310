/*
 * Shows a settings dialog with one checkbox for the always-on caller ID popup preference and an OK
 * button that closes it. The checkbox starts from the stored preference. Each toggle either saves
 * the new value and logs an analytics event, or, when contacts permission is missing on Android
 * 6.0 and later, opens a PopupDialog that can send the user to the app details screen.
 */
package com.quavelia.everybody.dialog;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.analytics.Analytics;
import com.quavelia.everybody.background.PermissionFlow;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.settings.AppPreferences;

/**
 * Class for a dialog where people can change their settings from the popup
 */
public class SettingsDialog
{
    private MainActivity activity;
    private AppCompatDialog dialog;

    public SettingsDialog(MainActivity activity)
    {
        this.activity = activity;

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
        {
            try
            {
                dialog = new AppCompatDialog(activity);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.settings_popup_dialog_layout);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.show();

                AppCompatCheckBox checkBox = dialog.findViewById(R.id.checkbox);

                // A stored value of 1 means on; any other value shows the box unchecked.
                if (AppPreferences.getCallerIdPopupAlwaysOn() == 1)
                    checkBox.setChecked(true);
                else
                    checkBox.setChecked(false);

                // The listener is attached after the initial setChecked, so loading the saved
                // state does not trigger a save or an analytics event.
                checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onContactsToggled(activity, compoundButton, isChecked));

                Button okButton = dialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(this::onOkClicked);
            }
            catch (Exception e)
            {
                Logger.logError(e);
            }
        }
    }

    private void dismiss()
    {
        try
        {
            if (activity != null && !activity.isFinishing())
                dialog.dismiss();
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    private void onOkClicked(View view)
    {
        dismiss();
    }

    private static void requestPermission(MainActivity activity)
    {
        PermissionFlow.openAppDetails(activity);
    }

    private void onContactsToggled(MainActivity activity, CompoundButton checkBox, boolean isChecked)
    {
        // Runtime permission checks apply from API 23; below that the preference is saved
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            new PopupDialog(activity, activity.getString(R.string.settingsPermissionMissing1), activity.getString(R.string.settingsPermissionMissing2),
                    activity.getString(R.string.settingsPermissionMissing4), activity.getString(R.string.settingsPermissionMissing3),
                    () -> requestPermission(activity), this::onPermissionDismissed);
        else
        {
            String analyticsEvent;
            if (isChecked)
            {
                AppPreferences.setCallerIdPopupAlwaysOn(1);
                analyticsEvent = "settings_known_on";
            }
            else
            {
                AppPreferences.setCallerIdPopupAlwaysOn(0);
                analyticsEvent = "settings_known_off";
            }

            // Logs one event per saved toggle, named after the new state.
            Analytics.logEvent(analyticsEvent);
        }
    }

    /**
     * Runs when the permission popup's cancel button closes that popup, and closes the settings
     * dialog as well.
     */
    private void onPermissionDismissed()
    {
        dismiss();
    }
}
