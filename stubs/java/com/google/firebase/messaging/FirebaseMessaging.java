/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (not served for this build: Maven
 * Central has only the AndroidX releases, which need a Firebase project at run time). No push
 * server is reached, so a topic subscription has nothing to register with.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}
