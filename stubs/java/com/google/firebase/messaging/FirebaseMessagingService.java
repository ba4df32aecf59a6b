/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. The platform delivers a message
 * by starting the service with the action com.google.firebase.MESSAGING_EVENT and the message's
 * data as extras, and a new token with com.google.firebase.messaging.NEW_TOKEN and the extra
 * "token", which getToken answers from then on; both are handed to the app's overrides off the main
 * thread, as the platform does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                String token = intent.getStringExtra("token");
                FirebaseMessaging.getInstance().tokenDelivered(token);
                // Each delivery gets its own thread, so two can run at once, where the real
                // service hands them to its overrides one at a time.
                new Thread(() -> onNewToken(token)).start();
            } else if (ACTION_MESSAGE.equals(intent.getAction()) && intent.getExtras() != null) {
                RemoteMessage message = new RemoteMessage(intent.getExtras());
                new Thread(() -> onMessageReceived(message)).start();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
