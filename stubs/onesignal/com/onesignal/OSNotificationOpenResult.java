// Stand-in for the OneSignal 3.x SDK's OSNotificationOpenResult: the notification that was
// opened and how; see README.
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;
    public OSNotificationAction action;

    OSNotificationOpenResult(OSNotification notification, OSNotificationAction action) {
        this.notification = notification;
        this.action = action;
    }
}
