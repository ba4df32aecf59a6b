/*
 * Asks the backend to generate the task given as "oid", posting "gnt" set to true. The reply is
 * ignored and any exception is only recorded to Crashlytics, so the caller learns nothing of the
 * outcome.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.network.Request;

import org.json.JSONObject;

public class GenerateTaskDao {

    public static void GenerateTask(String joke, Context applicationContext) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("oid", joke);
            jsonParams.put("gnt", true);
            Request.postRequestCrypt("/lua/bromapp/user/generate_task.lua", jsonParams, applicationContext);
        } catch (Exception e) {
            Exception ex = new Exception("Error_GenerateTaskDao: " + e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
