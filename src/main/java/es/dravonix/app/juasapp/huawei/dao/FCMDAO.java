/*
 * Keeps the backend's push token for this user in step with the current FCM token. The new token
 * is compared with the one held by Utils.getFcm, and one of three analytics events is sent:
 * updated, new or same. Topics are resubscribed when the token changed. The token is then posted
 * when it differs from the stored one, and it is stored locally only after an "ok" reply, so a
 * failed upload is tried again on the next call.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.network.Request;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMDAO {

    public static void SaveFCMTask(String uid, String token, Context applicationContext, boolean awake){




        // The "updated" branch needs a non-empty stored token that differs from the new one. A
        // null token also counts as updated here, though the upload below skips it.
        if(!Utils.getFcm(applicationContext).isEmpty()
                && !Utils.getFcm(applicationContext).equals(token)) {
            try {
                JSONObject params = new JSONObject();
                params.put("Token", token);

                Utils.sendEventAnalyticsWithParams(applicationContext, "MKT_Token_Updated", params);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            Utils.resubscribeToTopic(applicationContext);
        }else{
            if(Utils.getFcm(applicationContext).isEmpty()){
                try {
                    JSONObject params = new JSONObject();
                    params.put("Token", token);

                    Utils.sendEventAnalyticsWithParams(applicationContext, "MKT_Token_New", params);
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }else{
                try {
                    JSONObject params = new JSONObject();
                    params.put("Token", token);

                    Utils.sendEventAnalyticsWithParams(applicationContext, "MKT_Token_Same", params);
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }


        // Skipping a token that matches the stored one avoids posting it again unchanged.
        if (token != null && !token.isEmpty() && !token.equals(Utils.getFcm(applicationContext))) {
            try {
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("uid", uid);
                jsonParams.put("token", token);
                jsonParams.put("service", "fcm");
                // "awake" is sent only when true, so otherwise the key is absent rather than
                // false.
                if (awake)
                    jsonParams.put("awake", awake);
                Object retorno = Request.postRequestCrypt("/lua/bromapp/user/add_adr_token", jsonParams, applicationContext);
                Log.v("FCM", "SaveFCMTask: " + token);
                if (retorno != null) {
                    JSONObject jsonObject = (JSONObject) retorno;
                    // The status is lowercased first, so "OK" and "ok" both count as success.
                    if (jsonObject.has("res") && jsonObject.getString("res").toLowerCase().equals("ok")) {
                        Utils.setFcm(applicationContext, token);
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_AddAdrToken_Fail"));
                    }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error_AddAdrToken_Nil"));
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
