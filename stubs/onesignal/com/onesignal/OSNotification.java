// Stand-in for the OneSignal 3.x SDK's OSNotification: one notification and its payload; see
// README.
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload;

    OSNotification(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
