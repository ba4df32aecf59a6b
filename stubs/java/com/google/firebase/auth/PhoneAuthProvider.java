/*
 * Stand-in for Firebase Authentication's PhoneAuthProvider: the sign-in service that sends an SMS
 * code. verifyPhoneNumber refuses a number that libphonenumber does not take as a valid phone
 * number (onVerificationFailed); for any other it issues a verification id and a six-digit code,
 * writes the code to the log (tag PhoneAuthStandIn) in place of the SMS, and answers onCodeSent.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    static String issuedCode(String verificationId) {
        return verificationId == null ? null : codes.get(verificationId);
    }

    /**
     * The timeout and unit are ignored: the real provider may call onVerificationCompleted on
     * auto-retrieval and calls onCodeAutoRetrievalTimeOut once the timeout passes, and this stub
     * calls neither.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        PhoneNumberUtil numbers = PhoneNumberUtil.createInstance(activity);
        boolean valid;
        try {
            valid = numbers.isValidNumber(numbers.parse(phoneNumber, null));
        } catch (NumberParseException e) {
            valid = false;
        }
        if (!valid) {
            new Handler(Looper.getMainLooper()).post(() -> callbacks.onVerificationFailed(
                    new FirebaseException("The phone number " + phoneNumber + " is not valid.")));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(verificationId, code);
        Log.i("PhoneAuthStandIn", "SMS to " + phoneNumber + ": code " + code);
        new Handler(Looper.getMainLooper()).post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
