/*
 * Runs phone-number registration in one of three modes picked from a status that DataStore
 * returns: Firebase SMS verification, a missed call whose caller digits the user types back, or an
 * incoming call. The activity first shows the number-entry screen. Once the user confirms the
 * number, processSms, processMissedCall or processCall starts the matching flow and swaps the
 * content view to a code screen or a call screen. Verified paths, and several fallback paths, end
 * in userRegister, which saves the device and tags on the server, stores the number in preferences
 * and opens ConfirmActivity. Fields such as user, countryCode, mode_login, mVerificationId,
 * chosen_cli and codeSent are shared between UI callbacks and the background threads each flow
 * starts.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hbb20.CountryCodePicker;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.dao.UserDAO;
import es.dravonix.app.juasapp.huawei.fragments.LoadingFragment;
import es.dravonix.app.juasapp.huawei.network.Request;
import es.dravonix.app.juasapp.huawei.user.MyUserEntity;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Actividad donde se lanza el registro de usuario
 *
 *
 */


public class RegisterScreen extends AppCompatActivity {
    /**
     * Log tag passed to every Log.d and Log.w call in the class.
     */
    private final static String TAG = "RegisterScreen";

    /**
     * Picker on the number-entry layout. It must be looked up again each time layout_register
     * inflates that layout, because setContentView replaces all views and the old reference would
     * point at a detached picker.
     */
    CountryCodePicker countryCodePicker;

    /**
     * A single non-cancelable loading dialog reused by showLoading and hideLoading. Both check
     * isAdded before acting on it, and it is built in onCreate before any other method can use it.
     */
    LoadingFragment loadingFragment;
    /** The code screen's 90-second countdown; cancelled when that screen is left. */
    CountDownTimer codeCountdown;

    /**
     * Verification ID handed over by Firebase in onCodeSent. authenticateRegister pairs it with
     * the typed code to build the SMS credential, and it stays empty until a code has been sent.
     */
    String mVerificationId = "";
    /**
     * Resend token delivered together with the verification ID in onCodeSent; it is null until
     * that callback runs.
     */
    PhoneAuthProvider.ForceResendingToken mResendToken = null;
    /**
     * Full number with the dialling code prefixed and no plus sign. For example, picker code 44
     * and typed digits 123 give 44123. processSms adds the plus only when it calls Firebase.
     */
    String user = "";
    /**
     * Numeric dialling code read from the picker on each Next tap, with no plus sign. It is
     * attached to most analytics events as Register_Country.
     */
    String countryCode = "";

    /**
     * Country name code from the picker, captured alongside countryCode on each Next tap.
     */
    String countryNameCode = "";
    /**
     * Starts false and is only ever set to true in this class, so once any SMS callback sets it,
     * it stays set for the life of the activity.
     */
    boolean codeSent = false;
    /**
     * Starts true. While it is true, userRegister updates the server tags and sends the per-mode
     * success event.
     */
    boolean updatetags = true;

    /**
     * Caller number returned by the server ('mask' in the missed-call reply, 'cli' in the call
     * reply) and formatted into the advice text. It survives recreation through
     * onSaveInstanceState and onRestoreInstanceState.
     */
    String chosen_cli = "";

    /**
     * Last layout passed to the overridden setContentView. onBackPressed compares it with
     * register_activity to choose between the exit dialog and returning to the phone screen.
     */
    private int layoutId;

    //mode_login 0: login sms, 1: login missed call, 2: login llamada
    private int mode_login = 0;


    /**
     * True from onCreate until the first onResume. This lets onResume skip the call-login check on
     * the initial resume and run it only when the user comes back later.
     */
    private boolean from_oncreate = false;

