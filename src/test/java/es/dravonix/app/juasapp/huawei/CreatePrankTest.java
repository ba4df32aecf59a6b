/*
 * Exercises prank creation from end to end: it fills CreateTaskActivity's fields, presses create,
 * follows the next screen, and then reads back through pranks() what the test server stored for
 * this device's user. The cases cover the refused paths (no number, no credit), the result
 * screen's recording download and notification, the AI and Mexican variants of the form, the
 * contacts privacy prompt, and the one-time notification permission dialog. Server state set in
 * one step carries into the screens built after it within the same test.
 */
package es.dravonix.app.juasapp.huawei;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreatePrankTest extends AppTest {

    /**
     * Finds the user by the device id Utils.getDID reports and returns that user's tasks as the
     * server holds them, read again on every call.
     */
    private List<JSONObject> pranks() {
        return server.tasksOf(server.findUser(Utils.getDID(org.robolectric.RuntimeEnvironment.getApplication())));
    }

    @Test
    public void prankWithCreditIsScheduledAndShowsItsResult() throws Exception {
        CreateTaskActivity create = prankScreen();
        // Before any input, the recording option is drawn from the checkgrabaron drawable, and the
        // prank below is expected to carry rec as true.
        assertEquals(R.drawable.checkgrabaron, shadowOf(create.findViewById(R.id.checkGrabar).getBackground()).getCreatedFromResId());
        ((EditText) create.findViewById(R.id.editTextPhoneNumber)).setText("+34 600 999 888");
        ((EditText) create.findViewById(R.id.editTextPhoneName)).setText("Pepe");
        create.findViewById(R.id.buttonCreateTask).performClick();
        CreateTaskResultActivity result = follow(create, CreateTaskResultActivity.class);
        assertEquals(create.getString(R.string.compra_realizada_con_exito), ((TextView) result.findViewById(R.id.textSup)).getText().toString());
        assertEquals(1, pranks().size());
        // The typed +34 600 999 888 must reach the server as 0034600999888: the plus becomes 00
        // and the spaces are dropped.
        assertEquals("0034600999888", pranks().get(0).optString("dst"));
        assertTrue(pranks().get(0).optBoolean("rec"));
        // Creating one prank leaves the account at 2 credits.
        assertEquals(2, server.findUser(Utils.getDID(create)).optInt("credit"));
    }

    @Test
    public void withoutCreditOrNumberThePrankIsRefused() throws Exception {
        CreateTaskActivity create = prankScreen();
        create.findViewById(R.id.buttonCreateTask).performClick();
        // With no number typed, create is refused with the invalidPhone dialog, and dismissing
        // that dialog must not open any screen.
        waitForDialog(create.getString(R.string.invalidPhone)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(null, shadowOf(create).getNextStartedActivity());

        // A server-side credit change only shows on a screen built afterwards, so a new prank
        // screen is opened and its credit line is awaited before create is pressed.
        server.findUser(Utils.getDID(create)).put("credit", 0);
        CreateTaskActivity noCredit = prankScreen();
        waitFor("no credit", () -> ((TextView) noCredit.findViewById(R.id.txtCreditRec)).getText().toString().equals(String.format(noCredit.getString(R.string.creditos), 0)));
        ((EditText) noCredit.findViewById(R.id.editTextPhoneNumber)).setText("600999888");
        noCredit.findViewById(R.id.buttonCreateTask).performClick();
        // Without credit, the noCredit dialog's negative button leads to the purchase screen, and
        // no task reaches the server.
        waitForDialog(noCredit.getString(R.string.noCredit)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        follow(noCredit, ComprasAndroidActivity.class);
        assertEquals(0, pranks().size());
    }

    @Test
    public void resultScreenDownloadsTheRecordingOnceTheServerHasIt() throws Exception {
        // With no recording delay on the server, the result screen can find the recording at once.
        server.recordingDelayMs = 0;
        CreateTaskActivity create = prankScreen();
        ((EditText) create.findViewById(R.id.editTextPhoneNumber)).setText("600999888");
        create.findViewById(R.id.buttonCreateTask).performClick();
        CreateTaskResultActivity result = follow(create, CreateTaskResultActivity.class);
        String id = pranks().get(0).optString("_id");
        DownloadManager downloads = (DownloadManager) result.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor("the recording's download", () -> shadowOf(downloads).getRequestCount() == 1);
        // Queued downloads are completed only here, after the single request was seen, so the
        // notification and the stored flags below depend on this step.
        completeDownloads();
        NotificationManager notifications = (NotificationManager) result.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the joke-ready notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        assertTrue(result.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE).getBoolean("descargado" + id, false));
        // Once the recording is downloaded, descargado plus the prank's id is set and the
        // arrayGrabaciones set is left empty; the server then sets rmv on its copy.
        assertTrue(result.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE).getStringSet("arrayGrabaciones", null).isEmpty());
        waitFor("the server to drop its copy", () -> pranks().get(0).optBoolean("rmv"));
    }

    @Test
    public void aiPrankSendsTheNameMexicoOffersTheLandlineBoxAndContactsAskOnce() throws Exception {
        CreateTaskActivity ai = prankScreen(2);
        // prankScreen(2) yields the form with the name box shown and the landline box hidden.
        assertEquals(View.VISIBLE, ai.findViewById(R.id.containerTTS).getVisibility());
        assertEquals(View.GONE, ai.findViewById(R.id.checkboxLayout).getVisibility());
        ((EditText) ai.findViewById(R.id.editTextName)).setText("Luis");
        ((EditText) ai.findViewById(R.id.editTextPhoneNumber)).setText("600999888");
        ai.findViewById(R.id.buttonCreateTask).performClick();
        follow(ai, CreateTaskResultActivity.class);
        // The typed name Luis is sent inside the greeting stored as IA_name.
        assertEquals("Hola, ¿hablo con Luis?", pranks().get(0).optString("IA_name"));

        // Setting countryConfig to mx before the next screen is built makes the landline box
        // appear, and checking chkFijo sends landline as true.
        ai.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE).edit().putString("countryConfig", "mx").commit();
        CreateTaskActivity mexico = prankScreen(0);
        assertEquals(View.VISIBLE, mexico.findViewById(R.id.checkboxLayout).getVisibility());
        ((CheckBox) mexico.findViewById(R.id.chkFijo)).setChecked(true);
        ((EditText) mexico.findViewById(R.id.editTextPhoneNumber)).setText("5512345678");
        mexico.findViewById(R.id.buttonCreateTask).performClick();
        follow(mexico, CreateTaskResultActivity.class);
        assertTrue(pranks().get(0).optBoolean("landline"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Even with READ_CONTACTS granted, the first press shows the privacy notice, whose
        // checkbox must be ticked before the positive button leads to the ACTION_PICK picker.
        mexico.findViewById(R.id.buttonContactos).performClick();
        AlertDialog privacy = waitForDialog(mexico.getString(R.string.contact_privacy_announce));
        ((CheckBox) findCheckBox(privacy.getWindow().getDecorView())).setChecked(true);
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the contact picker", () -> {
            Intent next = shadowOf(mexico).getNextStartedActivity();
            return next != null && Intent.ACTION_PICK.equals(next.getAction());
        });
        // The second press opens the picker straight away, with no notice in between.
        mexico.findViewById(R.id.buttonContactos).performClick();
        Intent again = shadowOf(mexico).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, again.getAction());
    }

    @Test
    public void resultScreenAsksOnceForTheNotificationPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // These extras stand for a successful prank, so the result screen can be built directly;
        // the same Intent is used for both screens.
        Intent done = new Intent().putExtra("ok", true).putExtra("textosup", "OK").putExtra("textoinf", "OK").putExtra("idLlamada", "x");
        CreateTaskResultActivity first = Robolectric.buildActivity(CreateTaskResultActivity.class, done).setup().get();
        waitForDialog(first.getString(R.string.forceNotifsMessage));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shown.dismiss();
        Robolectric.buildActivity(CreateTaskResultActivity.class, done).setup();
        waitFor("the second screen", () -> true);
        // The latest dialog is still the dismissed one, which shows that the second screen did not
        // ask again.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == shown);
    }

    /**
     * Searches depth first in child order and returns the first CheckBox it finds, or null when
     * the tree holds none.
     */
    private static View findCheckBox(View view) {
        if (view instanceof CheckBox) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findCheckBox(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
