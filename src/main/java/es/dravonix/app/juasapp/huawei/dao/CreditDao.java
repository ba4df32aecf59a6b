/*
 * Fetches the user's credit balance with one encrypted POST keyed by "did". The "credit" integer
 * is returned only when "res" equals "ok" in any letter case. Every other outcome returns -99: a
 * null reply, another status, a missing field or an exception. Callers must therefore read -99 as
 * "unknown", not as a balance.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.network.Request;

import org.json.JSONObject;

public class CreditDao {

    public static int getUserCredit(String uid, Context applicationContext){
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("did",uid);
            Object retorno = Request.postRequestCrypt("/lua/bromapp/user/getCredit.lua",jsonParams, applicationContext);
            if (retorno != null) {
                JSONObject jsonObject = (JSONObject) retorno;
                if(jsonObject.getString("res").equalsIgnoreCase("ok")){
                    return jsonObject.getInt("credit");
                }
            }
        } catch(Exception e){
            Exception ex = new Exception("Error_CreditDao: " + e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
            return -99;
        }
        return -99;
    }
}
