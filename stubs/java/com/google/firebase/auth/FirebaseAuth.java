/*
 * Stand-in for Firebase Authentication's FirebaseAuth (phone sign-in; the library is not served and
 * its service is not reachable here). signInWithCredential succeeds only for the code that
 * PhoneAuthProvider.verifyPhoneNumber issued for that verification id.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private String languageCode;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * The code is kept but never read, where the real setting picks the language of the SMS.
     */
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String issued = PhoneAuthProvider.issuedCode(credential.getVerificationId());
        if (issued != null && issued.equals(credential.getSmsCode())) {
            return Tasks.forResult(new AuthResult() { });
        }
        return Tasks.forException(new FirebaseException("The verification code is invalid."));
    }
}
