/*
 * Reports whether Google Play services can be used. The result is true only when
 * GoogleApiAvailability returns SUCCESS; any other code gives false. An exception also gives
 * false, after its message is sent as a CheckPlayServices analytics event. A JSON failure while
 * building that event is recorded in Crashlytics.
 */
package es.dravonix.app.juasapp.huawei.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for checking Google Play services availability.
 */
public class GCMUtils{

    public static boolean checkPlayServices(Context context) {
        boolean isPlayServicesOk = false;
        GoogleApiAvailability gApiAvailability = GoogleApiAvailability.getInstance();
        int result;
        try{
            result = gApiAvailability.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                isPlayServicesOk = true;
            }
        }catch (Exception e){

            try {
                JSONObject params = new JSONObject();
                // When the exception has no message, put with a null value leaves Error_Message
                // out of the params.
                params.put("Error_Message",e.getLocalizedMessage());
                Utils.sendEventAnalyticsWithParams(context,"CheckPlayServices",params);
            } catch (JSONException e1) {
                FirebaseCrashlytics.getInstance().recordException(e1);
            }
        }

        return isPlayServicesOk;
    }

}
