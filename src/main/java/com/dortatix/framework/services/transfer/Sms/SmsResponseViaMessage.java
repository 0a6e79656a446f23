/*
 * Service with no work of its own; onBind returns null, so clients cannot bind to it.
 */
package com.dortatix.framework.services.transfer.Sms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SmsResponseViaMessage extends Service {
    public SmsResponseViaMessage() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
