/*
 * Stand-in for the call SDK's entry point (the SDK is not served). Sessions speak through the
 * app's own ws/WebSocketChannelClient to the voice gateway named by their SessionOptions; the
 * gateway stand-in in stubs/server plays the far end. This host has no microphone or speaker, so
 * there is no local media to release.
 */
package com.norvanix.fpwcsapi;

import android.content.Context;

import com.norvanix.fpwcsapi.session.Session;
import com.norvanix.fpwcsapi.session.SessionOptions;

public class Norvanix {
    public static void init(Context context) {
    }

    public static Session createSession(SessionOptions options) {
        return new Session(options);
    }

    public static void releaseLocalMediaAccess() {
    }
}
