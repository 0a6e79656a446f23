/*
 * Broadcast receiver with an empty onReceive, so any broadcast routed to it has no effect.
 */
package com.dortatix.framework.services.transfer.Sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
