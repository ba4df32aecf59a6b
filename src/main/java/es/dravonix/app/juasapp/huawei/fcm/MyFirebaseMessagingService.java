/*
 * Receives Firebase Cloud Messaging events, registers the device's messaging token through FCMDAO
 * and turns data messages into notifications. onNewToken and fcm_awake messages both go to
 * saveFCM, which checks Play Services on the main thread, asks Firebase for the current token on a
 * worker thread and stores it with the device id. onMessageReceived copies the message data into a
 * JSON string and logs it to Crashlytics and analytics. It then passes that string to
 * generateNotification unless the payload names an fcm_awake control. generateNotification asks
 * NotificationDAO for an entity from the string and, when one comes back, posts a notification
 * that opens notificationActivityClass.
 */
package es.dravonix.app.juasapp.huawei.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.MainActivity;
import es.dravonix.app.juasapp.huawei.SplashActivity;
import es.dravonix.app.juasapp.huawei.dao.FCMDAO;
import es.dravonix.app.juasapp.huawei.dao.NotificationDAO;
import es.dravonix.app.juasapp.huawei.gcm.GCMUtils;
import es.dravonix.app.juasapp.huawei.gcm.NotificationEntity;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM";
    /**
     * Activity opened by notifications from onMessageReceived; it is passed on each call because
     * generateNotification is static.
     */
    Class<?> notificationActivityClass = SplashActivity.class;
    @Override
    public void onNewToken(String s) {
        // The token passed in is not used; saveFCM fetches the current token itself, with
        // fromAwake false.
        super.onNewToken(s);
        saveFCM(false);

    }

    void saveFCM(boolean fromAwake){
        // Posting to the main looper runs the Play Services check on the main thread, whichever
        // thread called saveFCM.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (GCMUtils.checkPlayServices(MyFirebaseMessagingService.this)) {
                try {
                    new Thread() {
                        @Override
                        public void run() {
                            // getToken returns a Task at once; the listeners below run when it
                            // completes, and since they have no executor they run on the main
                            // thread.
                            try {
                                //Get hold of the registration token
                                FirebaseMessaging.getInstance()
                                        .getToken()
                                        .addOnSuccessListener(s -> {

                                        })
                                        .addOnFailureListener(e ->
                                                FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCMFailure: " + e.getLocalizedMessage()))

                                        )
                                        .addOnCompleteListener(s -> {
                                            try {
                                                // On a failed request the failure listener above
                                                // also runs, so one failure records both
                                                // SaveFCMFailure and SaveFCMNotSuccess.
                                                if (!s.isSuccessful()) {
                                                    Exception t = s.getException();
                                                    if (t != null) {
                                                        String cause = t.getLocalizedMessage();
                                                        if (cause != null) {
                                                            // The cause goes into a Crashlytics custom key so it
                                                            // travels with the exception recorded next, which
                                                            // carries only the device id.
                                                            FirebaseCrashlytics.getInstance().setCustomKey("Exception", cause);
                                                        }
                                                    }

                                                    FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCMNotSuccess: " + Utils.getDID(MyFirebaseMessagingService.this)));
                                                }else{
                                                    // Listener code runs on the main thread, so the save
                                                    // is started on its own thread.
                                                    new Thread() {
                                                        public void run() {
                                                            Log.v("FCM", "SaveFCM: " + s.getResult());
                                                            // fromAwake tells FCMDAO whether the save came from
                                                            // an fcm_awake message (true) or a new token
                                                            // (false).
                                                            FCMDAO.SaveFCMTask(Utils.getDID(MyFirebaseMessagingService.this), s.getResult(), MyFirebaseMessagingService.this, fromAwake);
                                                        }
                                                    }.start();
                                                }
                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCM: " + e.getLocalizedMessage()));
                                            }
                                        });


                            } catch (Exception ex) {
                                Log.v("FCM", "FCM Token error:" + ex.getMessage());
                                FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCMCatch: " + ex.getLocalizedMessage()));
                            }
                        }
                    }.start();

                } catch (Exception ex) {
                    Log.v("FCM", "FCM Token error:" + ex.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCMCatch: " + ex.getLocalizedMessage()));
                }
            }else{
                FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCMNotPlayService"));
            }
        });



    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data map drives what follows; the notification part, if any, is just logged.
        Map<String, String> data = remoteMessage.getData();
        if (remoteMessage.getNotification() != null) {
            Log.v(TAG, "MyFirebaseMessagingService getNotification: " + remoteMessage.getNotification().toString());
        }
        Log.v(TAG, "MyFirebaseMessagingService getCollapseKey: " + remoteMessage.getCollapseKey());
        Log.v(TAG, "MyFirebaseMessagingService remoteMessage: " + remoteMessage.toString());
        Log.v(TAG, "MyFirebaseMessagingService other: " + data.values());
        Log.v(TAG, "MyFirebaseMessagingService data: " + data);
        // This is the RemoteMessage's toString text, not the data's "payload" entry read further
        // down; it goes to Crashlytics and to the MKT_URL analytics parameter.
        String payload = remoteMessage.toString();
        Log.v(TAG, "MyFirebaseMessagingService payload: " + payload);
        FirebaseCrashlytics.getInstance().setCustomKey("Payload", payload);
        JSONObject json = new JSONObject();
        // Each data entry is copied into json and also set as a Crashlytics custom key. An entry
        // whose put throws is skipped, and a null value sets no Crashlytics key.
        for (String key : data.keySet()) {
            try {
                json.put(key, JSONObject.wrap(data.get(key)));
                if(data.get(key) != null){
                    FirebaseCrashlytics.getInstance().setCustomKey(key, data.get(key));
                }
            } catch(JSONException e) {
            }
        }
        Log.v(TAG, "MyFirebaseMessagingService json: " + json);
        String payloadField = data.get("payload");

        // A non-fatal exception is recorded for every received message, carrying the custom keys
        // set above.
        FirebaseCrashlytics.getInstance().recordException(new Exception("NotifReceived"));
        try {
            JSONObject obj = new JSONObject();
            obj.put("MKT_URL", payload);
            Utils.sendEventAnalyticsWithParams(this, "DEV_NotifReceived", obj);
        } catch (JSONException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // With no payload entry, the whole data map as JSON text becomes the notification key.
        if(payloadField == null || payloadField.isEmpty()){
            generateNotification(this, json.toString(), this.getString(R.string.app_name), notificationActivityClass);
        }else{
            try{
                JSONObject realPayload = new JSONObject(payloadField);
                // getString throws when "name" is missing, and the catch below then falls back to
                // a normal notification, as it does for a payload that is not valid JSON.
                String control = realPayload.getString("name");
                Log.v(TAG, "control: " + control);
                if(control == null){
                    generateNotification(this, json.toString(), this.getString(R.string.app_name), notificationActivityClass);
                }else{
                    // Control names beginning with fcm_awake post no notification; they
                    // resubscribe to the topic and save the token again with fromAwake true. For
                    // example, the name "fcm_awake_1" takes this branch and "promo" does not.
                    if (control.startsWith("fcm_awake")) {
                        Log.v(TAG, "fcm_awake: " + json);
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("MKT_URL", payload);
                            Utils.sendEventAnalyticsWithParams(this, "DEV_FcmAwake", obj);
                        } catch (JSONException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        Utils.resubscribeToTopic(this);
                        saveFCM(true);
                    }else{
                        generateNotification(this, json.toString(), this.getString(R.string.app_name), notificationActivityClass);
                    }
                }
            }catch(JSONException ex){
                generateNotification(this, json.toString(), this.getString(R.string.app_name), notificationActivityClass);
            }

        }


    }

    /**
     * Notification trigger method
     *
     * @param title
     * @param cls
     */
    public static void generateNotification(Context context, String notificationKey, String title, Class<?> cls) {
        // notificationKey is the JSON text built in onMessageReceived; when NotificationDAO
        // returns a null entity, nothing is posted.
        NotificationEntity notifEntity = NotificationDAO.getNotifEntity(notificationKey);
        if (notifEntity != null) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent openAction = new Intent(context, cls);
            openAction.setAction("MyFirebaseMessaginService");
            openAction.setPackage("es.dravonix.app.juasapp");
            openAction.setComponent(new ComponentName(context.getApplicationContext(), cls));
            openAction.putExtra("caption", notifEntity.getCaption());
            openAction.putExtra("body", notifEntity.getNotificationBody());
            openAction.putExtra("content-type", notifEntity.getNotifContentType());
            openAction.setData(Uri.parse(title + "://" + SystemClock.elapsedRealtime()));
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0, openAction, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle(title);
            style.bigText(notifEntity.getCaption());

            Bitmap largeImage = null;

            // If the icon cannot be decoded, largeImage stays null and the notification is built
            // without a large icon.
            try {
                largeImage = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            Bundle extras = new Bundle();

            // This marker in the notification extras is what the active-notification scan below
            // looks for.
            extras.putString("_notif_identifier", "fcm_notif");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setChannelId("ju_adr_channel");
            builder.setSmallIcon(R.drawable.ic_small_icon2);
            builder.setAutoCancel(true);
            builder.setLargeIcon(largeImage);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setContentIntent(fullScreenPendingIntent);
            builder.addExtras(extras);

            // Default sound and vibration are combined as bit flags into one defaults value.
            int defaults = 0;
            defaults = defaults | Notification.DEFAULT_SOUND;
            defaults = defaults | Notification.DEFAULT_VIBRATE;
            builder.setDefaults(defaults);

            builder.setContentTitle(title);
            builder.setContentText(notifEntity.getCaption());
            builder.setStyle(style);
            try{
                // The sound URI points at a raw resource of this package by its resource id.
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ds_juasdiemundo));
            }catch(Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            builder.setWhen(System.currentTimeMillis());

            Notification notification = null;

            notification = builder.build();
            // getActiveNotifications needs API 23 (M), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] n = mNotificationManager.getActiveNotifications();
                // The scan runs before notify, so it counts this app's fcm_notif notifications
                // still showing from earlier; each match sends one fcm_notification_shown event.
                for (StatusBarNotification nn : n) {
                    if (nn.getNotification().extras.getString("_notif_identifier", "").equals("fcm_notif")) {
                        Utils.sendEventAnalytics(context, "fcm_notification_shown");
                    }
                }

            }
            // A fixed id of 0 means each new notification replaces the previous one from this
            // method rather than stacking.
            mNotificationManager.notify(0, notification);
        }
    }
}
