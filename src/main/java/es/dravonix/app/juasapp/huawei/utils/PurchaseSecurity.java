/*
 * Verifies a purchase's signed data against the embedded RSA public key. It decodes the key,
 * builds a SHA1withRSA verifier and checks the Base64 signature, returning false instead of
 * throwing on any failure.
 */
package es.dravonix.app.juasapp.huawei.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a Play purchase was signed with the app's Play key.
 */
public class PurchaseSecurity {
    private static final String TAG = "PurchaseSecurity";
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApnr4iMuHIM1T0YzU2jaDqyquJ6ejZUV65eXyfN1ydk3PcsnDIvCI6W9H/E+m++3+L7741U9+dvfT1xac0wfo1lt9/DDC9RSl/aMXV6hAJnfl9dY+ubNmPS1JI85x9ksRVP0uxCMuVcr1oOdMtYiRG6w1RZod5oSRt+dO7MPR9IWRVnu5LtdCqs6TBpyfp7mC/FA85iStGHM3oE4EUk6xlSV3ri2DKASOox7oFA+vuKSM5/uznjiy+OmJtaOogfVr917R+Ie28b2RsxSlTv3hReL3kWD3VysIhtgDlnjs+J41XmJBKSJeLVGLW4SRKnob1t9jvHheKhffxfT2v21t1wIDAQAB";

    /** True only when signature is a valid SHA1withRSA signature of signedData by the app's key. */
    public static boolean verifyValidSignature(String signedData, String signature) {
        // Empty or null inputs are rejected before any crypto work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key is decoded and parsed on every call, read as X.509 public-key bytes.
            byte[] decodedKey = Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the platform's default charset, which is UTF-8 on Android.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Bad Base64, a bad key and signature errors all end here as false, with the exception
            // logged.
            Log.w(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
