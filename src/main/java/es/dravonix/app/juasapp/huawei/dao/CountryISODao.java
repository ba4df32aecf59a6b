/*
 * Looks up a country code for a mobile country code by posting it to the server and reading
 * info.Alpha from the JSON answer; error() explains a null result.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.util.Log;

import es.zalridex.modumapi.models.http.Request;

import org.json.JSONObject;

public class CountryISODao {
	
	protected static String lastErrorCode = "NO_ERROR";
	
	public static final String error(){
		return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
	}
	
	public static final String getCountryISO( int mcc ){
		
		lastErrorCode = "NO_ERROR";
		
		try {
			JSONObject json=new JSONObject();
			json.put("mcc", mcc);
			Object result = Request.postRequest("/lua/bromapp/user/get_CountryISO_From_MCC.lua",json);		
			if(result!=null){
				JSONObject resultJson = (JSONObject) result;
				JSONObject info=resultJson.getJSONObject("info");
				// optString gives an empty string, not null, when info has no Alpha, so null here
				// always means the request or parsing failed.
				String country=info.optString("Alpha");
				
				Log.d("",country);

			    return country;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			lastErrorCode = "E_UNKNOWN";
		}
		
		return null;
	}

}
