/*
 * Keeps a reference to the activity passed in; no other behavior is defined here.
 */
package com.quavelia.everybody.background;

import com.quavelia.everybody.activity.MainActivity;

public class VersionChecker {

    private MainActivity activity;

    public VersionChecker(MainActivity activity) {
        this.activity = activity;
    }

}
