/*
 * Callback contract invoked by CallbackHandler with a Message whose obj carries the payload.
 */
package com.quavelia.everybody.sync.callback;

import android.os.Message;

public interface HandlerCallback {
    void handleMessage(Message message);
}
