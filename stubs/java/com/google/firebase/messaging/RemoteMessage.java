/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: the data map of a delivered message, its
 * collapse key ("collapse_key") and its notification part ("gcm.notification.title" and
 * "gcm.notification.body"), read from the extras the message came with.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // The keys from and message_type stay in the data here, where the real getData drops
            // them along with the keys skipped below.
            if (value instanceof String && !key.startsWith("gcm.") && !key.startsWith("google.") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getCollapseKey() {
        return extras.getString("collapse_key");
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
