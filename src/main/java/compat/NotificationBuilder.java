package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * A notification's fields set directly, then built with androidx NotificationCompat.Builder on the
 * channel.
 */
public class NotificationBuilder {
    private static final int MAX_LENGTH = 5 * 1024;

    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public PendingIntent contentIntent;
    private final NotificationCompat.Builder builder;

    public NotificationBuilder(Context context, String channelId) {
        this.builder = new NotificationCompat.Builder(context, channelId);
    }

    public NotificationBuilder setOngoing(boolean ongoing) {
        this.builder.setOngoing(ongoing);
        return this;
    }

    public Notification build() {
        return this.builder.setSmallIcon(this.notification.icon).setTicker(this.notification.tickerText)
                .setWhen(this.notification.when).setContentTitle(this.contentTitle).setContentIntent(this.contentIntent).build();
    }

    public static CharSequence limitLength(CharSequence text) {
        return text != null && text.length() > MAX_LENGTH ? text.subSequence(0, MAX_LENGTH) : text;
    }
}
