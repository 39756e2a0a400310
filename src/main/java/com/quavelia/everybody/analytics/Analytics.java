/*
 * Sends named events to Firebase Analytics with a "v41_" prefix on the name, and echoes each event
 * to the app Logger. init must run before either log method, because both use the static
 * FirebaseAnalytics field that init sets.
 */
package com.quavelia.everybody.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavelia.everybody.logging.Logger;

public class Analytics {
  private static FirebaseAnalytics firebaseAnalytics;

  public static void init(Context context) {
    firebaseAnalytics = FirebaseAnalytics.getInstance(context);
  }

  public static void logEvent(String eventName) {
    Bundle bundle = new Bundle();
    // The prefix is added only to the Firebase name; the Logger line below shows the name without
    // it.
    firebaseAnalytics.logEvent("v41_" + eventName, bundle);

    Logger.logInfo("Firebase " + eventName);
  }

  public static void logEventWithParam(String eventName, String key, String value) {
    Bundle bundle = new Bundle();
    // Carries exactly one string parameter; a repeated key is not possible here.
    bundle.putString(key, value);
    firebaseAnalytics.logEvent("v41_" + eventName, bundle);

    Logger.logInfo("Firebase " + eventName + " " + value);
  }
}
