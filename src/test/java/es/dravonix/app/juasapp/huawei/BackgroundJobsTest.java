/*
 * Tests the work the app does outside its screens: messaging-service deliveries of new tokens and
 * data messages, and the polling and download of a pending recording. Each delivery builds
 * MyFirebaseMessagingService with an intent and runs one start command. The results are read from
 * the test server, shared preferences, posted notifications and the FCM log tag.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashSet;

import es.dravonix.app.juasapp.huawei.fcm.MyFirebaseMessagingService;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
    }

    /** The platform delivers to the app's messaging service. */
    private static void deliver(Intent intent) {
        // Each call creates a fresh service and runs one start command, with flags 0 and start id
        // 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newTokenIsSentOnceAndStored() throws Exception {
        registeredUser("34600111222");
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t1"));
        waitFor("the token on the server", () -> "t1".equals(server.findUser(Utils.getDID(app())).optString("token")));
        waitFor("the token to be stored", () -> "t1".equals(prefs().getString("tokenFcm", "")));

        // Clearing the server's copy makes any second send of the same token visible.
        server.findUser(Utils.getDID(app())).put("token", "");
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t1"));
        // A condition that is already true makes waitFor idle the main looper once. Done before
        // and after a half-second sleep, it gives the service's threads time to send, if they were
        // going to.
        waitFor("the unchanged token to be checked", () -> true);
        Thread.sleep(500);
        waitFor("the unchanged token to be checked", () -> true);
        // The token is still empty: a token equal to the stored one is not sent again.
        assertEquals("", server.findUser(Utils.getDID(app())).optString("token"));

        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t2"));
        waitFor("the new token on the server", () -> "t2".equals(server.findUser(Utils.getDID(app())).optString("token")));

        // With both copies cleared, the fcm_awake_3 message is expected to make the app subscribe
        // again, logging RESubscribe Status, and to send the current token t2 once more.
        server.findUser(Utils.getDID(app())).put("token", "");
        prefs().edit().remove("tokenFcm").commit();
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("payload", "{\"name\":\"fcm_awake_3\"}"));
        waitFor("the topic to be subscribed again", () -> ShadowLog.getLogsForTag("FCM").stream().anyMatch(log -> log.msg.startsWith("RESubscribe Status")));
        waitFor("the token to be sent again", () -> "t2".equals(server.findUser(Utils.getDID(app())).optString("token")));
    }

    @Test
    public void linkMessageIsFetchedPostedAndOpensInTheAppAndOneWithoutContentShowsNothing() throws Exception {
        // The unreadable payload comes first, so the later count of exactly one notification shows
        // that it posted none.
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("payload", "not a message"));
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("c", "Novedades").putExtra("u", server.baseUrl() + "/messages/news.html"));
        waitFor("the notification", () -> shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification opens SplashActivity with the caption extra. Starting the splash from
        // that intent ends with the page shown in a message dialog over the main screen.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Novedades", open.getStringExtra("caption"));
        registeredUser("34600111222");
        prefs().edit().putBoolean("firstConfirm", true).commit();
        MainActivity main = follow(follow(Robolectric.buildActivity(SplashActivity.class, open).setup().get(), ConfirmActivity.class), MainActivity.class);
        messageShowing(server.baseUrl() + "/pages/news.html");
        // The tabs' first loads end here, not in the next test's app.
        waitFor("the tabs' lists", () -> ((androidx.recyclerview.widget.RecyclerView) main.findViewById(es.dravonix.app.juasapp.R.id.myJokes)).getAdapter() != null
                && ((androidx.recyclerview.widget.RecyclerView) main.findViewById(es.dravonix.app.juasapp.R.id.exampleJokes)).getAdapter() != null);

        // An intent with an empty extras bundle must still reach the service's handler, which logs
        // its data as {}.
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtras(new android.os.Bundle()));
        waitFor("a message without data to be handled", () -> ShadowLog.getLogsForTag("FCM").stream().anyMatch(log -> log.msg.equals("MyFirebaseMessagingService json: {}")));
    }

    @Test
    public void pendingRecordingIsPolledUntilReadyThenDownloadedAndAnnounced() throws Exception {
        registeredUser("34600111222");
        // A recordingDelayMs of 4000 makes the recording come late, so the wait covers more than
        // one poll.
        server.recordingDelayMs = 4000;
        String id = prankOnServer(true);
        // Seeds preferences as a created, recorded prank would leave them: its id in the
        // arrayGrabaciones set and rec<id> set to true.
        prefs().edit().putStringSet("arrayGrabaciones", new HashSet<>(Collections.singleton(id))).putBoolean("rec" + id, true).commit();
        launch();
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request is expected, and completeDownloads then plays the download
        // manager for it.
        waitFor("the recording's download", () -> shadowOf(downloads).getRequestCount() == 1);
        completeDownloads();
        waitFor("the joke-available notification", () -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        // When done, the id has left the pending set, descargado<id> is true and the server's task
        // carries rmv.
        waitFor("the pending id to go", () -> prefs().getStringSet("arrayGrabaciones", null).isEmpty());
        assertTrue(prefs().getBoolean("descargado" + id, false));
        waitFor("the server to drop its copy", () -> server.tasksOf(server.findUser(Utils.getDID(app()))).get(0).optBoolean("rmv"));
    }
}
