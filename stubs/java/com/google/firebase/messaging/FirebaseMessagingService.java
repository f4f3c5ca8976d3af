/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (not served for this build:
 * Maven Central has only the AndroidX releases, which need a Firebase project at run time). No
 * push server is reached: a delivery is a start of the app's service with an intent of action
 * ACTION_MESSAGING_EVENT (the action of its intent filter). Its string extras are the message's
 * data; an intent with EXTRA_NEW_TOKEN hands over a new device token instead. Each delivery runs on
 * the main thread, then the service stops itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String EXTRA_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /**
     * Called for each message delivered; subclasses handle it.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Called when the device gets a new token; subclasses keep or send it.
     */
    public void onNewToken(String token) {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(EXTRA_NEW_TOKEN)) {
                onNewToken(extras.getString(EXTRA_NEW_TOKEN));
            } else {
                Map<String, String> data = new HashMap<>();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        if (value instanceof String) {
                            data.put(key, (String) value);
                        }
                    }
                }
                onMessageReceived(new RemoteMessage(data));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
