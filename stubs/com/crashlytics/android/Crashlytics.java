/*
 * Plain stand-in for the Crashlytics library, so the app's code compiles and runs here.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
