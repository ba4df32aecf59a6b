/* Stand-in for Google Sign-In's GoogleSignInClient (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ID = "id";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_NAME = "displayName";

    /**
     * Always the same fixed account, unlike Google Sign-In, whose intent opens an account chooser.
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_ID, "100000000000000000001")
                .putExtra(EXTRA_EMAIL, "stand-in.user@example.com")
                .putExtra(EXTRA_NAME, "Stand-in User");
    }
}
