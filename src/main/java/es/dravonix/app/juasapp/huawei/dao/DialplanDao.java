/*
 * Downloads the dial plans for the saved country, the selected country and the user, and maps each
 * array element to a DialplanItem. The chosen language is added as "chc" when the language
 * selector is enabled. The result has three shapes: a filled list when the reply is a JSON array,
 * and an empty list when the reply is null or not an array, with the second case recorded. It is
 * null when building the request or posting throws.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.data.DialplanItem;
import es.dravonix.app.juasapp.huawei.network.Request;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialplanDao {

    public static List<DialplanItem> getDialplanList(String uid, Context applicationContext){
        List<DialplanItem> dialplanList = new ArrayList<>();
        try {
            DialplanItem dialplanItem;
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("c", Utils.getCountrySaved(applicationContext));
            jsonParams.put("sc", Utils.getCountrySelectedSaved(applicationContext));
            jsonParams.put("uid", uid);

            if (Utils.getShowLanguageSelector(applicationContext)) {
                String selectedLanguage = Utils.getSelectedLanguage(applicationContext);
                if (selectedLanguage != null) {
                    jsonParams.put("chc", selectedLanguage);
                    Log.d("CHC", "Enviando chc: " + selectedLanguage);
                }
            }

            Object retorno = Request.postRequestCrypt("/lua/bromapp/user/get_dialplan.lua", jsonParams, applicationContext);
            if (retorno != null) {
                if(retorno instanceof JSONArray) {
                    JSONArray jsonArr = (JSONArray) retorno;
                    // dialPlan is declared outside the loop. If getJSONObject(i) throws, the
                    // country read below comes from the previous element, or from this empty
                    // object on the first pass.
                    JSONObject dialPlan = new JSONObject();
                    for(int i = 0; i < jsonArr.length(); i++)
                    {
                        dialplanItem = new DialplanItem();
                        // All fields are copied in one try block. A failure partway leaves the
                        // later fields at their DialplanItem defaults, but the item is still added
                        // to the list.
                        try {
                            dialPlan = jsonArr.getJSONObject(i);
                            // The "_id" value fills both itemId and dialplan.
                            dialplanItem.itemId = dialPlan.optString("_id");
                            dialplanItem.description= dialPlan.optString("desc");
                            // "hits" is the only field read with a throwing getter. If it is
                            // absent or not numeric, the fields after it are skipped for this
                            // item.
                            dialplanItem.hits= dialPlan.getInt("hits");
                            dialplanItem.image_url= dialPlan.optString("image_url");
                            dialplanItem.dialplan= dialPlan.optString("_id");
                            dialplanItem.titulo= dialPlan.optString("titulo");
                            dialplanItem.audiofile= dialPlan.optString("audiofile");
                            dialplanItem.enabled= dialPlan.optBoolean("enabled");
                            dialplanItem.iaMode= dialPlan.optString("IA");
                            dialplanItem.hint= dialPlan.optString("hint");
                            dialplanItem.detailIAInfo= dialPlan.optString("label_1");
                            dialplanItem.detailIAField= dialPlan.optString("label_2");
                            dialplanItem.detailIATip= dialPlan.optString("label_3");
                        }catch(Exception e){
                            // requireNonNull throws NullPointerException when the exception has no
                            // message. That escapes this catch and reaches the outer one, so the
                            // whole method returns null.
                            String errorMessage = Objects.requireNonNull(e.getMessage());
                            Log.d("Error", errorMessage);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        try {
                            // optString gives an empty string for a missing "cou" rather than
                            // throwing.
                            dialplanItem.country = dialPlan.optString("cou");
                        }catch(Exception e){
                            String errorMessage = Objects.requireNonNull(e.getMessage()); // Guarda el mensaje de error en una nueva variable
                            Log.d("Error", errorMessage);
                        }

                        dialplanList.add(dialplanItem);
                    }
                    return dialplanList;
                }
                else {
                    // A non-array reply is recorded, and the method then returns the empty list.
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialplanDao_JO "));
                }
            }
        } catch(Exception e){
            Exception ex = new Exception("Error_DialplanDao: " + e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
            return null;
        }
        return dialplanList;
    }
}
