/*
 * Checks the start-up path from SplashActivity. It covers creating the device's user on the
 * server, the notification permission question, the offline and disabled stops, reactivating a
 * banned user, and the deep-link route through the legal notice. Each test first shapes the
 * environment: permission grants, the shadow ConnectivityManager's active network, or server user
 * and status fields. It then launches the splash and asserts the screen it moves to or the dialog
 * that stops it.
 */
package es.dravonix.app.juasapp.huawei;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends AppTest {

    @Test
    public void newUserIsCreatedAndReachesRegisterScreen() {
        SplashActivity splash = launch();
        follow(splash, RegisterScreen.class);
        assertNotNull(server.findUser(Utils.getDID(splash)));
    }

    @Test
    public void notificationsRefusedForGoodAreAskedTwiceAndStartGoesOn() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SplashActivity splash = launch();
        ShadowActivity.PermissionsRequest[] asked = new ShadowActivity.PermissionsRequest[1];
        for (int time = 0; time < 2; time++) {
            ShadowActivity.PermissionsRequest before = asked[0];
            // The identity check against the previous request makes the second round wait for a
            // new request instead of accepting the one already answered.
            waitFor("the notification question", () -> (asked[0] = shadowOf(splash).getLastRequestedPermission()) != null && asked[0] != before);
            // getNextStartedActivity removes the intent it returns, so this clears the permission
            // screen's intent from the queue before the splash moves on.
            shadowOf(splash).getNextStartedActivity(); // the system's permission screen
            // Robolectric shows no permission screen, so the refusal is delivered by calling
            // onRequestPermissionsResult with the request's own code and permissions.
            splash.onRequestPermissionsResult(asked[0].requestCode, asked[0].requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        }
        follow(splash, RegisterScreen.class);
    }

    @Test
    public void splashRecreatedOnceOnlineStartsTheApp() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline start.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Built through a controller rather than launch() so the same activity can be recreated
        // once the network is back.
        org.robolectric.android.controller.ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitForDialog(splash.get().getString(R.string.not_connectivity));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        follow(splash.recreate().get(), RegisterScreen.class);
    }

    @Test
    public void registeredUserFromDeepLinkAcceptsLegalNoticeAndReachesMainScreen() throws Exception {
        registeredUser("34600111222");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://dl.prank.example/goconf"))).setup().get();
        ConfirmActivity confirm = follow(splash, ConfirmActivity.class);
        waitFor("the legal notice", () -> confirm.findViewById(R.id.scroll_text_tyc).isShown());
        ((Button) confirm.findViewById(R.id.confirmButton)).performClick();
        follow(follow(confirm, MainActivity.class), ConfigActivity.class);
        // Accepting the notice must leave firstConfirm true in bromapp_prefs.
        assertEquals(true, confirm.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE).getBoolean("firstConfirm", false));
    }

    @Test
    public void bannedUserReactivatesAndGoesOn() throws Exception {
        registeredUser("34600111222");
        // Marks the server's record for this device as banned before the splash starts.
        server.findUser(Utils.getDID(RuntimeEnvironment.getApplication())).put("banned", true);
        SplashActivity splash = launch();
        waitForDialog(splash.getString(R.string.banned)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow(splash, ConfirmActivity.class);
        // Accepting the banned dialog must clear the flag on the server.
        assertFalse(server.findUser(Utils.getDID(splash)).optBoolean("banned"));
    }

    @Test
    public void startStopsWithItsMessageWhenOfflineOrNotEnabled() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity offline = launch();
        waitForDialog(offline.getString(R.string.not_connectivity));
        // Offline, the splash must stop before creating the user or starting any screen.
        assertNull(server.findUser(Utils.getDID(offline)));
        assertNull(shadowOf(offline).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, a false enabled status must stop the start with notallowed.
        server.status.put("enabled", false);
        SplashActivity disabled = launch();
        waitForDialog(disabled.getString(R.string.notallowed));
        assertNull(shadowOf(disabled).getNextStartedActivity());
    }
}
