/* Stand-in for the call SDK's audio manager (see Norvanix): it drives the platform's AudioManager. */
package com.norvanix.fpwcsapi;

import android.content.Context;
import android.media.AudioManager;

public class WCSAudioManager {
    private final AudioManager audioManager;

    private WCSAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static WCSAudioManager create(Context context) {
        return new WCSAudioManager(context);
    }

    public void init() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void setUseProximitySensor(boolean use) {
        // This host has no proximity sensor.
    }

    public void setUseSpeakerPhone(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }
}
