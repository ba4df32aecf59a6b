/*
 * Creates joke tasks on the backend, each under an identifier built on the device. Both public
 * methods first get "_id" from getDigest, which hashes the current time and the item's "uid". They
 * then move the item's "nombre" into shared preferences under "jokename" plus that id, post the
 * item encrypted and return the server's reply object. createTask also adds the original device id
 * and, optionally, the chosen language. createTaskJoin instead records expected audio file names
 * in the static DataStore fields. The caller's JSONObject is changed in place.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.network.Request;
import es.dravonix.app.juasapp.huawei.utils.Ascii85Coder;
import es.dravonix.app.juasapp.huawei.utils.Base64;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CreateTaskDao {

    /**
     * Returns the reply even when "res" is not OK, so callers must check it themselves. Null means
     * no id, no reply, or an exception that was recorded to Crashlytics.
     */
    public static JSONObject createTask(JSONObject item_join, Context applicationContext){

        try{
            String id_ = getDigest(item_join);
            if (id_ != null) {
                String ouid = Utils.getOriginalDID(applicationContext);
                item_join.put("odid", ouid);
                item_join.put("_id", id_);

                SharedPreferences cp = applicationContext.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = cp.edit();

                // getString throws if "nombre" is missing, which aborts before anything is posted.
                // Removing the name afterwards keeps it out of the payload, so it is stored only
                // on the device.
                editor.putString("jokename" + id_, item_join.getString("nombre"));
                item_join.remove("nombre");

                // "chc" is added only when the language selector is enabled and a language has
                // been chosen.
                if (Utils.getShowLanguageSelector(applicationContext)) {
                    String selectedLanguage = Utils.getSelectedLanguage(applicationContext);
                    if (selectedLanguage != null) {
                        item_join.put("chc", selectedLanguage);
                        Log.d("CHC", "Enviando chc: " + selectedLanguage);
                    }
                }

                Object retorno = Request.postRequestCrypt("/lua/bromapp/user/create_task.lua", item_join, applicationContext);
                if (retorno != null) {
                    JSONObject jsonObject = (JSONObject) retorno;
                    String status = jsonObject.optString("res");
                    if (status.equalsIgnoreCase("OK")) {

                        // "rec" must be present; if it is missing, the exception makes the method
                        // return null and the preference edits staged above are never applied.
                        boolean hasAudio = item_join.getBoolean("rec");
                        if(!hasAudio){
                            editor.putBoolean(id_,false);
                        }

                        // Preferences are written only on an OK reply, so a failed create leaves
                        // no stored joke name.
                        editor.apply();
                    }
                    return jsonObject;
                }
                return null;
            }
        }
        catch (Exception e) {
            Exception ex = new Exception("Error_CreateTaskDao: " + e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
            return null;
        }
        return null;
    }

    /**
     * Unlike createTask, sends no "odid" or "chc". On an OK reply it sets the DataStore audio file
     * names instead of a per-task flag. A non-OK reply or a null id clears those names, while a
     * null reply or an exception leaves them as they were.
     */
    public static JSONObject createTaskJoin(JSONObject item_join, Context applicationContext) {
        try {
            String id_ = getDigest(item_join);

            if (id_ != null) {
                item_join.put("_id", id_);

                SharedPreferences cp = applicationContext.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = cp.edit();

                editor.putString("jokename" + id_, item_join.getString("nombre"));
                item_join.remove("nombre");

                Object retorno = Request.postRequestCrypt("/lua/bromapp/user/create_sip_task_join.lua", item_join, applicationContext);
                if (retorno != null) {
                    JSONObject jsonObject = (JSONObject) retorno;
                    String status = jsonObject.optString("res");
                    if (status.equalsIgnoreCase("OK")) {
                        boolean hasAudio = item_join.getBoolean("rec");

                        if(hasAudio){
                            // For an id "abc" this gives "_mnt_volatilefs_stage_final_abc.wav" and
                            // "abc".
                            DataStore.nameFileAdan = "_mnt_volatilefs_stage_final_"+id_+".wav";
                            DataStore.nameFileDownloaded = id_;
                        }else {
                            DataStore.nameFileAdan = "";
                            DataStore.nameFileDownloaded = "";
                        }

                        editor.apply();
                    } else {
                        Log.d("TestDescarga", "CreateTaskDao NotOk");
                        DataStore.nameFileAdan = "";
                        DataStore.nameFileDownloaded = "";
                    }

                    return jsonObject;
                }
            } else {
                DataStore.nameFileAdan = "";
                DataStore.nameFileDownloaded = "";
            }
        } catch(Exception e){
            Exception ex = new Exception("Error_CreateTaskDao: " + e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
            return null;

        }
        return null;
    }

    /**
     * The id is the MD5 of the current time as yyyyMMddHHmmss followed by the uid, Base64-encoded
     * with the web-safe alphabet and cut to 19 characters. Two calls with the same uid in the same
     * second therefore get the same id. Returns null, after recording the error, if "uid" is
     * missing or hashing fails.
     */
    private static String getDigest(JSONObject item_join) {
        try {
            String uid = item_join.getString("uid");
            // Uses the device's default time zone, so the same instant can give different ids on
            // devices set to different zones.
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
            Date now = new Date();
            String strDate = sdfDate.format(now);

            strDate += uid;

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.update(strDate.getBytes(), 0, strDate.length());

            // The hex form is only logged. A positive BigInteger drops leading zero digits, so its
            // length can be under 32.
            BigInteger bigInt = new BigInteger(1, messageDigest.digest());

            String md5hex = bigInt.toString(16);
            System.out.println("MD5: " + md5hex.length());
            System.out.println("MD5: " + md5hex);


            // Covertir a b85
            String idAndroid85;

            // The digest is computed again, this time over the whole byte array, into a 16-byte
            // buffer that both encodings below read.
            byte[] digestBinary = strDate.getBytes();
            byte[] digestBinary2 = new byte[16];
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.update(digestBinary, 0, digestBinary.length);
            messageDigest.digest(digestBinary2, 0, 16);

            // The Ascii85 form is only printed, never returned. Line breaks and the "<~" and "~>"
            // delimiters are removed, and the last character is dropped when 20 or more remain.
            idAndroid85 = Ascii85Coder.encodeBytesToAscii85(digestBinary2).replaceAll("(\\r|\\n)", "");


            if(idAndroid85.startsWith("<~") && idAndroid85.endsWith("~>")) {
                idAndroid85 = idAndroid85.substring(2, idAndroid85.length() - 2).trim();
            }

            if(idAndroid85.length() >= 20) {
                idAndroid85 = idAndroid85.substring(0, idAndroid85.length()-1).trim();
            }


            System.out.println("MD5 85: " + idAndroid85.length());
            System.out.println("MD5 85: " + idAndroid85);

            String idAndroid64;
            idAndroid64 = Base64.encodeWebSafe(digestBinary2, false);
            // Sixteen bytes take at least 22 Base64 characters, so this cut normally applies and
            // the id keeps its first 19.
            if(idAndroid64.length() >= 20) {
                idAndroid64 = idAndroid64.substring(0, 19).trim();
            }
            System.out.println("MD5 16: " + idAndroid64.length());
            System.out.println("MD5 16: " + idAndroid64);

            // Removing spaces can leave the id shorter than 19 characters.
            idAndroid64 = idAndroid64.replace(" ","");


            return idAndroid64;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }
}
