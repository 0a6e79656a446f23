/*
 * Static wrappers over single Android calls: building a Binder with a fixed descriptor string,
 * promoting a FrameworkHostService to the foreground as a special-use service, and turning on TLS
 * session tickets for an SSL socket.
 */
package com.dortatix.framework.services.connectivity;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.ssl.SSLSockets;
import android.os.Binder;

import com.dortatix.frameworkhost.FrameworkHostService;

import javax.net.ssl.SSLSocket;

abstract public class ConnectivityUtils {
    public static Binder createBinder(){
        return new Binder("WINDOW_AREA_REAR_DISPLAY");
    }

    public static void startForegroundNotification(FrameworkHostService instance, Notification notification)
    {
        instance.startForeground(1337, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void enableSessionTickets(final SSLSocket instance) {
        SSLSockets.setUseSessionTickets(instance, true);
    }
}
