/*
 * Runs the app's permission checks in a fixed order, then calls the creator's callback.
 * stateHandler maps step numbers to checks: 0 checks phone state, 2 checks protected apps, and 4
 * or 5 finishes. The overlay check runs first and is retried in onActivityResult after the user
 * returns from the overlay settings screen. A missing phone-state permission sends the user to the
 * app-details settings and closes the activity. The protected-apps prompt appears only when a
 * specific system settings activity resolves and the user has not already confirmed it.
 */
package com.quavelia.everybody.background;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.analytics.Analytics;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.sync.ActivityResultListener;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.StateListener;
import com.quavelia.everybody.logging.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PermissionFlow extends BaseController implements ActivityResultListener {

  private StateListener stateHandler;


  PermissionFlow(MainActivity activity, ApplyListener callback) {
    super(activity, callback);
    setup();
  }

  private void setup() {
    stateHandler = state -> {
      switch (state) {
        case 0:
          checkPhoneStatePermission();
          break;
        case 2:
          checkProtectedApps();
          break;
        case 4:
        case 5:
          callback.apply();
          break;
      }
    };

    // stateHandler is assigned above because this check may call handleState(0) straight away.
    checkOverlayPermission();
  }

  /**
   * Runs when the user confirms the protected-apps dialog. It opens that settings screen and saves
   * the flag so checkProtectedApps skips the prompt afterwards.
   */
  private void rememberProtectedAppsSkip(SharedPreferences.Editor edit) {
    openProtectedAppsSettings();
    edit.putBoolean("skipProtectedAppsMessage", true);
    edit.apply();
  }

  public static void openAppDetails(MainActivity activity) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
    // The activity finishes after launching settings, so the flow does not continue from here.
    activity.finish();
  }


  static boolean canDrawOverlays(Context context) {
    // Below API 23, overlay permission is granted at install time.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      return Settings.canDrawOverlays(context);
    } else {
      // From API 23 to 26 a false setting is checked again with a probe. A zero-size,
      // non-focusable, non-touchable view is added and removed, and success counts as permission.
      // An exception, or a missing WindowManager, counts as no permission.
      if (Settings.canDrawOverlays(context)) return true;
      // Fall back to probing: try to add and remove an overlay view
      try {
        WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (mgr == null) return false;
        View viewToAdd = new View(context);
        WindowManager.LayoutParams params;
        params = new WindowManager.LayoutParams(0, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSPARENT);
        viewToAdd.setLayoutParams(params);
        mgr.addView(viewToAdd, params);
        mgr.removeView(viewToAdd);
        return true;
      } catch (Exception e) {
        Logger.logError(e);
      }
      return false;
    }
  }

  private boolean isActivityAvailable(Intent intent) {
    // True when at least one activity resolves the intent with the default category.
    return activity.getPackageManager().queryIntentActivities(intent,
        PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
  }

  private void checkOverlayPermission() {
    // The dialog's action opens the overlay settings. The flow continues only when
    // onActivityResult runs the check again.
    if (!canDrawOverlays(activity)) {
      new PopupDialog(activity, activity.getString(R.string.mandatoryPermission1),
          activity.getString(R.string.mandatoryPermission3),
          activity.getString(R.string.mandatoryPermission4),
          null, this::requestOverlayPermission, null);
    }
    else
      stateHandler.handleState(0);
  }

  private void checkPhoneStatePermission() {
    // Below API 23 the permission is granted at install time, so the flow moves straight to step
    // 2.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
      stateHandler.handleState(2);
    else {
      new PopupDialog(activity, activity.getString(R.string.mandatoryPermission1),
          activity.getString(R.string.mandatoryPermission2),
          activity.getString(R.string.mandatoryPermission4), null, this::openAppDetailsAction, null);
    }
  }

  private void checkProtectedApps() {
    SharedPreferences prefs = activity.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
    // The flag lives in the "ProtectedApps" preferences and is set only by
    // rememberProtectedAppsSkip. Once set, the flow goes straight to step 4.
    if (!prefs.getBoolean("skipProtectedAppsMessage", false)) {
      SharedPreferences.Editor edit = prefs.edit();
      Intent intent = new Intent();
      intent.setClassName("com.huawei.systemmanager",
          "com.huawei.systemmanager.optimize.process.ProtectActivity");
      // The flow returns without advancing. Confirming opens the settings screen, and the dialog's
      // other action finishes the activity.
      if (isActivityAvailable(intent)) {
        new PopupDialog(activity, activity.getString(R.string.huawei1),
            activity.getString(R.string.huawei2),
            activity.getString(R.string.huawei4), null, () -> rememberProtectedAppsSkip(edit),
            activity::finish);

        Analytics.logEvent("permission_huawei");
        return;
      }
    }
    stateHandler.handleState(4);
  }

  private void openProtectedAppsSettings() {
    try {
      // Launches through a shell "am start" command for the current user's serial. An IOException
      // is ignored, so a failed launch shows nothing.
      String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user "
          + this.getUserSerial();
      Runtime.getRuntime().exec(cmd);
    } catch (IOException ignored) {
    }
  }

  /**
   * Uses reflection to call Process.myUserHandle and the user service's getSerialNumberForUser. It
   * returns an empty string when the service is missing, the serial is null or a reflective call
   * fails.
   */
  private String getUserSerial() {
    Object userManager = activity.getSystemService(Context.USER_SERVICE);
    if (null == userManager) {
      return "";
    }
    try {
      Method myUserHandleMethod = Process.class.getMethod("myUserHandle");
      Object myUserHandle = myUserHandleMethod.invoke(Process.class);
      Method getSerialNumberForUser = userManager.getClass().getMethod(
          "getSerialNumberForUser", myUserHandle.getClass());
      Long userSerial = (Long) getSerialNumberForUser.invoke(userManager,
          myUserHandle);
      if (userSerial != null)
        return String.valueOf(userSerial);
      else
        return "";
    } catch (NoSuchMethodException | IllegalArgumentException
        | InvocationTargetException | IllegalAccessException e) {
    }
    return "";
  }

  private void openAppDetailsAction() {
    openAppDetails(activity);
  }

  private void requestOverlayPermission() {
    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
    // The activity sends the result to this listener. The request code 0 is what onActivityResult
    // matches.
    activity.setActivityResultListener(this);
    activity.startActivityForResult(intent, 0);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Runs the overlay check again after settings closes. If the permission is still missing, the
    // same dialog appears again.
    if (requestCode == 0) {
      checkOverlayPermission();
    }
  }
}
