/*
 * Callback contract for receiving an activity's request code, result code and returned Intent.
 */
package com.quavelia.everybody.sync;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
