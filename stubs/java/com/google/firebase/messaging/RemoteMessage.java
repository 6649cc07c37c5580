/*
 * Stand-in for Firebase's RemoteMessage: a push message with its sender, data payload and
 * optional notification. Built with new RemoteMessage(from, data, notificationBody); a null
 * notificationBody means the message has no notification, a null data map an empty payload.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.data = data == null ? new HashMap<String, String>() : new HashMap<>(data);
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        private Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
