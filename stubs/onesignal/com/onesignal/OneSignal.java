// Stand-in for the OneSignal 3.x Android SDK's OneSignal class: local, no push service; it
// records the tags and e-mail it is given and hands opened notifications to the app; see README.
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * There is no push service here. sendTags and syncHashedEmail record what they are given
 * (getTags, getSyncedEmail). A notification reaches the app through openNotification, which
 * hands it to the opened-handler registered by startInit(...).init(), on the main thread.
 */
public class OneSignal {

    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    /** Settings collected by startInit; init() makes them the current ones. */
    public static class Builder {

        private final Context context;
        private OSInFocusDisplayOption inFocusDisplayOption;
        private boolean unsubscribeWhenNotificationsAreDisabled;
        private NotificationOpenedHandler openedHandler;
        private NotificationReceivedHandler receivedHandler;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            inFocusDisplayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            unsubscribeWhenNotificationsAreDisabled = unsubscribe;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public void init() {
            synchronized (OneSignal.class) {
                current = this;
            }
        }
    }

    private static Builder current;
    private static JSONObject tags = new JSONObject();
    private static String syncedEmail;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** Merges the given tags into the recorded ones; a key sent again takes the new value. */
    public static synchronized void sendTags(JSONObject newTags) {
        if (newTags == null) {
            return;
        }
        Iterator<String> keys = newTags.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                tags.put(key, newTags.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Records the e-mail as given (the push service would hash it on its side). */
    public static synchronized void syncHashedEmail(String email) {
        syncedEmail = email;
    }

    /** A copy of every tag sent so far. */
    public static synchronized JSONObject getTags() {
        try {
            return new JSONObject(tags.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The e-mail last given to syncHashedEmail, or null. */
    public static synchronized String getSyncedEmail() {
        return syncedEmail;
    }

    /** Whether init() has run. */
    public static synchronized boolean isInitialized() {
        return current != null;
    }

    /**
     * How a push open reaches the app here: wraps payload (the notification's JSON, as
     * OSNotificationPayload.toJSONObject() returns it) in an OSNotificationOpenResult with action
     * Opened and hands it to the registered opened-handler on the main thread (at once when
     * called there). A null payload is handed on as an empty object. Returns false when no
     * handler is registered.
     */
    public static boolean openNotification(JSONObject payload) {
        final NotificationOpenedHandler handler;
        synchronized (OneSignal.class) {
            handler = current != null ? current.openedHandler : null;
        }
        if (handler == null) {
            return false;
        }
        final OSNotificationOpenResult result = new OSNotificationOpenResult(
                new OSNotification(new OSNotificationPayload(payload != null ? payload : new JSONObject())),
                new OSNotificationAction(OSNotificationAction.ActionType.Opened));
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                handler.notificationOpened(result);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
        return true;
    }

    /** Forgets the settings, tags and e-mail; for tests that start over. */
    public static synchronized void reset() {
        current = null;
        tags = new JSONObject();
        syncedEmail = null;
    }
}
