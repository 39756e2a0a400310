/*
 * Single-method callback run to handle a back press for whatever registers it.
 */
package com.quavelia.everybody.background;

public interface BackPressListener {

    void onBackPressed();
}
