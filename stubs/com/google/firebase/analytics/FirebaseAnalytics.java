/*
 * Plain stand-in for the Firebase Analytics library, so the app's code compiles and runs here.
 * Events are kept in memory and written to the log instead of being sent anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private static final List<String> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    /**
     * Returns the one instance of the process, creating it on the first call.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Records the event name in memory and writes the event with its parameters to the log.
     */
    public void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            loggedEvents.add(name);
        }
        Log.i(TAG, name + " " + params);
    }

    /**
     * Names of the events logged so far in this process, oldest first.
     */
    public static List<String> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }
}
