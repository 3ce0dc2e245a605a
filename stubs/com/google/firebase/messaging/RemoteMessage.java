// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService), read from the
// push's extras as they come over the wire: "from", the notification's "gcm.notification.title" and
// "gcm.notification.body", and the data pairs.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            // Unlike Firebase, which also leaves out collapse_key, message_type and keys starting
            // with "google.", this stub keeps such string pairs in the data.
            if (!key.equals("from") && !key.startsWith("gcm.") && extras.get(key) instanceof String) {
                data.put(key, extras.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (extras.getString("gcm.notification.title") == null && extras.getString("gcm.notification.body") == null) {
            return null;
        }
        return new Notification(extras.getString("gcm.notification.title"), extras.getString("gcm.notification.body"));
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
