/*
 * Reads user records from the server, writes a user's tags back, and links an extra device to an
 * existing one. updateUserTags merges the server's tag list into the local tag object and decides
 * whether anything needs sending. It then calls one of three writers: by uid, by did, or by user
 * and password, all of which post to the same set-tags endpoint. The writers and
 * addUserDeviceByDID report success only when the reply's res is exactly ok, and they record any
 * exception and return false.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.network.Request;
import es.dravonix.app.juasapp.huawei.utils.Ascii85OutputStream;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDAO {
	
	/**
	 * There is no catch here: a non-object reply throws ClassCastException to the caller, and a
	 * null reply is returned as null.
	 */
	public static JSONObject getUser(JSONObject id, Context context) {
		return (JSONObject)(Request.postRequestCrypt("/usr?i=1", id, context));
	}

	

    /**
     * Identifies the account by a user name and password placed directly in the request body.
     */
    public static boolean setUserTags(String user, String passwd, JSONObject tags,  Context context)
    {
 		boolean result=false;

        try {
            JSONObject param = new JSONObject();

            param.put("uv", Ascii85OutputStream.ModelConstants.UV);
            param.put("user", user);
            param.put("passwd", passwd);
            param.put("tags", tags);
            
            Object resp = Request.postRequestCrypt("/usr/set-tags", param, context);
            if (resp != null) {
                JSONObject json_resp = (JSONObject) resp;

                if (json_resp != null)
                {
                    String res=json_resp.optString("res");
                    // This comparison is case-sensitive, unlike the checks in addPurchase and
                    // GetMembershipInfoTask.
                    if(res.equals("ok"))
                        result=true;
                }
            }
        } catch(Exception err)
        {
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("Error_updateUserTags_DAO: " + err.getLocalizedMessage()));
        }
        return result;
    }

	/**
	 * Wraps the did in a nested id object, the same shape addUserDeviceByDID uses to describe the
	 * new device.
	 */
	public static boolean setUserTagsByDID(String did, JSONObject tags,  Context context)
    {
  		boolean result=false;

        try {
            JSONObject param = new JSONObject();

            param.put("uv", Ascii85OutputStream.ModelConstants.UV);

            JSONObject id=new JSONObject();

            id.put("did", did);

            param.put("id", id);
            param.put("tags", tags);

            Object resp = Request.postRequestCrypt("/usr/set-tags", param, context);

            if (resp != null) {
                JSONObject json_resp = (JSONObject) resp;

                if (json_resp != null)
                {
                    String res=json_resp.optString("res");
                    if(res.equals("ok"))
                        result=true;

                }
            }

        } catch(Exception err)
        {

            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("Error_setUserTagsByDID_DAO: " + err.getLocalizedMessage()));
        }
        return result;
    }
	 /**
	  * Sends the uid as a top-level key instead of inside an id object.
	  */
	 public static boolean setUserTagsByUID(String uid, JSONObject tags, Context context)
	 {
  		boolean result=false;

        try {
            JSONObject JSONparam = new JSONObject();

            JSONparam.put("uv", Ascii85OutputStream.ModelConstants.UV);

            JSONparam.put("uid", uid);

            JSONparam.put("tags", tags);
            Object resp = Request.postRequestCrypt("/usr/set-tags", JSONparam, context);

           if (resp != null) {
                JSONObject json_resp = (JSONObject) resp;

                if (json_resp != null)
                {
                    String res=json_resp.optString("res");
                    if(res.equals("ok"))
                        result=true;
                }
            }
      }
       catch(Exception err)
        {
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("Error_setUserTagsByUID_DAO: " + err.getLocalizedMessage()));
        }

        return result;
    }

     /**
      * Returns false when user is null, when nothing needs sending, when no identity is found, or
      * when any lookup throws. user_tags must hold r, v, mcc and mnc, or the getString calls
      * throw. user_tags is changed in place, so the caller sees the merged values afterwards.
      */
     public static boolean updateUserTags(JSONObject user, JSONObject user_tags, boolean send_anyway, Context context)
    {
        if(user!=null)
            try{

                boolean res=false;
                JSONArray tags = user.getJSONArray("tags");

                String r=user_tags.getString("r");
                String v=user_tags.getString("v");
                String mcc=user_tags.getString("mcc");
                String mnc=user_tags.getString("mnc");


                if(!send_anyway) {
                    boolean no_tag_update = false;
                    // If notagupdate appears more than once, the last entry's value wins.
                    for (int i = 0; i < tags.length(); i++) {
                        JSONObject tagPosition = tags.getJSONObject(i);
                        String notagupdatek = tagPosition.getString("k");

                        if (notagupdatek.equalsIgnoreCase("notagupdate")) {
                            no_tag_update = tagPosition.getBoolean("v");
                        }
                    }
                    // copy of the local tags; keys the server already has are removed below
                    JSONObject UserTagsObject_aux = new JSONObject(user_tags.toString());

                    for (int i = 0; i < tags.length(); i++) {
                        String k = tags.getJSONObject(i).getString("k");
                        JSONObject obj = tags.getJSONObject(i);
                        JSONObject position = tags.getJSONObject(i);

                        // After the loop, the copy holds only local keys the server does not have,
                        // and those are checked for msisdn below.
                        UserTagsObject_aux.remove(k);

                        // A key that exists only on the server is copied into the local tags, and
                        // this alone never marks the update as needed.
                        if (user_tags.opt(k) == null) {
                            user_tags.put(k, obj.getString("v"));
                        } else if ((k.equals("r") && !position.getString("v").equals(r)) ||
                                (k.equals("v") && !position.getString("v").equals(v)) ||
                                (k.equals("mcc") && !position.getString("v").equals(mcc)) ||
                                (k.equals("mnc") && !position.getString("v").equals(mnc))) {
                            // For a differing mcc or mnc, the first chain picks a value: the
                            // server's when notagupdate is set, otherwise the local one if it is
                            // not "0". The second chain then replaces a local "0" with the server
                            // value without setting res, and every other difference sets res.
                            // Example: a server mcc of 214 with a local "0" stores 214 and leaves
                            // res false; a local "215" stores 215 and sets res.
                            if (k.equals("mcc") && no_tag_update)
                                user_tags.put("mcc", Integer.valueOf(position.getString("v")));
                            else if (k.equals("mnc") && no_tag_update)
                                user_tags.put("mnc", Integer.valueOf(position.getString("v")));
                            else if (k.equals("mcc") && !mcc.equals("0"))
                                user_tags.put("mcc", Integer.parseInt(mcc));
                            else if (k.equals("mnc") && !mnc.equals("0"))
                                user_tags.put("mnc", Integer.parseInt(mnc));
                            if (k.equals("mcc") && mcc.equals("0"))
                                user_tags.put("mcc", Integer.parseInt(position.getString("v")));
                            else if (k.equals("mnc") && mnc.equals("0"))
                                user_tags.put("mnc", Integer.parseInt(position.getString("v")));
                            else
                                res=true;
                        }
                    }

                    String user_tags_aux_str=user_tags.toString();
                    // The check runs on the serialized text, so pressGrabar anywhere in the keys
                    // or values forces a send.
                    if(user_tags_aux_str.contains("pressGrabar"))
                        res=true;

                    Iterator<String> keys = UserTagsObject_aux.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if(key.equals("msisdn")) // update if there is msisdn
                            res=true;
                    }
                }
                else
                    res=true;

                // Identities are tried in this order: uid, then the first did, then user and
                // password. Each branch needs res and a non-empty value, so a needed send with no
                // usable identity ends in false.
                String _uid = user.optString("_id");
                if (_uid != null && !_uid.isEmpty() && res) {
                    return setUserTagsByUID(_uid, user_tags, context);
                }

                JSONArray id_array = user.optJSONArray("id");
                if(id_array != null && id_array.length() > 0&&res)  {
                    // Only the first entry of the id array is used. A non-object element throws
                    // ClassCastException, which is recorded and gives false.
                    String _did = ((JSONObject)id_array.get(0)).optString("did");
                    if(_did != null && _did.length() > 0){
                        return setUserTagsByDID(_did, user_tags, context);
                    }
                }


                String userName = user.optString("user");
                String passwd = user.optString("passwd");

                if(userName.length() > 0 &&res&& passwd.length() > 0) {
                        return setUserTags(userName, passwd, user_tags, context);

                }

            } catch(Exception err)
        {
            FirebaseCrashlytics.getInstance().recordException(err);
        }
        return false;
    }

     /**
      * Returns false at once when the new did equals the existing one. Otherwise the new device is
      * described by dtype adr, its did and the optional extra, and attached to the account found
      * by the existing did.
      */
     public static boolean addUserDeviceByDID(String did, String new_did, JSONObject extra, Context context)
     {
 		boolean result=false;

        if(new_did.equals(did))
            return false;

        JSONObject param = new JSONObject();
        try {

            JSONObject id = new JSONObject();
            id.put("dtype", "adr");
            id.put("did", new_did);

            if(extra != null)
                id.put("extra", extra);

            param.put("uv", Ascii85OutputStream.ModelConstants.UV);
            param.put("did", did);
            param.put("id", id);

        } catch(Exception err)
        {
            FirebaseCrashlytics.getInstance().recordException(err);
        }
            Object resp = Request.postRequestCrypt("/usr/add-device", param, context);

            if (resp != null) {
                JSONObject json_resp = (JSONObject) resp;

                if (json_resp != null)
                {
                    String res=json_resp.optString("res");
                    if(res.equals("ok"))
                        result=true;
                }
            }
        return result;
    }
}
