/*
 * Plain stand-in for the Fabric SDK, so the app's code compiles and runs here. It only keeps the
 * kits it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    /**
     * Keeps the kits of the latest call and returns the instance holding them.
     */
    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(kits);
        return singleton;
    }
}
