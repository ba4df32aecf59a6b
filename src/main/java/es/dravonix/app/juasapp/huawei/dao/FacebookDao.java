/*
 * Registers the given ids and app version with the server and reports whether it answered res
 * "ok"; a null answer, another res or any exception gives false.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.util.Log;

import es.zalridex.modumapi.models.http.Request;

import org.json.JSONObject;

public class FacebookDao {
	
	protected static String lastErrorCode = "NO_ERROR";
	
	/**
	 * Gives this class's own code once it records one, otherwise the last code Request recorded,
	 * so a null or failed answer still has a reason.
	 */
	public static final String error(){
		return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
	}
	
	public static final boolean RegisterFacebookTask( String uid, String did, String fb_id, String version, int version_num  ){
		String tag = "FacebookDAO";
		
		lastErrorCode = "NO_ERROR";
		
		Log.i(tag, "RegisterFacebookTask");
		
		try {
			JSONObject json=new JSONObject();
			json.put("did", uid);
			json.put("fbid", did);
			json.put("tbid",fb_id );
			json.put("version", version );
			json.put("version_num", version_num );
			
			Object result =  Request.postRequest("/lua/bromapp/user/registerFacebookAndroid.lua",json) ;
			
			if(result!=null){
				
				Log.i(tag, "Result: " + result.toString());
				
				JSONObject resultJson = (JSONObject) result;

				String strresult=resultJson.getString("res");
				// equalsIgnoreCase accepts "OK" as well as "ok"; any other value falls through to
				// false.
				if(strresult.equalsIgnoreCase("ok")){
					return true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			lastErrorCode = "E_UNKNOWN";
		}
		
		return false;
		
	}

}