    /**
     * Shows an informational dialog only when Utils reports no network. It does not stop the rest
     * of onCreate, so the status request and the layout still proceed.
     */
    private void showAlertNetwork(){
        if(!Utils.isNetworkAvailable(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.cancelled)
                    .setMessage(R.string.not_connectivity)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Builds the loading dialog first because showLoading and hideLoading read it without a null
     * check. No layout is set here: the status callback sets mode_login, sends the per-mode screen
     * event, and only then applies layout_register through runOnUiThread, so the view work lands
     * on the UI thread whatever thread DataStore calls back on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingFragment = new LoadingFragment();
        loadingFragment.setCancelable(false);
        showAlertNetwork();
        DataStore.get_status(this, status -> {
            String res = status.getRegister();
            // Maps the register value to mode_login, ignoring case. 'rmc_call' gives 1, 'rcall'
            // gives 2, and any other string, including unknown ones, gives 0, the SMS flow.
            if (res.equalsIgnoreCase("rmc_call")) {//Login por missed call
                mode_login = 1;
                Utils.sendEventAnalytics(RegisterScreen.this, "MissedCallLogin_PhoneScreen");
            } else if (res.equalsIgnoreCase("rcall")) {//Login por llamada
                mode_login = 2;
                Utils.sendEventAnalytics(RegisterScreen.this, "CallLogin_PhoneScreen");
            } else {//login por SMS
                mode_login = 0;
                Utils.sendEventAnalytics(RegisterScreen.this, "SmsLogin_PhoneScreen");
            }
            runOnUiThread(this::layout_register);
        });
        // Set synchronously before onCreate returns, so it is already true when the first onResume
        // runs; onResume then clears it.
        from_oncreate = true;
    }

    /**
     * Builds an event with Register_Country and Register_User, and adds Error_Message only when
     * errorMessage is non-null. A JSON failure is recorded in Crashlytics instead of thrown, so
     * the calling flow carries on either way.
     */
    private void sendAnalyticsEvent(String key, String countryCode, String user, String errorMessage) {
        try {
            JSONObject eventParamsJson = new JSONObject();
            eventParamsJson.put("Register_Country", countryCode);
            eventParamsJson.put("Register_User", user);
            if (errorMessage != null){
                eventParamsJson.put("Error_Message", errorMessage);
            }
            Utils.sendEventAnalyticsWithParams(RegisterScreen.this, key, eventParamsJson);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Dismisses only when the dialog is attached and the activity is not finishing.
     * dismissAllowingStateLoss lets it go even after instance state has been saved, and any
     * exception is recorded rather than thrown.
     */
    private void hideLoading(){
        if (loadingFragment.isAdded() && !isFinishing()) {
            try {
                loadingFragment.dismissAllowingStateLoss();
            }
            catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Shows the dialog with no tag, and only when it is not already added and the activity is
     * alive. Failures such as a state-loss exception are recorded instead of crashing the caller.
     */
    private void showLoading(){
        if (!loadingFragment.isAdded() && !isFinishing()){
            try {
                loadingFragment.show(getSupportFragmentManager(), null);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     *
     * Pantalla donde el usuario introduce su número de teléfono
     *
     */
    private void layout_register() {
        // Stops the code screen's countdown when coming back to the phone screen. Otherwise its
        // ticks and its onFinish analytics event and button change would still run for views that
        // are no longer shown.
        if (codeCountdown != null) {
            codeCountdown.cancel();
        }

        // Goes through the overridden setContentView, so layoutId becomes register_activity here,
        // which is the value onBackPressed tests.
        setContentView(R.layout.register_activity);
        countryCodePicker = (CountryCodePicker)findViewById(R.id.countrycodepicker);
        initCountryPicker();

        // Underlined skip link. It opens showSkipPopup, whose accept button calls userRegister
        // with the fixed string "5555555555f" instead of a typed number.
        TextView textviewButton = (TextView) findViewById(R.id.saltarBtn);
        SpannableString content = new SpannableString(getString(R.string.avisoSaltarRegistroTitle));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textviewButton.setText(content);
        textviewButton.setMovementMethod(LinkMovementMethod.getInstance());
        textviewButton.setLinkTextColor(Color.BLUE);
        textviewButton.setOnClickListener(view -> showSkipPopup(RegisterScreen.this,  getString(R.string.avisoSaltarRegistro)));

        // Help link that logs a phone-screen help event and opens HelpActivity. It leaves this
        // activity and its current layout in place.
        TextView textviewButton2 = (TextView) findViewById(R.id.helpButton);
        SpannableString content2 = new SpannableString(getString(R.string.helpAndSuggestions));
        content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
        textviewButton2.setText(content2);
        textviewButton2.setMovementMethod(LinkMovementMethod.getInstance());
        textviewButton2.setLinkTextColor(Color.BLUE);
        textviewButton2.setOnClickListener(view -> {
            Utils.sendEventAnalytics(RegisterScreen.this, "HelpLogin_PhoneScreen");
            startActivity(new Intent().setClass(RegisterScreen.this, HelpActivity.class));
        });

        // The number is read when Next is tapped, not when the layout is built, so any edits made
        // before the tap are included.
        Button siguiente = (Button) findViewById(R.id.siguienteBtn);
        siguiente.setOnClickListener(view -> {
            EditText usename = (EditText) findViewById(R.id.usernameET);
            user = usename.getText().toString();
            Utils.cerrarTeclado(RegisterScreen.this, usename);

            countryCode = countryCodePicker.getSelectedCountryCode();
            countryNameCode = countryCodePicker.getSelectedCountryNameCode();

            // Empty input takes the else branch: a warning popup plus a per-mode PhoneEmpty event.
            // No field other than user, countryCode and countryNameCode changes, and no flow
            // starts.
            if(user != null && !user.isEmpty()) {

                // Se antepone el prefijo del país al número
                user = countryCode + user;

                // desc starts as the call text and the switch sets it per mode. String.format then
                // fills the full number into the resource's format argument, e.g. 44123 for code
                // 44 and digits 123.
                String desc = getString(R.string.avisoSolicitudPin_call);
                try {
                    JSONObject eventParamsJson = new JSONObject();
                    eventParamsJson.put("Register_User", user);
                    eventParamsJson.put("Register_Country", countryCode);

                    switch (mode_login) {
                        case 0:
                            desc = getString(R.string.avisoSolicitudPin1);
                            Utils.sendEventAnalyticsWithParams(RegisterScreen.this, "SmsCallLogin_PhoneNext", eventParamsJson);
                            break;
                        case 1:
                            desc = getString(R.string.avisoSolicitudPin_call);
                            Utils.sendEventAnalyticsWithParams(RegisterScreen.this, "MissedCallLogin_PhoneNext", eventParamsJson);
                            break;
                        case 2:
                            desc = getString(R.string.avisoSolicitudPin_call);
                            Utils.sendEventAnalyticsWithParams(RegisterScreen.this, "CallLogin_PhoneNext", eventParamsJson);
                            break;
                        default:
                            // mode_login is only assigned 0, 1 or 2 in this class, so the shown
                            // code never takes this branch. If it were taken, the exception would
                            // escape, because the catch below handles only JSONException.
                            throw new IllegalArgumentException("Invalid modeLogin value: " + mode_login);
                    }
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // Only the confirm dialog's positive button starts a flow; cancelling leaves the
                // user on the phone screen with the prefixed number already stored in user.
                showCheckNumberPopup(RegisterScreen.this, String.format(desc, user), user);
            }else{
                showPopupWarning(RegisterScreen.this, getString(R.string.no_phone_register));
                try {
                    JSONObject eventParamsJson2 = new JSONObject();
                    eventParamsJson2.put("Register_Country", countryCode);
                    String key;
                    // Unlike the Next switch above, this one has no case 2: mode 2 and any other
                    // value fall into the default and log CallLogin_PhoneEmpty.
                    switch (mode_login) {
                        case 0:
                            key = "SmsLogin_PhoneEmpty";
                            break;
                        case 1:
                            key = "MissedCallLogin_PhoneEmpty";
                            break;
                        default:
                            key = "CallLogin_PhoneEmpty";
                            break;
                    }
                    Utils.sendEventAnalyticsWithParams(RegisterScreen.this, key, eventParamsJson2);
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        });
    }

    /**
     * Finds the picker language whose code equals the device language code, e.g. 'es' from a
     * Spanish locale, and stops at the first match. With no match the picker falls back to
     * English. The view lookup repeats the one layout_register just did, so the method also works
     * on its own.
     */
    private void initCountryPicker() {
        countryCodePicker = findViewById(R.id.countrycodepicker);
        String deviceLanguage = Locale.getDefault().getLanguage();

        CountryCodePicker.Language selectedLanguage = null;

        for (CountryCodePicker.Language language : CountryCodePicker.Language.values()) {
            if(language != null && language.getCode().equals(deviceLanguage)){
                selectedLanguage = language;
                break;
            }
        }

        if (selectedLanguage != null){
            countryCodePicker.changeDefaultLanguage(selectedLanguage);
        }else{
            countryCodePicker.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
        }
    }

    /**
     * Builds the confirmation dialog on the UI thread. Its positive button dispatches to the flow
     * that matches mode_login; its negative button only closes it. The dialog is not shown while
     * the activity is finishing, and a builder failure is recorded and the loading dialog
     * dismissed.
     */
    private void showCheckNumberPopup(Context context, String text, String phoneNumber){
        runOnUiThread(() -> {
            try{
                QustomDialogBuilderOKCancel builder = new QustomDialogBuilderOKCancel(context)
                        .setTitle(context.getString(R.string.compruebatunumero))
                        .setMessage(text)
                        .setCustomView(R.layout.qustom_dialog_layout, context);

                builder.setPositiveButton(context.getString(R.string.aceptar), (dialog, which) -> {
                    // Clears any visible loading dialog before the chosen flow starts its own
                    // request.
                    hideLoading();
                    if (mode_login == 1) {
                        processMissedCall(phoneNumber);
                    } else if (mode_login == 2) {
                        processCall(phoneNumber);
                    } else if (mode_login == 0) {
                        processSms(phoneNumber);
                    }
                });
                builder.setNegativeButton(context.getString(R.string.cancelarRegistro), (dialog, which) -> {
                });
                if (!RegisterScreen.this.isFinishing()) {
                    builder.show();
                }
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                hideLoading();
            }
        });
    }

    /**
     *
     * Solicita a Firebase la verificación del número por SMS
     *
     */
    private void processSms(String phoneNumber){
        // Firebase verification callbacks. onCodeSent moves to the six-digit code screen;
        // onVerificationCompleted signs in without the user typing; onVerificationFailed reports
        // the error and shows a warning. All three read fields such as countryCode and user, which
        // were set by the Next tap.
        PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneAuthCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {
                // The SMS auto-retrieval timeout has expired.
                // The user needs to manually enter the code.
                super.onCodeAutoRetrievalTimeOut(verificationId);
            }

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verificaiton without
                //     user action.
                Log.d(TAG, "onVerificationCompleted");
                // codeSent is set only when the credential carries an SMS code. That flag is
                // what makes userRegister post check_code_firebase.
                if(credential.getSmsCode() != null && !credential.getSmsCode().isEmpty()){
                    codeSent = true;
                }

                Log.d(TAG, "onVerificationCompleted");
                // Instant or auto-retrieved credentials go straight to sign-in, bypassing the code
                // screen's continue button.
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.w(TAG, "onVerificationFailed", e);

                // Sends the exception's localized message as Error_Message, together with the
                // number passed in, before the warning popup appears.
                sendAnalyticsEvent("SmsCallLogin_Error", countryCode, phoneNumber, e.getLocalizedMessage());

                showPopupWarning(RegisterScreen.this, getString(R.string.nohasidoposibleobtenerelcodigo));
                hideLoading();
            }


            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Log.d(TAG, "onCodeSent:" + verificationId);

                // Save verification ID and resending token so we can use them later
                mVerificationId = verificationId;
                mResendToken = token;
                codeSent = true;

                // Replaces the view with the code screen and starts its 90-second countdown, so
                // the code screen is shown only after Firebase confirms the code was sent.
                layout_code();

                hideLoading();
            }
        };
        // Sets Firebase's language code to the device language so the verification message matches
        // the app's locale; the null checks only guard this call.
        if(Locale.getDefault() != null && Locale.getDefault().getLanguage() != null && FirebaseAuth.getInstance() != null) {
            FirebaseAuth.getInstance().setLanguageCode(Locale.getDefault().getLanguage());
        }
        // Firebase receives the number with a leading plus, e.g. user 44123 becomes +44123. The
        // 90-second timeout matches the code screen's countdown, and passing the activity binds
        // the callbacks to its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                "+" + phoneNumber,        // Phone number to verify
                90,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                phoneAuthCallbacks);        // OnVerificationStateChangedCallbacks

        Log.w(TAG, "verifyPhoneNumber "+ phoneNumber);
    }

    /**
     * Code-entry screen for the SMS flow: six single-character fields, a continue button and a
     * countdown that turns the button into a new-request link when it ends.
     */
    private void layout_code(){
        setContentView(R.layout.register_activity_code);

        TextView textviewButton = (TextView) findViewById(R.id.helpButton);
        SpannableString content = new SpannableString(getString(R.string.helpAndSuggestions));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textviewButton.setText(content);
        textviewButton.setMovementMethod(LinkMovementMethod.getInstance());
        textviewButton.setLinkTextColor(Color.BLUE);
        textviewButton.setOnClickListener(view -> {
            Utils.sendEventAnalytics(RegisterScreen.this, "HelpSmsLogin_PhoneScreen");
            startActivity(new Intent().setClass(RegisterScreen.this, HelpActivity.class));
        });

        // Shows the full prefixed number so the user can see which number the code was sent to.
        TextView textphone = (TextView) findViewById(R.id.textview_phone);
        textphone.setText(user);

        Utils.sendEventAnalytics(RegisterScreen.this, "SmsLogin_TextScreen");
        // Campo del código: Se ponen 6 campos con 1 carácter cada uno y al escribir se pasa al siguiente automáticamente
        List< EditText > etList;
        final EditText et1, et2, et3, et4, et5, et6;
        et1 = (EditText) findViewById(R.id.codigoET1);
        et2 = (EditText) findViewById(R.id.codigoET2);
        et3 = (EditText) findViewById(R.id.codigoET3);
        et4 = (EditText) findViewById(R.id.codigoET4);
        et5 = (EditText) findViewById(R.id.codigoET5);
        et6 = (EditText) findViewById(R.id.codigoET6);
        // The list order fixes both the focus order and the order in which the digits are joined
        // into the code.
        etList = Arrays.asList(et1, et2, et3, et4, et5, et6);

        // Each field clears when tapped. When a field holds one character, the keyboard opens on
        // the next field. The last field, index 5, has nextIndex 6, equal to the list size, so any
        // change there closes the keyboard; e.g. typing into index 2 (nextIndex 3) moves to index
        // 3.
        for(int i = 0; i < etList.size(); i++){
            EditText et =  etList.get(i);
            et.setOnClickListener(view -> {
                et.setText("");
            });
            // Captured per iteration so each watcher knows its own successor; the loop variable i
            // is not effectively final and cannot be used inside the anonymous class.
            final int nextIndex = i + 1;
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Automáticamente abrimos el teclado en el siguiente campo si no estamos en el último
                    if (editable.length() == 1 && nextIndex < etList.size()) {
                        Utils.abrirTeclado(RegisterScreen.this, etList.get(nextIndex));
                    } else if (nextIndex == etList.size()) {
                        Utils.cerrarTeclado(RegisterScreen.this, et);
                    }
                }
            });
        }

        //Ponemos el teclado numérico desde el principio
        Utils.abrirTeclado(RegisterScreen.this, etList.get(0));

        Button button = (Button) findViewById(R.id.button_continue);
        // Joins the fields in list order into one string and clears each one as it is read. A
        // second tap without retyping therefore sends an empty code.
        button.setOnClickListener(view -> {
            final StringBuilder codigo = new StringBuilder();
            for(final EditText et : etList){
                codigo.append(et.getText().toString());
                et.setText("");
            }

            try {
                JSONObject eventParamsJson = new JSONObject();
                eventParamsJson.put("Register_Country", countryCode);
                eventParamsJson.put("Register_User", user);
                eventParamsJson.put("Register_Code", codigo.toString());
                // Register_Code carries the joined code exactly as typed, including an empty
                // string.
                Utils.sendEventAnalyticsWithParams(RegisterScreen.this, "SmsLogin_TextNext", eventParamsJson);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Empty means no field held text; partial input such as fields '1','2','','','',''
            // gives '12', which still goes to authenticateRegister. Fully empty input skips
            // verification and calls userRegister with the fixed string.
            if(codigo.toString().isEmpty()){
                userRegister("5555555555f");
            }else {
                authenticateRegister(codigo.toString());
            }
        });

        // Countdown para el pin
        final TextView countdown = (TextView) findViewById(R.id.countdown);
        // Runs for 90000 ms with 1000 ms ticks, and the label shows whole seconds left, e.g. 45300
        // ms left shows the expiration text followed by ' 45 sec.'. The timer is kept in
        // codeCountdown so layout_register and onDestroy can cancel it.
        codeCountdown = new CountDownTimer(90000, 1000) {
            public void onTick(long millisUntilFinished) {

                String text = getString(R.string.expiration) + String.format(Locale.getDefault()," %d sec.",millisUntilFinished / 1000);
                countdown.setText(text);
            }
            // When time runs out, the continue button is rebound to go back to the phone screen,
            // so a new code can be requested. Digits typed after this are no longer sent.
            public void onFinish() {
                sendAnalyticsEvent("SmsLogin_TextNextCountFinish", countryCode, user, null);
                button.setText(R.string.solicitar_pin);
                button.setOnClickListener(view -> {
                    layout_register();
                });
            }
        }.start();
        // Fin Countdown
    }

    /**
     *
     * Solicita a nuestro servidor el login del usuario por Missed Call
     *
     */
    private void processMissedCall(String phoneNumber){

        // Request body: the device id (from getOriginalDID or getDID, chosen by the Utils flag
        // check) and msisdn, which is the number without a plus. A put failure is recorded and the
        // request is still sent with whatever fields were already set.
        JSONObject auxJsonRegisterNumber = new JSONObject();
        try{
            if (Utils.isFacebookSaved(this)) {
                auxJsonRegisterNumber.put("did", Utils.getOriginalDID(this));
            } else {
                auxJsonRegisterNumber.put("did", Utils.getDID(this));
            }
            auxJsonRegisterNumber.put("msisdn", phoneNumber);
        }
        catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // postRequestCrypt returns the reply directly, so the request runs on a new thread. View
        // changes are posted back through runOnUiThread.
        Thread thread = new Thread(){
            @Override
            public void run() {
                JSONObject result = (JSONObject) Request.postRequestCrypt("/lua/bromapp/user/mcall_register.lua", auxJsonRegisterNumber, RegisterScreen.this);
                String res = "";
                if(result != null) {
                    try {
                        // 'res' and 'mask' are read in one try. If 'res' is missing, res stays
                        // empty and the error branch runs; if only 'mask' is missing, res keeps
                        // its value and chosen_cli is left unchanged.
                        res = result.getString("res");
                        chosen_cli = result.getString("mask");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    hideLoading();

                    // An OK reply, compared ignoring case, shows the missed-call code screen.
                    if (res.equalsIgnoreCase("OK")) {
                        runOnUiThread(RegisterScreen.this::layout_missed_call);
                    } else {

                        String errorString = "";
                        try {
                            errorString = result.getString("error");
                            // A wrong_msisdn error skips verification: userRegister gets the fixed
                            // string instead of the typed number. Any other error, or a reply with
                            // no 'error' field, shows a server-problem popup and returns to the
                            // phone screen.
                            if(errorString.equals("wrong_msisdn")){
                                sendAnalyticsEvent("MissedCallLogin_Wrong", countryCode, phoneNumber, null);
                                userRegister("5555555555f");
                            }else{
                                sendAnalyticsEvent("MissedCallLogin_PhoneNextKO", countryCode, phoneNumber, null);
                                showPopupWarning(RegisterScreen.this, getString(R.string.server_problem));
                                runOnUiThread(RegisterScreen.this::layout_register);
                            }
                        } catch (JSONException e) {
                            sendAnalyticsEvent("MissedCallLogin_PhoneNextKO", countryCode, phoneNumber, e.getLocalizedMessage());
                            showPopupWarning(RegisterScreen.this, getString(R.string.server_problem));
                            runOnUiThread(RegisterScreen.this::layout_register);
                        }
                    }
                }
                else{
                    // No reply at all is logged as its own Null event, then handled like a server
                    // error.
                    String sResponseStatus = "MissedCallLogin_PhoneNextNull";
                    sendAnalyticsEvent(sResponseStatus, countryCode, phoneNumber, null);

                    showPopupWarning(RegisterScreen.this, getString(R.string.server_problem));
                    hideLoading();
                    runOnUiThread(RegisterScreen.this::layout_register);
                }
            }
        };
        thread.start();
    }

    /**
     *
     * Esperar el Missed Call
     *
     *
     */
    private void layout_missed_call(){
        // Missed-call screen: shows the number, puts chosen_cli into the advice text when present,
        // and collects three characters. With no chosen_cli, the layout's own advice text stays.
        setContentView(R.layout.register_activity_missed_call);

        TextView textview = (TextView) findViewById(R.id.textview_phone);
        textview.setText(user);

        TextView textviewButton = (TextView) findViewById(R.id.helpButton);
        SpannableString content = new SpannableString(getString(R.string.helpAndSuggestions));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textviewButton.setText(content);
        textviewButton.setMovementMethod(LinkMovementMethod.getInstance());
        textviewButton.setLinkTextColor(Color.BLUE);
        textviewButton.setOnClickListener(view -> {
            Utils.sendEventAnalytics(RegisterScreen.this, "HelpMissedLogin_PhoneScreen");
            startActivity(new Intent().setClass(RegisterScreen.this, HelpActivity.class));
        });

        Utils.sendEventAnalytics(RegisterScreen.this, "MissedCallLogin_TextScreen");

        if (chosen_cli != null && !chosen_cli.isEmpty()) {
            TextView textviewSmsText = (TextView) findViewById(R.id.missed_call_sms_text);
            textviewSmsText.setText(String.format(getResources().getString(R.string.missed_call_advice), chosen_cli));
        }

        // Campo del código: Se ponen 3 campos con 1 carácter cada uno y al escribir se pasa al siguiente automáticamente
        List< EditText > etList;
        final EditText et1, et2, et3;
        et1 = (EditText) findViewById(R.id.codigoET1);
        et2 = (EditText) findViewById(R.id.codigoET2);
        et3 = (EditText) findViewById(R.id.codigoET3);

        etList = Arrays.asList(et1, et2, et3);

        // Same auto-advance rule as the code screen, with three fields: index 2 has nextIndex 3,
        // equal to the size, so any change there closes the keyboard.
        for(int i = 0; i < etList.size(); i++){
            EditText et =  etList.get(i);
            et.setOnClickListener(view -> {
                et.setText("");
            });
            final int nextIndex = i + 1;
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Automáticamente abrimos el teclado en el siguiente campo si no estamos en el último
                    if (editable.length() == 1 && nextIndex < etList.size()) {
                        Utils.abrirTeclado(RegisterScreen.this, etList.get(nextIndex));
                    } else if (nextIndex == etList.size()) {
                        Utils.cerrarTeclado(RegisterScreen.this, et);
                    }
                }
            });
        }

        //Ponemos el teclado numérico desde el principio
        Utils.abrirTeclado(RegisterScreen.this, etList.get(0));

        Button button = (Button) findViewById(R.id.button_continue);
        // Joins and clears the three fields. Empty input goes to userRegister with the fixed
        // string; anything else goes to authenticateRegister, which checks it with the server.
        button.setOnClickListener(view -> {
            final StringBuilder codigo = new StringBuilder();
            for(final EditText et : etList){
                codigo.append(et.getText().toString());
                et.setText("");
            }

            try {
                JSONObject eventParamsJson = new JSONObject();
                eventParamsJson.put("Register_Country", countryCode);
                eventParamsJson.put("Register_User", user);
                // Unlike the SMS event, this one also carries chosen_cli, so the code can be
                // matched to the number that called.
                eventParamsJson.put("Register_Cli", chosen_cli);
                eventParamsJson.put("Register_Code", codigo.toString());
                Utils.sendEventAnalyticsWithParams(RegisterScreen.this, "MissedCallLogin_TextNext", eventParamsJson);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if(codigo.toString().isEmpty()){
                userRegister("5555555555f");
            }else {
                authenticateRegister(codigo.toString());
            }
        });
    }

    /**
     *
     * Solicita a nuestro servidor el login del usuario por llamada
     *
     */
    private void processCall(String phoneNumber){

        // Same request body, threading and error handling as processMissedCall, but the reply
        // carries the caller number under 'cli', and success shows the call screen.
        JSONObject auxJsonRegisterNumber = new JSONObject();
        try{
            if (Utils.isFacebookSaved(this)) {
                auxJsonRegisterNumber.put("did", Utils.getOriginalDID(this));
            } else {
                auxJsonRegisterNumber.put("did", Utils.getDID(this));
            }
            auxJsonRegisterNumber.put("msisdn", phoneNumber);
        }
        catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Thread thread = new Thread(){
            @Override
            public void run() {
                JSONObject result = (JSONObject) Request.postRequestCrypt("/lua/bromapp/user/call_register.lua", auxJsonRegisterNumber, RegisterScreen.this);
                // res is declared inside this branch. A reply that lacks 'res' leaves it empty,
                // which is handled as an error below.
                if(result != null) {
                    String res = "";
                    try {
                        res = result.getString("res");
                        chosen_cli = result.getString("cli");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    hideLoading();

                    // An OK reply, compared ignoring case, opens the call screen; the server check
                    // for this mode then runs from onResume when the user comes back to the app.
                    if (res.equalsIgnoreCase("OK")) {
                        runOnUiThread(RegisterScreen.this::layout_call);
                    } else {
                        String errorString = "";
                        try {
                            errorString = result.getString("error");
                            if(errorString.equals("wrong_msisdn")){
                                sendAnalyticsEvent("CallLogin_Wrong", countryCode, phoneNumber, null);
                                userRegister("5555555555f");
                            }else{
                                sendAnalyticsEvent("CallLogin_PhoneNextKO", countryCode, phoneNumber, null);
                                showPopupWarning(RegisterScreen.this, getString(R.string.server_problem));
                                runOnUiThread(RegisterScreen.this::layout_register);
                            }
                        } catch (JSONException e) {
                            sendAnalyticsEvent("CallLogin_PhoneNextKO", countryCode, phoneNumber, e.getLocalizedMessage());
                            showPopupWarning(RegisterScreen.this, getString(R.string.server_problem));
                            runOnUiThread(RegisterScreen.this::layout_register);
                        }
                    }
                } else{
                    // Missing reply: logs CallLogin_PhoneNextNull, shows the server-problem popup
                    // and returns to the phone screen.
                    String sResponseStatus = "CallLogin_PhoneNextNull";
                    sendAnalyticsEvent(sResponseStatus, countryCode, phoneNumber, null);

                    showPopupWarning(RegisterScreen.this, getString(R.string.server_problem));
                    hideLoading();
                    runOnUiThread(RegisterScreen.this::layout_register);
                }
            }
        };
        thread.start();
    }

    /**
     * Call screen with no code fields. It shows the number and the caller to expect. The continue
     * button only logs and calls userRegister with the fixed string; the server check itself runs
     * from onResume.
     */
    private void layout_call(){
        setContentView(R.layout.register_activity_call);

        TextView textviewButton = (TextView) findViewById(R.id.helpButton);
        SpannableString content = new SpannableString(getString(R.string.helpAndSuggestions));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textviewButton.setText(content);
        textviewButton.setMovementMethod(LinkMovementMethod.getInstance());
        textviewButton.setLinkTextColor(Color.BLUE);
        textviewButton.setOnClickListener(view -> {
            Utils.sendEventAnalytics(RegisterScreen.this, "HelpCallLogin_PhoneScreen");
            startActivity(new Intent().setClass(RegisterScreen.this, HelpActivity.class));
        });

        TextView textview = (TextView) findViewById(R.id.textview_phone);
        textview.setText(user);

        Utils.sendEventAnalytics(RegisterScreen.this, "CallLogin_TextScreen");

        // Puts chosen_cli into call_advice only when it is non-empty; otherwise the layout's own
        // text stays.
        if (chosen_cli != null && !chosen_cli.equalsIgnoreCase("")) {
            TextView textviewSmsText = (TextView) findViewById(R.id.call_sms_text);
            textviewSmsText.setText(String.format(getResources().getString(R.string.call_advice), chosen_cli));
        }

        Button button = (Button) findViewById(R.id.button_continue);

        button.setOnClickListener(view -> {

            try {
                JSONObject eventParamsJson = new JSONObject();
                eventParamsJson.put("Register_Country", countryCode);
                eventParamsJson.put("Register_User", user);
                eventParamsJson.put("Register_Cli", chosen_cli);
                Utils.sendEventAnalyticsWithParams(RegisterScreen.this, "CallLogin_TextNext", eventParamsJson);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            userRegister("5555555555f");
        });
    }

    /**
     *
     * Solicita el login del usuario
     *
     * @param code Código PIN para identificar al usuario
     */
    public void authenticateRegister(String code) {


        // Runs on a new thread. In modes 0 and 1, a null or empty code shows a mode-specific
        // warning and returns before any loading dialog appears; mode 2 is exempt because it sends
        // an empty code to the server anyway.
        Thread thread = new Thread() {
            @Override
            public void run() {

                if(mode_login == 0 || mode_login == 1) {
                    if (code == null || code.isEmpty()) {
                        if(mode_login == 0) {
                            showPopupWarning(RegisterScreen.this, getString(R.string.no_pin_register));
                        }
                        else{
                            showPopupWarning(RegisterScreen.this, getString(R.string.no_pin_register2));
                        }
                        return;
                    }
                }

                // The loading dialog is shown through the UI thread before the blocking or
                // asynchronous sign-in starts.
                runOnUiThread(RegisterScreen.this::showLoading);

                if(mode_login == 1){
                    signInWithMissedCall(code, false);
                }
                else if(mode_login == 2) {
                    signInWithMissedCall("", false);
                }
                else if(mode_login == 0) {
                    // Builds the credential from the verification ID saved in onCodeSent and the
                    // typed code. signInWithCredential completes later in its listener, so
                    // hideLoading on the next line runs once the request has started.
                    PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, code);
                    signInWithPhoneAuthCredential(credential);
                    hideLoading();
                }
            }
        };
        thread.start();
    }

    /**
     *
     * Solicita el login del user en nuestro servidor
     *
     *
     */
    private void signInWithMissedCall(String code, boolean asynctouch){
        // Blocking server check shared by modes 1 and 2. Its callers run it on background threads,
        // from authenticateRegister or from onResume. The body carries the device id, the full
        // number in user, and the code, which is empty in mode 2.
        JSONObject auxJsonSignInNumber = new JSONObject();

        try{
            if (Utils.isFacebookSaved(this)) {
                auxJsonSignInNumber.put("did", Utils.getOriginalDID(this));
            } else {
                auxJsonSignInNumber.put("did", Utils.getDID(this));
            }
            auxJsonSignInNumber.put("msisdn", user);
            auxJsonSignInNumber.put("code", code);
        }
        catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        JSONObject result = null;
        // Mode 1 posts the missed-call code check and mode 2 the call check. For any other mode,
        // no request is made, result stays null, and the result counts as failure.
        if(mode_login == 1) {
            result = (JSONObject) Request.postRequestCrypt("/lua/bromapp/user/mcall_check_code.lua", auxJsonSignInNumber, RegisterScreen.this);
        }else if(mode_login == 2){
            result = (JSONObject) Request.postRequestCrypt("/lua/bromapp/user/call_check_code.lua", auxJsonSignInNumber, RegisterScreen.this);
        }
        boolean status = false;
        String res = "";
        if(result != null) {
            try {
                res = result.getString("res");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Only a 'res' of OK, compared ignoring case, counts as success. A null reply, a missing
        // field or any other text means failure.
        status = res.equalsIgnoreCase("OK");
        if (status) {
            Log.d(TAG, "signInWithMissedCall:success");
            // Registers with the number held in user, not the fixed string. userRegister starts
            // another thread of its own.
            Thread thread = new Thread(){
                @Override
                public void run() {
                    RegisterScreen.this.userRegister(user);
                }
            };
            thread.start();
        } else {
            // Sign in with credential is failure.
            Log.w(TAG, "signInWithCall:failure");
            hideLoading();
            // With asynctouch true, used by the onResume check, a failure only hides the dialog,
            // so coming back without a completed call does not register. With asynctouch false,
            // used by button paths, userRegister runs with the fixed string.
            if(!asynctouch) {
                userRegister("5555555555f");
            }
        }
    }


    /**
     * Signs in with Firebase. The listener is tied to this activity, so it runs on the UI thread
     * and is dropped when the activity stops. Success runs userRegister with the number in user;
     * failure hides the loading dialog and shows the retry dialog.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success
                        Log.d(TAG, "signInWithCredential:success");

                        Thread thread = new Thread(){
                            @Override
                            public void run() {
                                RegisterScreen.this.userRegister(user);
                            }
                        };
                        thread.start();

                    } else {
                        // Sign in failed, display a message and update the UI
                        Log.w(TAG, "signInWithCredential:failure", task.getException());
                        hideLoading();
                        showRegisterErrorMessage();
                    }
                });
    }

    /**
     *
     * Realiza el estudio del usuario
     *
     */
    public void userRegister(final String phonenumber) {

        // Does all its work on a new thread: saves the device record, loads the user, updates its
        // tags with lnf and msisdn, sends the SMS follow-up when codeSent is set, stores the
        // number, logs success and opens ConfirmActivity. A failure in the first block is only
        // recorded; a failure in the second shows a server-problem popup and leaves the activity
        // open for another try.
        Thread thread = new Thread() {
            @Override
            public void run() {

                MyUserEntity myuser = new MyUserEntity(RegisterScreen.this);
                // Fills uv with a default before jsonize so both JSON snapshots below carry it.
                if (myuser.uv == null || myuser.uv.isEmpty()) {
                    myuser.uv = "bromapp";
                }
                try {
                    JSONObject json = myuser.jsonize();
                    // Actualiza en la BBDD cloud con el DID de primary key
                    String deviceKeyDid = "";
                    if(Utils.isFacebookSaved(RegisterScreen.this)){
                        deviceKeyDid = Utils.getOriginalDID(RegisterScreen.this);
                    } else {
                        deviceKeyDid = Utils.getDID(RegisterScreen.this);
                    }
                    // Saves the device record keyed by myuser.did together with the device id. The
                    // id is chosen by the same Utils flag check used in the request bodies.
                    UserDAO.addUserDeviceByDID(myuser.did,deviceKeyDid,json,RegisterScreen.this);

                } catch(Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                try {
                    String did = "";
                    if(Utils.isFacebookSaved(RegisterScreen.this)){
                        did = Utils.getOriginalDID(RegisterScreen.this);
                    } else {
                        did = Utils.getDID(RegisterScreen.this);
                    }
                    JSONObject json = myuser.jsonize();
                    // The reply must contain 'usr' and the local JSON must contain 'tags'; if
                    // either is missing, the exception skips the tag update and the navigation.
                    JSONObject result = UserDAO.getUser(json, RegisterScreen.this);
                    JSONObject tags = json.getJSONObject("tags");
                    // Si no se conoce el país se asigna antes de obtener el lnf
                    if (Utils.getCountry().isEmpty()) {
                        Utils.setCountry(Utils.getCountryIsoCode(getBaseContext()));
                        tags.put("lnf", Utils.getLNF());
                    } else {
                        tags.put("lnf", Utils.getLNF());
                    }

                    // Stores the number passed in. That is the verified number on success paths
                    // and the fixed string on the skip and fallback paths.
                    tags.put("msisdn", phonenumber);

                    if (updatetags) {
                        UserDAO.updateUserTags(result.getJSONObject("usr"), tags, false, RegisterScreen.this);
                    }

                    // codeSent is set only inside the processSms callbacks, so this extra
                    // request is sent only on the SMS path. The missed call and call flows leave
                    // it false.
                    if (codeSent) {
                        JSONObject auxJsonafterreg = new JSONObject();
                        auxJsonafterreg.put("uid", did);

                        Request.postRequestCrypt("/lua/bromapp/user/check_code_firebase.lua", auxJsonafterreg, RegisterScreen.this);

                    }

                    // Saves the number under 'username' in the private preferences file, so later
                    // screens can read it after this activity finishes.
                    SharedPreferences prefs = getSharedPreferences("bromapp_prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("username", phonenumber).apply();
                    editor.apply();



                    // The success event is chosen by mode: 0 gives SmsLogin_OK, 1 gives
                    // MissedCallLogin_OK, and anything else gives CallLogin_OK.
                    if (updatetags) {
                        if (mode_login == 0) {
                            sendAnalyticsEvent("SmsLogin_OK", countryCode, phonenumber, null);
                        } else if (mode_login == 1) {
                            sendAnalyticsEvent("MissedCallLogin_OK", countryCode, phonenumber, null);
                        } else {
                            sendAnalyticsEvent("CallLogin_OK", countryCode, phonenumber, null);
                        }
                    }

                    // Cerrar la actividad

                    Intent authentication = new Intent().setClass(RegisterScreen.this, ConfirmActivity.class);
                    // ConfirmActivity is started before finish, so this screen leaves the back
                    // stack and Back from the next screen does not return here.
                    startActivity(authentication);
                    finish();

                } catch(Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // The lookup failed: the loading dialog goes and the user is told, so another
                    // try is possible.
                    runOnUiThread(RegisterScreen.this::hideLoading);
                    showPopupWarning(RegisterScreen.this, getString(R.string.server_problem));
                }

            }
        };
        thread.start();

    }

    /***
     *
     * Abre el popup para que el usuario pueda saltarse el registro (Código PIN del usuario)
     *
     * @param context contexto de la Activity donde se llama al popup
     * @param text texto que aparecerá en el popup
     */
    private void showSkipPopup(Context context, String text){
        // Skip confirmation built on the UI thread. Accepting shows the loading dialog, logs
        // SaltarLogin, and calls userRegister with the fixed string, whose thread later opens
        // ConfirmActivity or shows a warning.
        runOnUiThread(() -> {
            try{
                QustomDialogBuilderOKCancel builder = new QustomDialogBuilderOKCancel(context)
                        .setTitle(context.getString(R.string.avisoSaltarRegistroTitle))
                        .setMessage(text)
                        .setCustomView(R.layout.qustom_dialog_layout, context);

                builder.setPositiveButton(context.getString(R.string.aceptar), (dialog, which) -> {
                    showLoading();
                    sendAnalyticsEvent("SaltarLogin", countryCode, "5555555555f", null);
                    userRegister("5555555555f");
                });
                builder.setNegativeButton(context.getString(R.string.cancelarRegistro), (dialog, which) -> {
                });
                if (!RegisterScreen.this.isFinishing()) {
                    builder.show();
                }
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                hideLoading();
            }
        });
    }

    //    Abrir un popup de error
    private void showPopupWarning(Context context, String text){
        // Safe to call from the background threads above because the dialog is built inside
        // runOnUiThread. isFinishing is checked both before posting and again before showing,
        // since the activity can start finishing in between.
        if (!isFinishing()) {
            runOnUiThread(() -> {
                try{
                    QustomDialogBuilder builder = new QustomDialogBuilder(context)
                            .setTitle(context.getString(R.string.cancelled))
                            .setMessage(text)
                            .setCustomView(R.layout.qustom_dialog_layout, context);
                    builder.setPositiveButton(getString(R.string.aceptar), (dialog, which) -> {
                    });
                    if (!isFinishing()) {
                        builder.show();
                    }
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        }
    }

    private void showRegisterErrorMessage(){
        // Logs Error_Login with the mode as a string, then offers to start over. Accepting returns
        // to the phone screen; cancelling only closes the dialog.
        runOnUiThread(() -> {
            try {
                String popup_msg = "";
                try {
                    JSONObject eventParamsJson = new JSONObject();
                    eventParamsJson.put("Register_Country", countryCode);
                    eventParamsJson.put("Register_User", user);
                    eventParamsJson.put("Register_Mode", Integer.toString(mode_login));
                    Utils.sendEventAnalyticsWithParams(RegisterScreen.this, "Error_Login", eventParamsJson);
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // Modes 0 and 1 ask for a new code and mode 2 for a new call. Any other mode
                // leaves the message empty.
                switch (mode_login) {
                    case 0:
                    case 1:
                        popup_msg = getString(R.string.solicitar_codigo_otra_vez);
                        break;
                    case 2:
                        popup_msg = getString(R.string.solicitar_llamada_otra_vez);
                        break;
                }

                QustomDialogBuilder builder = new QustomDialogBuilder(RegisterScreen.this)
                        .setTitle(getString(R.string.cancelled))
                        .setMessage(popup_msg)
                        .setCustomView(R.layout.qustom_dialog_layout, this);
                builder.setPositiveButton(getString(R.string.aceptar), (dialog, which) -> {
                    layout_register();
                });
                builder.setNegativeButton(getString(R.string.cancelarRegistro), (dialog, which) -> {
                });
                if (!isFinishing()) {
                    builder.show();
                }
            } catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    // En la pantalla del teléfono pide confirmación para salir; en las demás vuelve a ella
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back alone never closes the activity; only the
        // dialog's accept button finishes it. On the code, missed-call and call screens, Back just
        // rebuilds the phone screen.
        runOnUiThread(() -> {
            if(R.layout.register_activity == layoutId){
                try{
                    QustomDialogBuilderOKCancel builder = new QustomDialogBuilderOKCancel(this)
                            .setTitle(getString(R.string.cancelled))
                            .setMessage(getResources().getString(R.string.deseassalirregistro))
                            .setCustomView(R.layout.qustom_dialog_layout, this);

                    builder.setPositiveButton(getString(R.string.aceptar), (dialog, which) -> {
                        finish();
                    });
                    builder.setNegativeButton(getString(R.string.cancelarRegistro), (dialog, which) -> {
                    });

                    // The neutral button offers the skip directly from the exit dialog, with the
                    // same userRegister call as showSkipPopup but its own analytics key.
                    builder.setNeutralButton(getString(R.string.avisoSaltarRegistroTitle), (dialog, which) -> {
                        sendAnalyticsEvent("SaltarLoginPopup", countryCode, "5555555555f", null);
                        userRegister("5555555555f");
                    });
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
                catch (Exception e){
                    // Recording is wrapped again so a failure while reporting cannot escape the
                    // UI-thread runnable.
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    catch (Exception e1){
                        FirebaseCrashlytics.getInstance().recordException(e1);
                    }
                }
            }
            else{
                layout_register();
            }
        });
    }

    /**
     * Every layout switch in this class goes through this override, which keeps layoutId equal to
     * the layout last set.
     */
    @Override
    public void setContentView(int layoutResId){
        layoutId = layoutResId;
        super.setContentView(layoutResId);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // chosen_cli is saved only when non-empty, so an empty value leaves the key absent.
        if (chosen_cli != null && !chosen_cli.equalsIgnoreCase("")) {
            savedInstanceState.putString("chosen_cli", chosen_cli);
        }
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A missing key gives the string 'XXX' instead of an empty string.
        chosen_cli = savedInstanceState.getString("chosen_cli", "XXX");
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The first resume after onCreate only clears the flag. Later resumes in mode 2 run the
        // server check for the call login.
        if(from_oncreate){
            from_oncreate = false;
        }
        else{
            // Al volver tras la llamada se comprueba el login en el servidor
            if(mode_login == 2) {
                // The loading dialog is shown on the UI thread before the blocking check starts on
                // a new thread.
                showLoading();
                new Thread() {
                    @Override
                    public void run() {
                        // An empty code with asynctouch true posts the call check. On success it
                        // registers the number in user; on failure it only hides the dialog. The
                        // extra hideLoading then runs on the UI thread once the check returns.
                        RegisterScreen.this.signInWithMissedCall("", true);
                        runOnUiThread(RegisterScreen.this::hideLoading);
                    }
                }.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so it stops ticking and firing onFinish after the activity has
        // been destroyed.
        if (codeCountdown != null) {
            codeCountdown.cancel();
        }
        super.onDestroy();
    }
}
