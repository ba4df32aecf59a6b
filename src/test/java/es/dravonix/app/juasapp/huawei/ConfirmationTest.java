/*
 * Drives the confirmation screen against the test server from the shared AppTest setup. Each case
 * changes the server's status or user record, builds a fresh ConfirmActivity, and checks which
 * notice appears and whether another screen was started. A blocking notice must leave no started
 * activity, while a stored firstConfirm flag sends the user straight to MainActivity.
 */
package es.dravonix.app.juasapp.huawei;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfirmationTest extends AppTest {

    /**
     * Builds a new, fully set up ConfirmActivity on each call, so every status change is read by a
     * fresh screen.
     */
    private ConfirmActivity confirm() {
        return Robolectric.buildActivity(ConfirmActivity.class).setup().get();
    }

    @Test
    public void maintenanceNewVersionAndBanEachShowTheirNotice() throws Exception {
        registeredUser("34600111222");
        server.status.put("res", "MAINTENANCE");
        ConfirmActivity maintenance = confirm();
        waitForDialog(maintenance.getString(R.string.maintenaceNotice));
        assertNull(shadowOf(maintenance).getNextStartedActivity());

        server.status.put("res", "OK").put("version", 274);
        ConfirmActivity update = confirm();
        waitForDialog(update.getString(R.string.versionNotice));
        assertNull(shadowOf(update).getNextStartedActivity());

        // Dropping the version to 273 clears the update notice, so the banned flag alone decides
        // the third dialog.
        server.status.put("version", 273);
        server.findUser(Utils.getDID(RuntimeEnvironment.getApplication())).put("banned", true);
        ConfirmActivity banned = confirm();
        waitForDialog(banned.getString(R.string.banned));
        assertNull(shadowOf(banned).getNextStartedActivity());
    }

    @Test
    public void userWhoAcceptedBeforeGoesStraightToMainScreen() throws Exception {
        registeredUser("34600111222");
        RuntimeEnvironment.getApplication().getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("firstConfirm", true).commit();
        follow(confirm(), MainActivity.class);
    }
}
