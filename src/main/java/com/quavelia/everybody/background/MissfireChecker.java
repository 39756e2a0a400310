package com.quavelia.everybody.background;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;

import java.util.Locale;

/**
 * Detects caller-ID popups that did not show. CallerIdService stores the time of every call it
 * handled (AppPreferences.getLastCallTime); an incoming call in the call log after that time got
 * no popup. checkMissedCalls looks for such a call, and checkMissfire then offers the
 * troubleshoot page for it while troubleshooting is on.
 */
class MissfireChecker {

    // The call log's date of a call and the time the service stored for it are taken at different
    // moments of the same call; the margin keeps a handled call from counting as missed.
    private static final long MARGIN = 10 * 1000L;

    private MainActivity activity;

    // Date of the missed call found by checkMissedCalls, 0 when there is none.
    private long missedCallTime;

    MissfireChecker(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Finds the newest incoming or missed call with a shown number that is later than both the
     * last handled call and the install, so calls from before the app was there do not count.
     * Without call log permission nothing is found.
     */
    void checkMissedCalls() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            long installTime = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
            long since = Math.max(AppPreferences.getLastCallTime(), installTime) + MARGIN;

            // Hidden numbers are left out, because the service shows no popup for them.
            Cursor cursor = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.DATE},
                    CallLog.Calls.DATE + " > ? AND " + CallLog.Calls.TYPE + " IN (?, ?) AND " + CallLog.Calls.NUMBER_PRESENTATION + " = ?",
                    new String[]{String.valueOf(since), String.valueOf(CallLog.Calls.INCOMING_TYPE), String.valueOf(CallLog.Calls.MISSED_TYPE), String.valueOf(CallLog.Calls.PRESENTATION_ALLOWED)},
                    CallLog.Calls.DATE + " DESC LIMIT 1");

            if (cursor.moveToFirst()) {
                missedCallTime = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * The found call is stored as the last handled one before the dialog shows, so each missed
     * call is reported once. "Don't show again" turns troubleshooting off for good.
     */
    void checkMissfire() {
        if (missedCallTime == 0 || !AppPreferences.isTroubleshoot()) {
            return;
        }

        Logger.logInfo("Missfire found " + missedCallTime + ", last popup " + AppPreferences.getLastCallTime());
        AppPreferences.setLastCallTime(missedCallTime);

        new PopupDialog(activity, activity.getString(R.string.missfire1),
                activity.getString(R.string.missfire2),
                activity.getString(R.string.missfire3),
                activity.getString(R.string.missfire4),
                this::openTroubleshoot, MissfireChecker::stopTroubleshoot);
    }

    private void openTroubleshoot() {
        Locale locale = ContactRegistration.getLocale(activity);
        ContactActions.openUrl(activity, ApiEndpoints.getTroubleshootUrl(BackupPreferences.getCountry(), locale.getLanguage()));
    }

    private static void stopTroubleshoot() {
        AppPreferences.setTroubleshoot(false);
    }
}
