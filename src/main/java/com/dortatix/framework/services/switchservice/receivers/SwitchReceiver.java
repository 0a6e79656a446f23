package com.dortatix.framework.services.switchservice.receivers;

import com.dortatix.framework.services.switchservice.SwitchErrorCode;

public abstract class SwitchReceiver implements Runnable {

    public abstract void stop(SwitchErrorCode result);
}
