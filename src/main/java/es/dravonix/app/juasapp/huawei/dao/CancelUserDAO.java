/*
 * Deletes or reactivates a user account on the backend with one encrypted POST each, sending the
 * user identifier under "did". Both methods return true only when the reply is a JSON object whose
 * "res" is exactly "OK". A null reply, any other status or any exception gives false, and
 * exceptions are recorded to Crashlytics with a prefix naming the method.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.network.Request;

import org.json.JSONObject;

public class CancelUserDAO {

    public static boolean DeleteAccount(String uid, Context context) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("did", uid);
            Object retorno = Request.postRequestCrypt("/lua/bromapp/user/delete_user", jsonParams, context);
            if (retorno != null) {
                // The cast assumes the reply is a JSON object; any other type throws
                // ClassCastException, which the catch below turns into false.
                JSONObject jsonObject = (JSONObject) retorno;

                // The comparison is case-sensitive, so a reply of "ok" counts as failure here.
                if (jsonObject.has("res") && jsonObject.getString("res").equals("OK")) {
                    return true;
                }
            }
            return false;
        }catch (Exception e) {
            // The original exception is wrapped, so Crashlytics gets only its localized message
            // and not its stack trace.
            Exception ex = new Exception("Error_DeleteAccount: " + e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }
    }

    public static boolean ReactivateAccount(String uid, Context context) {
        try {

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("did", uid);
            Object retorno = Request.postRequestCrypt("/lua/bromapp/user/reactivate_user", jsonParams, context);
            if (retorno != null) {
                JSONObject jsonObject = (JSONObject) retorno;

                if (jsonObject.has("res") && jsonObject.getString("res").equals("OK")) {
                    return true;
                }
            }

            return false;
        }catch (Exception e) {
            Exception ex = new Exception("Error_ReactivateAccount: " + e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }
    }
}
