/*
 * Reports a completed purchase to the server and builds the receipt object that goes with it.
 * getGPlayReceipt packs the signed data and signature into a JSONObject. addPurchase then sends
 * that object under the receipt key, together with the product, device, price in micros and
 * currency.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPurchaseDAO {

    public static boolean addPurchase(String did, String method, JSONObject receipt, String product_id, String price_micro, String currency, Context context)
    {
        try {
            JSONObject param = new JSONObject();

            param.put("uv", "bromapp");
            param.put("prod_id", product_id);
            param.put("did", did);
            param.put("method", method);
            param.put("receipt", receipt);
            param.put("price_micro", price_micro);
            param.put("currency", currency);

            Object resp = Request.postRequestCrypt("/lua/bromapp/user/purchase.lua", param, context);

            if(resp != null) {
                JSONObject json_resp = (JSONObject) resp;

                // Returns true only for a res of ok, ignoring case. A reply without res, or with
                // any other value, is logged and falls through to false, as do null replies and
                // exceptions.
                if(json_resp != null &&
                        json_resp.has("res") &&
                        json_resp.optString("res").equalsIgnoreCase("ok"))
                    return true;
                else
                    Log.d("PURCHASE", "PurchaseDAO.addPurchase(): " + resp);
            }
        }
        catch(Exception err)
        {
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("Error_MyPurchaseDao: " + err.getLocalizedMessage()));
        }
        return false;
    }
    public static JSONObject getGPlayReceipt(String SignedData, String Signature){
        JSONObject receipt = new JSONObject();
        try {

        receipt.put("SignedData", SignedData);
        receipt.put("Signature", Signature);

        }catch(JSONException err)
        {
            FirebaseCrashlytics.getInstance().recordException(err);
            // Callers get null rather than a half-filled receipt when a put fails.
            receipt = null;
        }

        return receipt;
    }
}
