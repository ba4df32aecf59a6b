/*
 * Sends task changes for a task given as "oid" to the same modify_task endpoint, without waiting
 * on the outcome. The reply is ignored and exceptions are only recorded to Crashlytics, so callers
 * never learn whether the change was applied.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.network.Request;

import org.json.JSONObject;

public class DeleteTaskDao {

    public static void DeleteTaskJoke(String joke, Context applicationContext) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("oid", joke);
            // Only the visibility flag is sent, with no "onlydelete".
            jsonParams.put("visible", false);
            Request.postRequestCrypt("/lua/bromapp/user/modify_task.lua", jsonParams, applicationContext);
        } catch (Exception e) {
            Exception ex = new Exception("Error_DeleteTaskDao: " + e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public static void DeleteTaskAudio(String joke, Context applicationContext) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("oid", joke);
            // Keeps "visible" true and adds "onlydelete". This method differs from DeleteTaskJoke
            // only in these flags and its Crashlytics prefix.
            jsonParams.put("visible", true);
            jsonParams.put("onlydelete", true);
            Request.postRequestCrypt("/lua/bromapp/user/modify_task.lua", jsonParams, applicationContext);
        } catch (Exception e) {
            Exception ex = new Exception("Error_DeleteTaskDao2: " + e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
