package com.quavelia.everybody.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.quavelia.everybody.logging.Logger;

/**
 * Hands call state changes (origin 0) and received SMS (origin 1) to CallerIdService, which
 * decides what to show. The service is started in the foreground because it may be started while
 * the app is in the background.
 */
public class CallReceiver extends BroadcastReceiver {

    private static final int ORIGIN_CALL = 0;
    private static final int ORIGIN_SMS = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.logInfo("CallReceiver " + action);

        Intent service = new Intent(context, CallerIdService.class);

        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            // Every state is passed on (IDLE, RINGING, OFFHOOK); the service tracks the changes.
            service.putExtra("state", intent.getStringExtra(TelephonyManager.EXTRA_STATE));
            service.putExtra("incoming_number", intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
            service.putExtra("origin", ORIGIN_CALL);
        } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
            // A long SMS arrives in several parts, all from the same sender.
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages == null || messages.length == 0) {
                return;
            }
            service.putExtra("incoming_number", messages[0].getOriginatingAddress());
            service.putExtra("origin", ORIGIN_SMS);
        } else {
            return;
        }

        ContextCompat.startForegroundService(context, service);
    }
}
