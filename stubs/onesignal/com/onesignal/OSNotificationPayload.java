// Stand-in for the OneSignal 3.x SDK's OSNotificationPayload: the notification's content as
// JSON; see README.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    private final JSONObject json;

    OSNotificationPayload(JSONObject json) {
        this.json = json;
    }

    /** The JSON the notification was opened with (see OneSignal.openNotification). */
    public JSONObject toJSONObject() {
        return json;
    }
}
