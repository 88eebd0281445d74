/* Stand-in for Firebase Cloud Messaging (not served), under the names the app calls. See README. */
package com.google.firebase.messaging;

import java.util.Map;

/** A push message: a() is its sender, b() its data payload. */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String a() {
        return from;
    }

    public Map<String, String> b() {
        return data;
    }
}
