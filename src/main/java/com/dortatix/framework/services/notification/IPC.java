package com.dortatix.framework.services.notification;

/**
 * Request codes of the notification service. No file gives their numbers, so they run in the order
 * of Notification's method map.
 */
public class IPC {
    public static class request {
        public static Integer SEND_NOTIFICATION = 0;
        public static Integer CANCEL_NOTIFICATION = 1;
        public static Integer SET_USER_PROPERTY = 2;
        public static Integer IS_NOTIFICATIONS_ENABLED = 3;
        public static Integer ENABLE_REMOTE_PUSH_NOTIFICATION = 4;
        public static Integer IS_REMOTE_PUSH_NOTIFICATION_ENABLED = 5;
    }
}
