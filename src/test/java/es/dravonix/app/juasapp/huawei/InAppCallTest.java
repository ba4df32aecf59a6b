/*
 * Runs in-app calls against a VoiceGatewayStub that each test starts fresh and whose url is
 * published through the juasapp.voicegateway system property before any screen is built. Calls
 * reach DialerActivity either from the prank form, when the server sets join_adr, or directly from
 * an Intent carrying Numero, idLlamada and isRec. A call counts as established once the timer text
 * leaves 00:00, and as ended once the dialer is finishing.
 */
package es.dravonix.app.juasapp.huawei;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import es.dravonix.app.juasapp.R;
import stubs.server.VoiceGatewayStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppCallTest extends AppTest {
    private VoiceGatewayStub gateway;

    @Before
    public void startGateway() {
        gateway = new VoiceGatewayStub(0);
        gateway.start();
        System.setProperty("juasapp.voicegateway", gateway.url());
        // Microphone access is granted for every test here, so a test about a refusal has to deny
        // it again itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stopGateway() throws Exception {
        // The gateway is stopped after each test, so the next test starts its own.
        gateway.stop();
    }

    private static boolean established(DialerActivity dialer) {
        // textView2 reads 00:00 until the call connects, so any other text counts as established.
        return !"00:00".equals(((TextView) dialer.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void joinPrankPlacesTheCallThatMutesSwitchesSpeakerAndHangsUp() throws Exception {
        server.status.put("join_adr", true);
        CreateTaskActivity create = prankScreen();
        ((EditText) create.findViewById(R.id.editTextPhoneNumber)).setText("600999888");
        create.findViewById(R.id.buttonCreateTask).performClick();
        DialerActivity dialer = follow(create, DialerActivity.class);
        // The prank reaches the dialer with a non-empty idLlamada, and while the call runs a
        // download is requested from the server's /f/stage/temp/ path.
        assertFalse(dialer.getIntent().getStringExtra("idLlamada").isEmpty());
        waitFor("the call to be established", () -> established(dialer));
        DownloadManager downloads = (DownloadManager) dialer.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString().startsWith(server.baseUrl() + "/f/stage/temp/"));

        // Mute is read from the static DialerActivity.call, and each press of the speaker button
        // toggles the AudioManager's speakerphone.
        dialer.findViewById(R.id.mute).performClick();
        assertTrue(DialerActivity.call.isAudioMuted());
        AudioManager audio = (AudioManager) dialer.getSystemService(Context.AUDIO_SERVICE);
        dialer.findViewById(R.id.speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        dialer.findViewById(R.id.speaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        dialer.findViewById(R.id.imageButtonEndCall).performClick();
        waitFor("the call to end", dialer::isFinishing);
    }

    @Test
    public void callEndsWhenTheFarEndHangsUpOrTheGatewayFailsIt() {
        Intent call = new Intent().putExtra("Numero", "698123456").putExtra("idLlamada", "call1").putExtra("isRec", false);
        DialerActivity hungUp = Robolectric.buildActivity(DialerActivity.class, call).setup().get();
        waitFor("the call to be established", () -> established(hungUp));
        // hangUpAll acts as the far end hanging up, which must close the dialer.
        gateway.hangUpAll();
        waitFor("the call to end", hungUp::isFinishing);

        // putExtra changes the same Intent, so the second call keeps idLlamada call1 but dials
        // nobody, which the gateway fails before the timer ever moves.
        DialerActivity failed = Robolectric.buildActivity(DialerActivity.class, call.putExtra("Numero", "nobody")).setup().get();
        waitFor("the failed call to end", failed::isFinishing);
        assertFalse(established(failed));
    }

    @Test
    public void refusedMicrophoneOffersTheSettingsInsteadOfTheCall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        server.status.put("join_adr", true);
        CreateTaskActivity create = prankScreen();
        ((EditText) create.findViewById(R.id.editTextPhoneNumber)).setText("600999888");
        create.findViewById(R.id.buttonCreateTask).performClick();
        waitFor("the microphone request", () -> shadowOf(create).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(create).getLastRequestedPermission();
        // The denial is fed back by hand because Robolectric records the permission request but
        // does not answer it; easypermissions then opens its settings dialog holder instead of
        // placing the call.
        create.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        Intent next = shadowOf(create).getNextStartedActivity();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), next.getComponent().getClassName());
    }
}
