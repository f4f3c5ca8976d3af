/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (not served for this build: Maven
 * Central has only the AndroidX releases, which need a Firebase project at run time). A push
 * message is its data payload.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
