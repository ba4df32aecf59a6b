/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (its token and topics need Google Play
 * services, which this host lacks). The token is made here once and kept in the app's preferences,
 * so it stays the same for the install until the platform delivers a new one. Topic subscriptions
 * always succeed.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("messaging_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }

    /** A token the platform delivered replaces the install's token. */
    void tokenDelivered(String token) {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        context.getSharedPreferences("messaging_stand_in", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    /**
     * The topic is ignored and nothing is registered, unlike the real call.
     */
    public Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }
}
