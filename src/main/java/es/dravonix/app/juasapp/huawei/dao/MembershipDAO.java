/*
 * Asks the server for a device's membership details and returns three strings in fixed order: srl
 * at index 0, msrl at 1 and deeplink at 2. Returns null on any failure.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.network.Request;

import java.util.ArrayList;

import org.json.JSONObject;

public class MembershipDAO {


    public static ArrayList<String> GetMembershipInfoTask(String did, Context context)
    {
        ArrayList<String> result=null;
       try {
            JSONObject param = new JSONObject();

            param.put("did", did);

            result = null;
            Object resp = Request.postRequestCrypt("/lua/bromapp/user/getMembershipInfo", param, context);

            if(resp != null) {
                result = null;
                String res=((JSONObject) resp).getString("res");
                // Any res other than ok, compared ignoring case, leaves result null, the same
                // value callers get when the request fails.
                if(res.equalsIgnoreCase("ok"))
                {
                    // getString throws if any of the three keys is missing, so the list is either
                    // complete or never built.
                    String srl=((JSONObject) resp).getString("srl");
                    String msrl=((JSONObject) resp).getString("msrl");
                    String deeplink=((JSONObject) resp).getString("deeplink");
                    result =new ArrayList<>();
                    result.add(srl);
                    result.add(msrl);
                    result.add(deeplink);
                }
            }
        } catch(Exception err)
       {
            FirebaseCrashlytics.getInstance()
                   .recordException(new Exception("Error_MembershipDao: " + err.getLocalizedMessage()));
       }
        return result;
    }

}
