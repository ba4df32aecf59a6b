/*
 * Drives the phone-number registration screen end to end against the test server. Each test puts a
 * register_adr mode into the server status, launches the app and follows it to RegisterScreen,
 * then fills the country picker and the number. The outcome is checked by the msisdn tag the
 * server stores for this device. The SMS code is read from the log under the PhoneAuthStandIn tag.
 * The missed-call code is read from the last message on the StubServer java.util.logging logger.
 * The answered call is played by cycling the shown activity through pause and resume.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.hbb20.CountryCodePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTest {

    /**
     * Puts the mode into server.status before launching, then returns only once the number field
     * is inflated, so callers can fill it at once.
     */
    private RegisterScreen phoneScreen(String mode) throws Exception {
        server.status.put("register_adr", mode);
        RegisterScreen register = follow(launch(), RegisterScreen.class);
        waitFor("the phone form", () -> register.findViewById(R.id.usernameET) != null);
        return register;
    }

    /** The person picks Spain in the country picker and asks for a code for this number. */
    private static void askCodeFor(RegisterScreen register, String number) {
        ((CountryCodePicker) register.findViewById(R.id.countrycodepicker)).setCountryForNameCode("ES");
        ((EditText) register.findViewById(R.id.usernameET)).setText(number);
        register.findViewById(R.id.siguienteBtn).performClick();
        // The confirmation dialog is looked up by the number it shows, and its positive button
        // sends the request.
        waitForDialog(number).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Asks for the SMS code and reads it from the message the sign-in stand-in logs in place of the SMS. */
    private static String smsCodeFor(RegisterScreen register, String number) {
        askCodeFor(register, number);
        waitFor("the code form", () -> register.findViewById(R.id.codigoET6) != null);
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthStandIn");
        // Takes the newest entry for the tag and drops everything up to and including "code ", so
        // a message ending in "code 482913" gives "482913". An empty log list makes get(-1) throw.
        return sms.get(sms.size() - 1).msg.replaceAll(".*code ", "");
    }

    /**
     * Writes one character per code box in order, then submits. A code longer than six characters
     * overruns the fields array and throws, and a shorter one leaves the later boxes untouched.
     */
    private static void typeCode(RegisterScreen register, String code) {
        int[] fields = {R.id.codigoET1, R.id.codigoET2, R.id.codigoET3, R.id.codigoET4, R.id.codigoET5, R.id.codigoET6};
        for (int i = 0; i < code.length(); i++) {
            ((EditText) register.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
        register.findViewById(R.id.button_continue).performClick();
    }

    /**
     * Finds this device's user on the server by its device id and returns the msisdn tag, or an
     * empty string when that tag is absent.
     */
    private String msisdnOnServer() throws Exception {
        return server.findUser(Utils.getDID(org.robolectric.RuntimeEnvironment.getApplication())).getJSONObject("tags").optString("msisdn");
    }

    @Test
    public void smsCodeRegistersThePhoneAndOpensConfirmation() throws Exception {
        RegisterScreen register = phoneScreen("sms");
        String code = smsCodeFor(register, "600111222");
        typeCode(register, code);
        follow(register, ConfirmActivity.class);
        assertTrue(msisdnOnServer().endsWith("600111222"));
    }

    @Test
    public void wrongSmsCodeAndEmptyOrRefusedNumberShowTheirWarnings() throws Exception {
        RegisterScreen register = phoneScreen("sms");
        // Submitting with the number left empty must raise no_phone_register, and the number "12"
        // is then expected to be refused with nohasidoposibleobtenerelcodigo.
        register.findViewById(R.id.siguienteBtn).performClick();
        waitForDialog(register.getString(R.string.no_phone_register));
        askCodeFor(register, "12");
        waitForDialog(register.getString(R.string.nohasidoposibleobtenerelcodigo)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String code = smsCodeFor(register, "600111222");
        // Changes only the first digit so the code is surely wrong: "123456" becomes "923456", and
        // a code starting with 9 gets 0 instead.
        typeCode(register, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        waitForDialog(register.getString(R.string.solicitar_codigo_otra_vez));
        // A wrong code must start no screen and must leave the server's msisdn empty.
        assertNull(shadowOf(register).getNextStartedActivity());
        assertEquals("", msisdnOnServer());
    }

    @Test
    public void missedCallCodeRegistersThePhone() throws Exception {
        // One-slot array so the anonymous handler can store into it; it keeps only the latest
        // message logged on the StubServer logger.
        String[] calls = new String[1];
        Handler listener = new Handler() {
            @Override
            public void publish(LogRecord record) {
                calls[0] = record.getMessage();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("StubServer").addHandler(listener);
        RegisterScreen missed = phoneScreen("rmc_call");
        askCodeFor(missed, "600333444");
        // Waits for both the missed-call form and a logged message, since the code is read from
        // that message.
        waitFor("the missed call form", () -> missed.findViewById(R.id.missed_call_sms_text) != null && calls[0] != null);
        // The code is the message's last three characters, so only the first three boxes are
        // filled.
        typeCode(missed, calls[0].substring(calls[0].length() - 3));
        follow(missed, ConfirmActivity.class);
        assertTrue(msisdnOnServer().endsWith("600333444"));
        Logger.getLogger("StubServer").removeHandler(listener);
    }

    @Test
    public void answeredCallRegistersThePhone() throws Exception {
        RegisterScreen call = phoneScreen("rcall");
        askCodeFor(call, "600555666");
        waitFor("the call form", () -> call.findViewById(R.id.call_sms_text) != null);
        // The person takes the call, then comes back to the app.
        shown.pause().stop().restart().start().resume();
        follow(call, ConfirmActivity.class);
        assertTrue(msisdnOnServer().endsWith("600555666"));
    }

    @Test
    public void skipRegistersTheSkipNumberAndHelpOpensHelp() throws Exception {
        RegisterScreen register = phoneScreen("sms");
        register.findViewById(R.id.helpButton).performClick();
        // getNextStartedActivity gives null when the click started nothing, and this chain then
        // fails with an exception rather than an assertion message.
        assertEquals(HelpActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        register.onBackPressed();
        // The negative button on the leave-registration question keeps the screen open.
        waitForDialog(register.getString(R.string.deseassalirregistro)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(register.isFinishing());

        // The server no longer knows the user: the lookup fails, and the user is told and may try again.
        post("/lua/bromapp/user/delete_user", new JSONObject().put("did", Utils.getDID(register)));
        register.findViewById(R.id.saltarBtn).performClick();
        waitForDialog(register.getString(R.string.avisoSaltarRegistro)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialog(register.getString(R.string.server_problem)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the loading dialog to go", () -> !register.loadingFragment.isAdded());

        // The second skip runs after registeredUser(null) and must reach ConfirmActivity, and the
        // server then holds exactly the msisdn asserted below.
        registeredUser(null);
        register.findViewById(R.id.saltarBtn).performClick();
        waitForDialog(register.getString(R.string.avisoSaltarRegistro)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow(register, ConfirmActivity.class);
        assertEquals("5555555555f", msisdnOnServer());
    }
}
