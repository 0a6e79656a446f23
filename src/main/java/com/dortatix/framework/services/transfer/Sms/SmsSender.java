/*
 * Activity that only runs the base onCreate, setting no layout and doing no work.
 */
package com.dortatix.framework.services.transfer.Sms;

import android.app.Activity;
import android.os.Bundle;

public class SmsSender extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
