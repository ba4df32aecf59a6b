/*
 * Fetches the offers for a user and country from the server as a JSON array and builds one Offer
 * per element. Null means the request or cast threw; a null answer gives an empty list.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;

import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapp.huawei.data.Offer;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOffersDao {

	protected static String lastErrorCode = "NO_ERROR";

	public static final List<Offer> getOfferList(String uid, Context context){
		
		lastErrorCode = "NO_ERROR";

		List<Offer> retList = new ArrayList<Offer>();

		try {

			JSONObject json=new JSONObject();
			json.put("c", Utils.getCountrySaved(context));
			json.put("sc", Utils.getCountrySelectedSaved(context));
			json.put("uid", uid);

			Object result =  Request.postRequest("/lua/bromapp/user/get_offers.lua",json);
		
			if(result!=null){
				// The answer must be an array; any other type makes the cast throw and the method
				// return null.
				JSONArray json_array=(JSONArray) result;

				JSONObject item=new JSONObject();
				for(int i = 0;i<json_array.length();i++){
					Offer offer = new Offer();
					// Fields are filled in order until one is missing; the offer is still added
					// with the fields set so far, and pic is read separately so its absence alone
					// loses nothing else.
					try {
						item=json_array.getJSONObject(i);
						offer.id = item.getString("id");
						offer.dsc=item.getString("dsc");
						offer.url=item.getString("url");
						offer.act=item.getString("act");
						offer.crd=item.getInt("crd");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					try {
						offer.pic=item.getString("pic");
					} catch (Exception e) {
						e.printStackTrace();
					}
					retList.add(offer);
				}			
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			lastErrorCode = "E_UNKNOWN";
			return null;
		}
		
		return retList;
	
	}

}
