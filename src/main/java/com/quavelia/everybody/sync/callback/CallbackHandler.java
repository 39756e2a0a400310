/*
 * Delivers a callback with an optional result to a HandlerCallback on the Looper thread this
 * Handler is bound to. postCallback wraps listener and result in a CallbackMessage sent with what
 * 0. handleMessage unwraps it and hands the message to the listener.
 */
package com.quavelia.everybody.sync.callback;

import android.os.Handler;
import android.os.Message;

public class CallbackHandler extends Handler {

    public void postCallback(HandlerCallback listener) {
        CallbackMessage msg = new CallbackMessage(listener);
        sendMessage(obtainMessage(0, msg));
    }

    public void postCallback(HandlerCallback listener, Object result) {
        CallbackMessage msg = new CallbackMessage(listener, result);
        sendMessage(obtainMessage(0, msg));
    }

    @Override
    public void handleMessage(Message msg) {
        CallbackMessage callbackMessage = (CallbackMessage)msg.obj;
        HandlerCallback listener = callbackMessage.listener;
        // Replacing obj means the listener sees only the payload, which is null for the
        // one-argument postCallback.
        msg.obj = callbackMessage.payload;
        listener.handleMessage(msg);
    }

    private class CallbackMessage {
        HandlerCallback listener;
        public Object payload;

        CallbackMessage(HandlerCallback listener) {
            this.listener = listener;
        }

        CallbackMessage(HandlerCallback listener, Object result) {
            this.listener = listener;
            this.payload = result;
        }
    }
}
