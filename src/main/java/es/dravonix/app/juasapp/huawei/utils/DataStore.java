/*
 * Holds static fields that screens share within one process, plus a lazily fetched status that
 * get_status caches and reset_status clears. Nothing here is saved, so a new process starts from
 * the initial values.
 */
package es.dravonix.app.juasapp.huawei.utils;

import android.content.Context;

import org.json.JSONObject;

/**
 * The app's shared state, kept for the life of the process.
 */
public class DataStore {
    public static String ALIAS;
    public static String BNC_NAME;
    public static String CURRENCY = "EUR";
    /** A joke row's height as a fraction of the screen's height. */
    public static double JOKE_ROW_HEIGHT = 0.15;

    public static JSONObject myUserData;
    public static int lastCredit = 0;
    public static String country;
    public static String shareURL;
    public static String filePath;
    public static String joke_to_play = "";
    public static String audio_to_play = "";
    public static String nameFileAdan = "";
    public static String nameFileDownloaded = "";
    public static boolean newUser;
    public static boolean fromCreateTask;
    public static boolean fromPurchase;
    public static boolean fromSelectedJoke;
    public static boolean fromDialerInactivity;

    /**
     * Null until the first get_status fetch completes, and null again after reset_status.
     */
    private static Status status;

    /**
     * Hands the cached status to the callback, or fetches it from the server (Utils.set_status),
     * keeps it and then hands it on. A fetched status arrives on a background thread.
     */
    public static void get_status(Context context, StatusCallbackInterface callback) {
        // Reading the field once means that a reset_status between the check and the call cannot
        // hand the callback null.
        Status cached = status;
        if (cached != null) {
            callback.callback(cached);
            return;
        }
        // Until the first fetch stores its result, each call starts a fetch of its own.
        Utils.set_status(context, fetched -> {
            status = fetched;
            callback.callback(fetched);
        });
    }

    /** Drops the cached status, so that the next get_status fetches it again. */
    public static void reset_status() {
        status = null;
    }
}
