/*
 * Registers or logs in a device with the server, sending the device id, two account ids and a
 * version pair, and hands back the raw JSON reply or null.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.network.Request;

import org.json.JSONObject;

public class LoginDao {

    public static JSONObject RegisterLoginTask(String did, String fbid, String tbid, String fbpass, int fbpass_version, Context context)
    {
        JSONObject result = null;
        Log.i("FacebookDAO", "RegisterLoginTask");
        try {
            JSONObject param = new JSONObject();

            param.put("did", did);
            param.put("fbid", fbid);
            param.put("tbid", tbid);

            // fbpass is sent under the key version, and fbpass_version under version_num.
            param.put("version", fbpass);
            param.put("version_num", fbpass_version);

            result = null;

            Object resp = Request.postRequestCrypt("/lua/bromapp/user/registerFacebookAndroid.lua", param, context);

            if(resp != null) {
                // A non-object reply makes this cast throw, so result stays null and the failure
                // is only recorded.
                result = (JSONObject) resp;
                Log.i("FacebookDAO", "Result: " + result);
            }
        } catch(Exception err)
        {
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("Error_FbDao: " + err.getLocalizedMessage()));
        }
        return result;
    }
}
