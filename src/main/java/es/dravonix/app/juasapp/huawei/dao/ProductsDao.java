/*
 * Downloads the product catalogue by posting an empty JSON object and keeps only products whose
 * type is 0. A null answer gives an empty list; a throw outside the per-item loop, such as a
 * non-array answer, gives null with E_UNKNOWN.
 */
package es.dravonix.app.juasapp.huawei.dao;

import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapp.huawei.data.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsDao {
	
	protected static String lastErrorCode = "NO_ERROR";
	
	public static final String error(){
		return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
	}
	
	public static final ArrayList<Product> getProductList(){
		
		lastErrorCode = "NO_ERROR";
		
		ArrayList<Product> productlist = new ArrayList<Product>();
		
		try {
					
			JSONObject json=new JSONObject();

			Object result = Request.postRequest("/lua/bromapp/user/get_products.lua",json);

			
			if(result!=null){
				JSONArray json_array=(JSONArray) result;
				JSONObject item=new JSONObject();
				for(int i = 0;i<json_array.length();i++){
					// Each element has its own try, so one missing any of the seven fields is
					// skipped while the rest are read.
					try {
						Product product = new Product();
						item=json_array.getJSONObject(i);
						
						product.itemId = item.getString("_id");
						product.description = item.getString("desc");
						product.value = item.getInt("value");

						product.price = item.getInt("price");		
						product.stringPrice = item.getString("strprice");
						product.title = item.getString("title");		
						product.type = item.getInt("type");

						// Products with any other type are fully parsed but dropped.
						if ( product.type == 0 ) 
							productlist.add(product);
						}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			lastErrorCode = "E_UNKNOWN";
			return null;
		}
		
		return productlist;
	}

}
