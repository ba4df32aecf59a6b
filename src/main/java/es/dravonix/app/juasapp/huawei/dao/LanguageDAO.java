/*
 * Loads the list of language and country choices from the server for a device id and maps each
 * array entry to a LanguageCountry holding an id, a name and an order. Returns null when the
 * request fails or the response is not an array, and otherwise a list that may be empty.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.data.LanguageCountry;
import es.dravonix.app.juasapp.huawei.network.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageDAO {

    public static List<LanguageCountry> getLanguages(String did, Context context) {

        List<LanguageCountry> list = new ArrayList<LanguageCountry>();

        try {
            JSONObject param = new JSONObject();
            Object resp;
            param.put("did", did);
            resp = Request.postRequestCrypt("/lua/bromapp/user/get_dialplan_list", param, context);

            if(resp != null) {
                // The cast throws for a non-array response, and the outer catch turns that into a
                // null return.
                JSONArray list_array = (JSONArray) resp;
                for(int i=0; i<list_array.length(); i++) {
                    try{
                        LanguageCountry languageCountry = new LanguageCountry();

                        JSONObject obj = list_array.getJSONObject(i);

                        // getString makes _id mandatory, so an entry without it throws and is
                        // skipped. A missing tname gives an empty name, and a missing order_multi
                        // gives 0.
                        languageCountry.id = obj.getString("_id");
                        languageCountry.name = obj.optString("tname");
                        languageCountry.order = obj.optInt("order_multi");

                        list.add(languageCountry);
                    }catch(Exception err){
                        FirebaseCrashlytics.getInstance().recordException(err);
                    }
                }
            }
        }
        catch(Exception err) {
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("Error_GetLanguages: " + err.getLocalizedMessage()));
            return null;
        }

        return list;
    }

}
