/* Stand-in for Play In-App Review's ReviewManagerFactory (the Play Store is not on this host). */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
