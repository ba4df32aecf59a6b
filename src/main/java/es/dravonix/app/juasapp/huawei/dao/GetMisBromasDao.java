/*
 * Fetches a list of Bromas records from the server path "/lua/bromapp/user/get_mis_bromas.lua" and
 * builds Bromas objects from the reply. The request carries the value from Utils.getDID and the
 * saved country codes through Request.postRequestCrypt. A JSONArray reply yields one item per
 * element. A single JSONObject reply is reported to Crashlytics but still parsed into one item,
 * and any other non-null reply is reported and yields no items. In public-only mode the
 * destination and server name are blanked and the name is taken from SharedPreferences. If the
 * first attempt throws, the request is repeated once without the "sc" parameter, using the same
 * parsing.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.data.Bromas;
import es.dravonix.app.juasapp.huawei.network.Request;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static methods: every call builds its own parameters and result list, so
 * concurrent calls share nothing here beyond SharedPreferences and Crashlytics.
 */
public class GetMisBromasDao {

    /**
     * Convenience overload that always asks for the public-only view (isPublicOnly = true), so
     * callers of this form get blanked destinations and locally stored names.
     */
    public static List<Bromas> getBromasList(Context mContext){
        return getBromasList(mContext, true);
    }

    /**
     * Returns an empty list when the server reply is null or has an unhandled type. It returns
     * null only when the retry path throws a JSONException. Unchecked exceptions thrown during the
     * retry propagate to the caller, so callers must handle a null result as well as an empty one.
     */
    public static List<Bromas> getBromasList(Context mContext, boolean isPublicOnly){
        // Created once outside both attempts; the retry in the catch block appends to this same
        // list rather than a fresh one.
        List<Bromas> lstBromas = new ArrayList<Bromas>();
        try{
            JSONObject params = new JSONObject();
            params.put("uid", Utils.getDID(mContext));
            // "c" and "sc" come from two different saved settings; only "sc" is dropped when the
            // request is retried.
            params.put("c", Utils.getCountrySaved(mContext));
            params.put("sc", Utils.getCountrySelectedSaved(mContext));
            // The "lpd" key is sent only in public-only mode; otherwise it is absent rather than
            // sent as false.
            if(isPublicOnly){
                params.put("lpd", true);
            }
            // The reply is typed as Object, so the branches below decide how to parse it by
            // checking whether it is a JSONArray or a JSONObject.
            Object objReq = Request.postRequestCrypt("/lua/bromapp/user/get_mis_bromas.lua", params, mContext);
            // A null reply returns the empty list at once and does not trigger the retry, which
            // runs only when an exception is thrown.
            if(objReq == null){
                return lstBromas;
            }else {
                if(objReq instanceof JSONArray) {
                    JSONArray jArray = (JSONArray) objReq;
                    for (int l = 0; l < jArray.length(); l++) {
                        // Each element has its own try, so one malformed element (for example a
                        // non-object entry making getJSONObject throw) is recorded and skipped
                        // while the rest are still added.
                        try {
                            Bromas bromas = new Bromas();
                            JSONObject jsonObj = jArray.getJSONObject(l);
                            // optString returns an empty string when "_id" is missing, and that
                            // empty id is later used to build the SharedPreferences key.
                            bromas.itemId = jsonObj.optString("_id");
                            // Public-only mode never copies "dst", even when the server sends it.
                            if (!isPublicOnly) {
                                bromas.destino = jsonObj.optString("dst");
                            } else {
                                bromas.destino = "";
                            }
                            bromas.dialplan = jsonObj.optString("dial");
                            // optInt gives 0 when "create_t" is absent or not numeric, so 0 marks
                            // a missing creation time.
                            bromas.fechaCreate = jsonObj.optInt("create_t");
                            bromas.fecha = jsonObj.optString("fecha");
                            try {
                                bromas.titulo = jsonObj.optString("titulo");
                            } catch (Exception exTitulo) {
                                bromas.titulo = "";
                            }
                            try {
                                if (!isPublicOnly) {
                                    bromas.nombre = jsonObj.optString("nombre");
                                } else {
                                    bromas.nombre = "";
                                }
                            } catch (Exception exName) {
                                bromas.nombre = "";
                            }
                            try {
                                bromas.url = jsonObj.optString("url");
                            } catch (Exception exUrl) {
                                bromas.url = "";
                            }
                            try {
                                // optBoolean returns false for a missing key instead of throwing,
                                // so an absent "returned" becomes false; the true in the catch
                                // applies only if the read itself throws.
                                bromas.returned = jsonObj.optBoolean("returned");
                            } catch (Exception exReturned) {
                                bromas.returned = true;
                            }
                            try {
                                bromas.generated = jsonObj.optBoolean("gnt");
                            } catch (Exception exGenerated) {
                                bromas.generated = true;
                            }
                            try {
                                bromas.queued = jsonObj.optBoolean("queued");
                            } catch (Exception exQueued) {
                                bromas.queued = false;
                            }
                            try {
                                bromas.removed = jsonObj.optBoolean("rmv");
                            } catch (Exception exRmv) {
                                bromas.removed = false;
                            }
                            try {
                                // The has() check makes a missing "amd" explicitly false.
                                // optBoolean would give the same result, so the check changes
                                // nothing for absent keys.
                                if (jsonObj.has("amd")) {
                                    bromas.contestador = jsonObj.optBoolean("amd");
                                } else {
                                    bromas.contestador = false;
                                }
                            } catch (Exception exAMD) {
                                bromas.contestador = false;
                            }
                            try {
                                bromas.pic = jsonObj.optString("pic");
                            } catch (Exception excPhoto) {
                                bromas.pic = "";
                            }
                            // Runs after the earlier blanking, so in public mode nombre always
                            // ends up as the stored value or the placeholder. Example: itemId "a1"
                            // reads key "jokenamea1", and if that key was never saved the fixed
                            // placeholder string is used.
                            if (isPublicOnly) {
                                SharedPreferences prefs = mContext.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
                                String newName = prefs.getString("jokename" + bromas.itemId, "??????");
                                bromas.nombre = newName;
                            }
                            lstBromas.add(bromas);
                        } catch (Exception jsonEx) {
                            // Per-item failures are only recorded; the loop goes on to the next
                            // index.
                            FirebaseCrashlytics.getInstance().recordException(jsonEx);
                        }
                    }
                }else if(objReq instanceof JSONObject){
                    // A lone object is treated as unexpected. Its full text is attached as the
                    // "Result" custom key before a marker exception is recorded, so the report
                    // shows what the server sent.
                    FirebaseCrashlytics.getInstance().setCustomKey("Result", objReq.toString());
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetMisBromasDao_JO "));
                    try {
                        // Parsed with the same field rules as an array element, so a lone object
                        // still produces at most one item.
                        Bromas bromas = new Bromas();
                        JSONObject jsonObj = (JSONObject)objReq;
                        bromas.itemId = jsonObj.optString("_id");
                        if(!isPublicOnly){
                            bromas.destino = jsonObj.optString("dst");
                        }else {
                            bromas.destino = "";
                        }
                        bromas.dialplan = jsonObj.optString("dial");
                        bromas.fechaCreate = jsonObj.optInt("create_t");
                        bromas.fecha = jsonObj.optString("fecha");
                        try{
                            bromas.titulo = jsonObj.optString("titulo");
                        }catch (Exception exTitulo){
                            bromas.titulo = "";
                        }
                        try{
                            if(!isPublicOnly){
                                bromas.nombre = jsonObj.optString("nombre");
                            }else {
                                bromas.nombre = "";
                            }
                        }catch (Exception exNombre){
                            bromas.nombre = "";
                        }
                        try{
                            bromas.url = jsonObj.optString("url");
                        }catch (Exception exreturned){
                            bromas.url = "";
                        }
                        try{
                            bromas.returned = jsonObj.optBoolean("returned");
                        }catch (Exception exreturned){
                            bromas.returned = true;
                        }
                        try{
                            bromas.generated = jsonObj.optBoolean("gnt");
                        }catch (Exception exgenerated){
                            bromas.generated = true;
                        }
                        try{
                            bromas.queued = jsonObj.optBoolean("queued");
                        }catch (Exception exQueued){
                            bromas.queued = false;
                        }
                        try{
                            bromas.removed = jsonObj.optBoolean("rmv");
                        }catch (Exception exRmv){
                            bromas.removed = false;
                        }
                        try{
                            if(jsonObj.has("amd")){
                                bromas.contestador = jsonObj.optBoolean("amd");
                            }else{
                                bromas.contestador = false;
                            }
                        }catch (Exception exAMD){
                            bromas.contestador = false;
                        }
                        try{
                            bromas.pic = jsonObj.optString("pic");
                        }catch (Exception excPhoto){
                            bromas.pic = "";
                        }
                        if(isPublicOnly){
                            SharedPreferences prefs = mContext.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
                            String newName = prefs.getString("jokename"+bromas.itemId, "??????");
                            bromas.nombre = newName;
                        }

                        lstBromas.add(bromas);
                    }catch (Exception jsonEx){
                        FirebaseCrashlytics.getInstance().recordException(jsonEx);
                    }
                }else{
                    // Any other reply type adds nothing and leaves the list empty, but is still
                    // reported so unexpected shapes can be traced.
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetMisBromasDao_NI "));
                }
            }
            // Reached for every non-null reply type, so an empty list here can mean an empty
            // array, a failed single object or an unknown type.
            return  lstBromas;
        }catch (Exception exReq){
            FirebaseCrashlytics.getInstance().recordException(exReq);
            // Retry without the selected country
            try{
                // Rebuilds the parameters from scratch with the same "uid", "c" and optional
                // "lpd", leaving out only "sc".
                JSONObject params = new JSONObject();
                params.put("uid", Utils.getDID(mContext));
                params.put("c", Utils.getCountrySaved(mContext));
                if(isPublicOnly){
                    params.put("lpd", true);
                }
                // Same path and call as the first attempt; there is no further retry if this one
                // fails.
                Object objReq = Request.postRequestCrypt("/lua/bromapp/user/get_mis_bromas.lua", params, mContext);
                // A null reply on the retry also returns the list as built so far, not null.
                if(objReq == null){
                    return lstBromas;
                }else {
                    if(objReq instanceof JSONArray) {
                        JSONArray jArray = (JSONArray) objReq;
                        // The same per-element isolation as the first attempt: bad elements are
                        // recorded and skipped.
                        for (int l = 0; l < jArray.length(); l++) {
                            try {
                                Bromas bromas = new Bromas();
                                JSONObject jsonObj = jArray.getJSONObject(l);
                                bromas.itemId = jsonObj.optString("_id");
                                if (!isPublicOnly) {
                                    bromas.destino = jsonObj.optString("dst");
                                } else {
                                    bromas.destino = "";
                                }
                                // Field reading below mirrors the first attempt. Only the order of
                                // fechaCreate and dialplan differs, which does not affect the
                                // result.
                                bromas.fechaCreate = jsonObj.optInt("create_t");
                                bromas.dialplan = jsonObj.optString("dial");
                                bromas.fecha = jsonObj.optString("fecha");
                                try {
                                    bromas.titulo = jsonObj.optString("titulo");
                                } catch (Exception exTitulo) {
                                    bromas.titulo = "";
                                }
                                try {
                                    if (!isPublicOnly) {
                                        bromas.nombre = jsonObj.optString("nombre");
                                    } else {
                                        bromas.nombre = "";
                                    }
                                } catch (Exception exName) {
                                    bromas.nombre = "";
                                }
                                try {
                                    bromas.url = jsonObj.optString("url");
                                } catch (Exception exUrl) {
                                    bromas.url = "";
                                }
                                try {
                                    bromas.returned = jsonObj.optBoolean("returned");
                                } catch (Exception exReturned) {
                                    bromas.returned = true;
                                }
                                try {
                                    bromas.generated = jsonObj.optBoolean("gnt");
                                } catch (Exception exGenerated) {
                                    bromas.generated = true;
                                }
                                try {
                                    bromas.queued = jsonObj.optBoolean("queued");
                                } catch (Exception exQueued) {
                                    bromas.queued = false;
                                }
                                try {
                                    bromas.removed = jsonObj.optBoolean("rmv");
                                } catch (Exception exRmv) {
                                    bromas.removed = false;
                                }
                                try {
                                    // Here "amd" is read without a has() check; optBoolean still
                                    // yields false when the key is absent, so the outcome matches
                                    // the first attempt.
                                    bromas.contestador = jsonObj.optBoolean("amd");
                                } catch (Exception exAMD) {
                                    bromas.contestador = false;
                                }
                                try {
                                    bromas.pic = jsonObj.optString("pic");
                                } catch (Exception excPhoto) {
                                    bromas.pic = "";
                                }
                                // The same local-name substitution as the first attempt, keyed by
                                // "jokename" plus the possibly empty itemId.
                                if (isPublicOnly) {
                                    SharedPreferences prefs = mContext.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
                                    String newName = prefs.getString("jokename" + bromas.itemId, "??????");
                                    bromas.nombre = newName;
                                }
                                lstBromas.add(bromas);
                            } catch (Exception jsonEx) {
                                FirebaseCrashlytics.getInstance().recordException(jsonEx);
                            }
                        }
                    }else if(objReq instanceof JSONObject){
                        // The lone-object case on the retry is reported exactly like the first
                        // attempt's, so identical marker exceptions can come from either attempt.
                        FirebaseCrashlytics.getInstance().setCustomKey("Result", objReq.toString());
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetMisBromasDao_JO "));
                        try {
                            Bromas bromas = new Bromas();
                            JSONObject jsonObj = (JSONObject)objReq;
                            bromas.itemId = jsonObj.optString("_id");
                            if(!isPublicOnly){
                                bromas.destino = jsonObj.optString("dst");
                            }else {
                                bromas.destino = "";
                            }
                            bromas.fechaCreate = jsonObj.optInt("create_t");
                            bromas.dialplan = jsonObj.optString("dial");
                            bromas.fecha = jsonObj.optString("fecha");
                            try{
                                bromas.titulo = jsonObj.optString("titulo");
                            }catch (Exception exTitulo){
                                bromas.titulo = "";
                            }
                            try{
                                if(!isPublicOnly){
                                    bromas.nombre = jsonObj.optString("nombre");
                                }else {
                                    bromas.nombre = "";
                                }
                            }catch (Exception exNombre){
                                bromas.nombre = "";
                            }
                            try{
                                bromas.url = jsonObj.optString("url");
                            }catch (Exception exreturned){
                                bromas.url = "";
                            }
                            try{
                                bromas.returned = jsonObj.optBoolean("returned");
                            }catch (Exception exreturned){
                                bromas.returned = true;
                            }
                            try{
                                bromas.generated = jsonObj.optBoolean("gnt");
                            }catch (Exception exgenerated){
                                bromas.generated = true;
                            }
                            try{
                                bromas.queued = jsonObj.optBoolean("queued");
                            }catch (Exception exQueued){
                                bromas.queued = false;
                            }
                            try{
                                bromas.removed = jsonObj.optBoolean("rmv");
                            }catch (Exception exRmv){
                                bromas.removed = false;
                            }
                            try{
                                bromas.contestador = jsonObj.optBoolean("amd");
                            }catch (Exception exAMD){
                                bromas.contestador = false;
                            }
                            try{
                                bromas.pic = jsonObj.optString("pic");
                            }catch (Exception excPhoto){
                                bromas.pic = "";
                            }
                            if(isPublicOnly){
                                SharedPreferences prefs = mContext.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
                                String newName = prefs.getString("jokename"+bromas.itemId, "??????");
                                bromas.nombre = newName;
                            }

                            lstBromas.add(bromas);
                        }catch (Exception jsonEx){
                            FirebaseCrashlytics.getInstance().recordException(jsonEx);
                        }
                    }else{
                        // Unknown reply types on the retry are reported and contribute no items.
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetMisBromasDao_NI "));
                    }
                }
                // Returns whatever the list holds, including anything added before the first
                // attempt failed.
                return  lstBromas;
            }catch (JSONException exBack){
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetMisBromasDao: "+ exBack.getLocalizedMessage()));
                return null;
            }
        }
    }


}
