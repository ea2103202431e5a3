// Stand-in for the OneSignal 3.x SDK's OSNotificationAction: what the user did with a
// notification; see README.
package com.onesignal;

public class OSNotificationAction {

    public enum ActionType { Opened }

    public ActionType type;

    OSNotificationAction(ActionType type) {
        this.type = type;
    }
}
