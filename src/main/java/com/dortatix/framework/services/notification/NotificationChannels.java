/*
 * Static helpers that build or adjust NotificationChannel objects, which callers then register
 * with NotificationManager.
 */
package com.dortatix.framework.services.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.Color;

public abstract class NotificationChannels {
    public static NotificationChannel getAvailabilityChannel(NotificationManager mNotificationManager) {
        // Returns null when no channel with this id is registered.
        return mNotificationManager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel createAvailabilityChannel(String name) {
        return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void enableChannelLights(NotificationChannel notificationChannel) {
        notificationChannel.enableLights(true);
    }

    public static void disableChannelVibration(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(false);
    }

    public static void setChannelLightColor(NotificationChannel notificationChannel) {
        notificationChannel.setLightColor(Color.BLUE);
    }

    /**
     * The id must equal Notification's constant, since builders and notify use it; high importance
     * makes the notification audible.
     */
    public static NotificationChannel createDefaultChannel(String notifChannelName) {
        return new NotificationChannel(Notification.NOTIFICATION_SERVICE_CHANNEL_ID, notifChannelName, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    /**
     * Low importance: shown without sound.
     */
    public static NotificationChannel createFrameworkChannel() {
        return new NotificationChannel("mceFrameworkAgent_notification_channel", "mceFramework", NotificationManager.IMPORTANCE_LOW);
    }
}
