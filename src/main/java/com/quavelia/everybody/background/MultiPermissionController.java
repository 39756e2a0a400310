package com.quavelia.everybody.background;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.analytics.EventTracker;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.sync.PermissionResultListener;
import com.quavelia.everybody.sync.callback.ApplyListener;

import java.util.ArrayList;

/**
 * Asks in a single system request for every runtime permission the app uses and does not hold yet,
 * reports each one the user grants, then applies the callback whatever the answers were.
 */
class MultiPermissionController extends BaseController implements PermissionResultListener {

    private static final int REQUEST_CODE = 1;

    // Phone state and call log for the caller-ID popup and history, contacts for the personal
    // contacts, SMS for the SMS popup, location for nearby search.
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    MultiPermissionController(MainActivity activity, ApplyListener callback) {
        super(activity, callback);
        requestPermissions();
    }

    private void requestPermissions() {
        ArrayList<String> missing = new ArrayList<>();

        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        Logger.logInfo("MultiPermissionController - missing " + missing.size());

        // With everything already granted (always the case below M) the step ends at once.
        if (missing.isEmpty()) {
            callback.apply();
        } else {
            activity.setPermissionListener(this);
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }

        // The listener is dropped first, so a later request elsewhere cannot apply the callback
        // again.
        activity.setPermissionListener(null);

        // An interrupted request arrives with empty arrays; the step still moves on.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                logGranted(permissions[i]);
            }
        }

        callback.apply();
    }

    /**
     * The call log shares the phone event with phone state, since both belong to the phone group.
     */
    private void logGranted(String permission) {
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.READ_CALL_LOG:
                EventTracker.logPermissionPhone(activity);
                break;
            case Manifest.permission.READ_CONTACTS:
                EventTracker.logPermissionContact(activity);
                break;
            case Manifest.permission.RECEIVE_SMS:
                EventTracker.logPermissionSms(activity);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                EventTracker.logPermissionLocation(activity);
                break;
        }
    }
}
