/*
 * Fetches a ranked list of Bromas items from the server and maps each JSON entry onto a Bromas
 * object. The request carries the saved country and selected country from Utils, the caller's id
 * and, when one is saved, the selected language. Request.postRequestCrypt performs the post and
 * returns an untyped response. Callers must tell three outcomes apart: null when building or
 * sending the request throws, an empty list when the response is null or not a JSON array, and a
 * possibly partial list otherwise.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.data.Bromas;
import es.dravonix.app.juasapp.huawei.network.Request;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTopTenDao {

    /**
     * Returns null only from the outer catch. A null response falls through to return the empty
     * list created below.
     */
    public static List<Bromas> getTopTenList(String did, Context context)
    {
        List<Bromas> list = new ArrayList<>();
        try {
            Object resp;
            JSONObject param = new JSONObject();

            String country;
            String subcountry;

            country=Utils.getCountrySaved(context);
            subcountry=Utils.getCountrySelectedSaved(context);

            param.put("c", country);
            param.put("sc", subcountry);
            param.put("uid", did);
            String chc = Utils.getSelectedLanguage(context);
            // The language key is sent only when a language is saved, so the server then gets no
            // chc entry at all rather than a null value.
            if(chc != null) {
                param.put("chc", chc);
                Log.d("CHC", "Enviando chc: " + chc);
            }

            resp = Request.postRequestCrypt("/lua/bromapp/user/get_top_ten.lua", param, context);

            if(resp != null) {
                // A JSONObject response is not parsed: it is recorded as an error and the list
                // stays empty.
                if(resp instanceof JSONArray) {
                    JSONArray list_array = (JSONArray) resp;
                    for(int i=0; i<list_array.length(); i++) {
                       // Each entry gets its own try, so one bad entry is recorded and skipped
                       // without dropping the rest. For example, an array of three whose second
                       // element is not an object yields a list of two.
                       try {
                           Bromas item = new Bromas();
                           JSONObject obj = list_array.getJSONObject(i);

                           // optString returns an empty string when the key is absent, so a
                           // missing field leaves the item with an empty value rather than null.
                           try {
                               item.itemId = obj.optString("_id");
                           }catch (Exception err){
                               item.itemId = "";
                           }

                           try {
                               item.destino = obj.optString("dst");
                           }catch (Exception err){
                               item.destino = "";
                           }

                           try {
                               item.dialplan = obj.optString("dial");
                            }catch (Exception err){
                               item.dialplan = "";
                            }

                            try {
                               item.fecha = obj.optString("fecha");
                            }catch (Exception err){
                                item.fecha = "";
                            }

                            try {
                               item.titulo = obj.optString("titulo");
                            }catch (Exception err){
                                item.titulo = "";
                            }

                            try {
                               item.nombre = obj.optString("nombre");
                            }catch (Exception err){
                               item.nombre = "";
                            }

                            try {
                               item.url = obj.optString("url");
                            }catch (Exception err){
                               item.url = "";
                            }

                            try {
                               item.pic = obj.optString("pic");
                            }catch (Exception err){
                               item.pic = "";
                            }

                            list.add(item);

                        }catch(Exception err){
                           FirebaseCrashlytics.getInstance().recordException(err);
                        }
                    }
                }
                else {
                    FirebaseCrashlytics.getInstance()
                            .recordException(new Exception("Error_GetTopTenDao_JO"));
                }
            }
        } catch (Exception err){
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("Error_GetTopTenDao: " + err.getLocalizedMessage()));
            return null;
        }


        return list;
    }
}
