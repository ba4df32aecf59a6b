/*
 * Wraps the Play Billing client to load prices for six fixed in-app products, start a purchase
 * flow, and settle each signed, completed purchase by posting its receipt to the app's server and
 * then consuming it. checkPurchases, getPurchases and launchPurchase all go through
 * createBillingClient, which connects and then runs a per-call callback. Every finished setup also
 * re-reads owned in-app purchases and feeds them to handlePurchase, so purchases not yet consumed
 * are tried again. Shared state is the client, the price cache filled by getSkus and read when
 * posting, the callback set by launchPurchase, and a reconnect counter; failures go to Crashlytics
 * and to analytics events.
 */
package es.dravonix.app.juasapp.huawei.utils;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.network.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseUtilsFacturacion {
    /**
     * Context stored at construction; the listeners, getSkus and handlePurchase use it for
     * analytics events and the device id, even when a method was given a different context for
     * building the client.
     */
    private final Context context;


    /**
     * Upper bound on reconnect attempts made from onBillingServiceDisconnected, compared against
     * numIntentos.
     */
    private final int numMaxIntentos = 10;
    /**
     * Price cache keyed by product id, holding the price in micros as a decimal string; getSkus
     * fills it and handlePurchase reads it for the price_micro field, so an id missing here means
     * no price in the server request.
     */
    Map<String, String> pricesMap = new HashMap<>();
    /**
     * Created lazily in createBillingClient and null until a connecting method has run; getSkus
     * and consumePurchase are only reached after a setup, so they can use it directly.
     */
    private BillingClient billingClient = null;
    /**
     * Receiver of purchase outcomes, with true meaning failure; until launchPurchase sets it,
     * results arriving from checkPurchases or getPurchases take the null branches and are only
     * logged.
     */
    private PurchaseFinishedCallback purchaseCallback = null;
    /**
     * Reports the consume result: response code 0 (OK) counts as success, any other code as error.
     * With no callback set, the result is logged with its debug message and purchase token,
     * whatever its code.
     */
    private ConsumeResponseListener consumePurchaseResponseListener =
            new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    if (purchaseCallback != null) {
                        purchaseCallback.onPurchaseFinished(billingResult.getResponseCode() != 0);
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_ConsumeResponseNull: " + billingResult.getDebugMessage() + " token: " + s));
                        try {
                            JSONObject json = new JSONObject();
                            json.put("Error_Message", billingResult.getDebugMessage());
                            json.put("Token", s);
                            Utils.sendEventAnalyticsWithParams(context, "Error_Purchase_ConsumeResponseNull", json);
                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            };
    /**
     * Receives results of a launched billing flow. For an OK result each purchase is
     * signature-checked before handlePurchase; the first one that fails the check reports an error
     * and returns, so later purchases in the same list are not handled in this call. Cancellation
     * is silent, an already-owned item is only logged to Crashlytics, and any other code is logged
     * and sent to analytics.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (PurchaseSecurity.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                                handlePurchase(purchase);
                            } else {
                                if (purchaseCallback != null) {
                                    purchaseCallback.onPurchaseFinished(true);
                                } else {
                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_PurchaseUpdatedNull: " + billingResult.getDebugMessage()));
                                    try {
                                        JSONObject json = new JSONObject();
                                        json.put("Error_Message", billingResult.getDebugMessage());
                                        Utils.sendEventAnalyticsWithParams(context, "Purchase_PurchaseUpdatedNull", json);
                                    } catch (JSONException e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                                return;
                            }
                        }
                    } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                        // user cancelled: nothing to report
                    } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_PurchaseUpdatedAlready: " + billingResult.getDebugMessage()));
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_PurchaseUpdated: " + billingResult.getDebugMessage()));
                        try {
                            JSONObject json = new JSONObject();
                            json.put("Error_Message", billingResult.getDebugMessage());
                            Utils.sendEventAnalyticsWithParams(context, "Purchase_PurchaseUpdated", json);
                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            };

    public PurchaseUtilsFacturacion(Context context) {
        this.context = context;
    }

    /**
     * Connects with a no-op callback, so the only work done is the owned-purchase query that every
     * finished setup runs, which settles purchases left unconsumed earlier.
     */
    public void checkPurchases(final Context context) {

        BillingClientCallBack callback = billingResult -> {
        };
        createBillingClient(context, callback);

    }

    /**
     * Counts reconnect attempts; it is only ever incremented, so the limit of ten applies across
     * the whole life of this object rather than per connection.
     */
    private int numIntentos = 0;

    /**
     * Reuses the client only while it is ready; otherwise, including after destroy, a new one is
     * built with pending purchases enabled and purchasesUpdatedListener attached. startConnection
     * is called in both cases, and the given callback runs once per finished setup, whatever its
     * response code.
     */
    private void createBillingClient(final Context context, final BillingClientCallBack callback) {
        try {
            if (billingClient == null || !billingClient.isReady()) {
                billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(purchasesUpdatedListener).build();
            }
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // The caller's callback runs before the owned-purchase query is started, so
                    // its own request does not wait for that query.
                    callback.billingClientCreated(billingResult);
                    // Re-reads owned in-app purchases: consumption happens only after the server
                    // accepts a receipt, so a purchase whose post failed stays owned and reaches
                    // handlePurchase again here. As in purchasesUpdatedListener, the first
                    // purchase that fails the signature check ends the loop.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult1, list) -> {
                        if (billingResult1.getResponseCode() == BillingResponseCode.OK && list != null) {
                            for (Purchase purchase : list) {
                                if (PurchaseSecurity.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                                    handlePurchase(purchase);
                                } else {
                                    if (purchaseCallback != null) {
                                        purchaseCallback.onPurchaseFinished(true);
                                    } else {
                                        FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_PurchaseUpdatedNull: " + billingResult1.getDebugMessage()));
                                        try {
                                            JSONObject json = new JSONObject();
                                            json.put("Error_Message", billingResult1.getDebugMessage());
                                            Utils.sendEventAnalyticsWithParams(context, "Purchase_PurchaseUpdatedNull", json);
                                        } catch (JSONException e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                    return;
                                }
                            }
                        }
                    });
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult12, list) -> {

                    });

                }

                @Override
                public void onBillingServiceDisconnected() {

                    try {

                        // Retries only while under the limit: numIntentos goes from 0 up to 10, so
                        // ten reconnects are made, and a disconnect after the tenth only sends
                        // Purchase_CreateBillingDiscMax.
                        if (numIntentos < numMaxIntentos) {

                            // Waits 500 ms on a new thread before reconnecting, so the disconnect
                            // handler returns at once; the same callback is passed on and runs
                            // again after the reconnect.
                            new Thread() {
                                public void run() {

                                    try {
                                        sleep(500);
                                        // The counter is raised before the recursive call, so a
                                        // reconnect that disconnects again already sees the new
                                        // count.
                                        numIntentos++;
                                        createBillingClient(context, callback);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_CreateBillingDiscThread: " + e.getLocalizedMessage()));
                                        try {

                                            JSONObject json = new JSONObject();
                                            json.put("Error_Message", e.getLocalizedMessage());
                                            Utils.sendEventAnalyticsWithParams(context, "Error_Purchase_CreateBillingDiscThread", json);
                                        } catch (JSONException ex) {
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        }
                                    }
                                }
                            }.start();
                        } else {
                            Utils.sendEventAnalytics(context, "Purchase_CreateBillingDiscMax");
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_CreateBillingDisc: " + e.getLocalizedMessage()));
                        try {
                            JSONObject json = new JSONObject();
                            json.put("Error_Message", e.getLocalizedMessage());
                            Utils.sendEventAnalyticsWithParams(context, "Purchase_CreateBillingDisc", json);
                        } catch (JSONException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while building or connecting is only reported; the callback never runs
            // in that case.
            FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_CreateBillingError: " + e.getLocalizedMessage()));
            try {

                JSONObject json = new JSONObject();
                json.put("Error_Message", e.getLocalizedMessage());
                Utils.sendEventAnalyticsWithParams(context, "Error_Purchase_CreateBilling", json);
            } catch (JSONException e1) {
                FirebaseCrashlytics.getInstance().recordException(e1);
            }
        }
    }

    /**
     * Asks the store for details of the six fixed product ids of the given type, caches each
     * price, and passes the list and result to callBack. When no list comes back, nothing is
     * cached, the failure goes to Crashlytics and a Compra_Fallida event, and callBack is not
     * called, so a getPurchases caller gets no answer.
     */
    private void getSkus(@BillingClient.SkuType String skuType, SkuReceivedCallBack callBack) {
        List<String> skuList = new ArrayList<>();
        skuList.add("bromas_1");
        skuList.add("bromas_3");
        skuList.add("bromas_7");
        skuList.add("bromas_15");
        skuList.add("bromas_30");
        skuList.add("bromas_60");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(skuType);
        billingClient.querySkuDetailsAsync(
                params.build(),
                (billingResult, skuDetailsList) -> {
                    // Process the result.
                    if (skuDetailsList != null) {
                        for (int i = 0; i < skuDetailsList.size(); i++) {
                            SkuDetails sku = skuDetailsList.get(i);
                            if (sku != null) {
                                // Example: a price of 1.99 is reported as 1990000 micros and
                                // stored as the string "1990000" under its product id.
                                pricesMap.put(sku.getSku(), Long.toString(sku.getPriceAmountMicros()));
                            }
                        }
                        if (callBack != null) {
                            callBack.skuReceived(skuDetailsList, billingResult);
                        }
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_SkuListNull: " + billingResult.getDebugMessage()));
                        try {
                            JSONObject json = new JSONObject();
                            json.put("Error_Message", billingResult.getDebugMessage());
                            Utils.sendEventAnalyticsWithParams(context, "Compra_Fallida", json);
                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
    }

    /**
     * Connects, then once setup finishes loads product details and forwards them to callback; the
     * setup result itself is not checked before the query.
     */
    public void getPurchases(@BillingClient.SkuType String skuType, final Context context, final QueryProductsCallback callback) {
        BillingClientCallBack billingClientCallBack = billingResult -> getSkus(skuType, callback::onProductsReceived);

        createBillingClient(context, billingClientCallBack);

    }

    /**
     * Only purchases in the PURCHASED state are settled; any other state, such as pending, is only
     * logged and the purchase is left as it is. Settling runs on a new thread because it waits for
     * the server response before deciding whether to consume.
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            //if item is purchased


            new Thread() {
                public void run() {
                    try {
                        // The receipt carries the store's signed JSON and signature; if adding
                        // them fails, the error is reported and the request still goes out with
                        // whatever the receipt holds.
                        JSONObject receipt = new JSONObject();
                        try {
                            receipt.put("SignedData", purchase.getOriginalJson());
                            receipt.put("Signature", purchase.getSignature());
                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_HandleReceipt: json: " + purchase.getOriginalJson() + " signatura: " + purchase.getSignature()));
                            try {
                                JSONObject json = new JSONObject();
                                json.put("OriginalPurchase", purchase.getOriginalJson());
                                json.put("SignaturePurchase", purchase.getSignature());
                                Utils.sendEventAnalyticsWithParams(context, "Error_Purchase_HandleReceipt", json);
                            } catch (JSONException ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }

                        JSONObject requestJson = new JSONObject();
                        requestJson.put("uv", "bromapp");
                        // Only the first product id of the purchase is sent; an empty id list
                        // throws here and ends in the outer catch.
                        requestJson.put("prod_id", purchase.getSkus().get(0));
                        requestJson.put("did", Utils.getDID(context));
                        requestJson.put("method", "gplay");
                        requestJson.put("receipt", receipt);
                        // If getSkus has not cached this id in this object, put with null leaves
                        // the key out, so the server gets no price and MKT_Valor below becomes an
                        // empty string.
                        requestJson.put("price_micro", pricesMap.get(purchase.getSkus().get(0)));
                        requestJson.put("currency", DataStore.CURRENCY);
                        Object response = Request.postRequestCrypt("/lua/bromapp/user/purchase.lua", requestJson, context);
                        // A null response is only logged; the purchase stays unconsumed and
                        // purchaseCallback is not told.
                        if (response != null) {

                            // A response of another type makes this cast throw into the outer
                            // catch; success needs res to equal OK ignoring case.
                            if (((JSONObject) response).optString("res").equalsIgnoreCase("OK")) {

                                if (purchaseCallback != null) {
                                    // Success is reported before consumption;
                                    // consumePurchaseResponseListener then calls the callback a
                                    // second time with the consume outcome.
                                    purchaseCallback.onPurchaseFinished(false);
                                }

                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("OriginalPurchase", purchase.getOriginalJson());
                                    json.put("SignaturePurchase", purchase.getSignature());
                                    Utils.sendEventAnalyticsWithParams(context, "Purchase_HandleReceiptOK", json);
                                } catch (JSONException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }


                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("MKT_Paquete", purchase.getSkus().get(0));
                                    // The event name embeds the product id, for example
                                    // MKT_Compra_Exitosa_Bromas_bromas_7 for bromas_7.
                                    Utils.sendEventAnalyticsWithParams(context, "MKT_Compra_Exitosa_Bromas_" + purchase.getSkus().get(0), json);
                                } catch (JSONException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("MKT_Paquete", purchase.getSkus().get(0));
                                    json.put("MKT_Universo", "bromapp");
                                    json.put("MKT_Moneda", requestJson.optString("currency"));
                                    json.put("MKT_Valor", requestJson.optString("price_micro"));
                                    Utils.sendEventAnalyticsWithParams(context, "MKT_Compra", json);
                                } catch (JSONException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                // Consuming only after the server accepted the receipt keeps the
                                // purchase owned in every other case, so the owned-purchase query
                                // on a later connection resubmits it.
                                consumePurchase(purchase);
                            } else {


                                FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_HandleReceiptKO: json: " + purchase.getOriginalJson() + " signatura: " + purchase.getSignature()));
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("OriginalPurchase", purchase.getOriginalJson());
                                    json.put("SignaturePurchase", purchase.getSignature());
                                    Utils.sendEventAnalyticsWithParams(context, "Purchase_HandleReceiptKO", json);
                                } catch (JSONException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                // A rejected receipt leaves the purchase unconsumed and reports an
                                // error to the caller.
                                if (purchaseCallback != null) {
                                    purchaseCallback.onPurchaseFinished(true);
                                }
                            }
                        } else {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_ReceivedNull: json: " + purchase.getOriginalJson() + " signatura: " + purchase.getSignature()));
                            try {
                                JSONObject json = new JSONObject();
                                json.put("OriginalPurchase", purchase.getOriginalJson());
                                json.put("SignaturePurchase", purchase.getSignature());
                                Utils.sendEventAnalyticsWithParams(context, "Error_Purchase_ReceivedNull", json);
                            } catch (JSONException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } catch (Exception e) {


                        // Any other failure, such as a JSON error in the request body or a wrong
                        // response type, is logged with the purchase data; the caller is not told
                        // and the purchase stays unconsumed.
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_HandleReceiptCatch: json: " + purchase.getOriginalJson() + " signatura: " + purchase.getSignature() + " error:" + e.getLocalizedMessage()));
                        try {
                            JSONObject json = new JSONObject();
                            json.put("OriginalPurchase", purchase.getOriginalJson());
                            json.put("SignaturePurchase", purchase.getSignature());
                            json.put("Error_Message", e.getLocalizedMessage());
                            Utils.sendEventAnalyticsWithParams(context, "Error_Purchase_HandleReceiptCatch", json);
                        } catch (JSONException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }

                    }
                }
            }.start();
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_HandleNotPurchased: json: " + purchase.getOriginalJson() + " signatura: " + purchase.getSignature()));
            try {
                JSONObject json = new JSONObject();
                json.put("OriginalPurchase", purchase.getOriginalJson());
                json.put("SignaturePurchase", purchase.getSignature());
                Utils.sendEventAnalyticsWithParams(context, "Purchase_HandleNotPurchased", json);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Consumes the purchase
     */
    private void consumePurchase(Purchase purchase) {
        // The purchase token selects which purchase to consume; the outcome goes to
        // consumePurchaseResponseListener.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.consumeAsync(consumeParams, consumePurchaseResponseListener);
    }

    /**
     * Ends the connection but keeps the client reference; as the client is then no longer ready, a
     * later connecting call builds a fresh one.
     */
    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Connects using the activity as context and, once setup finishes, stores callback as the
     * shared purchaseCallback and opens the billing flow for skuDetails. The callback is stored
     * even when skuDetails is null, in which case no flow starts and nothing calls it from here.
     * Results then arrive through purchasesUpdatedListener, handlePurchase and the consume
     * listener.
     */
    public void launchPurchase(Activity activity, SkuDetails skuDetails, PurchaseFinishedCallback callback) {
        BillingClientCallBack billingClientCallBack = billingResult -> {
            try {

                purchaseCallback = callback;
                if (skuDetails != null) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    billingClient.launchBillingFlow(activity, flowParams);
                }
            } catch (Exception e) {
                // Failures while launching the flow are logged with the setup result's debug
                // message; the callback is not told of them.
                FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_BillingCreatCatch:  " + billingResult.getDebugMessage() + " " + e.getLocalizedMessage()));

                try {

                    JSONObject json = new JSONObject();
                    json.put("Error_Message", billingResult.getDebugMessage());
                    json.put("Token", e.getLocalizedMessage());
                    Utils.sendEventAnalyticsWithParams(context, "Error_Purchase_BillingCreatCatch", json);
                } catch (JSONException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        };
        createBillingClient(activity, billingClientCallBack);


    }

    /**
     * Public result type for getPurchases, receiving the product details list and the store's
     * result.
     */
    public interface QueryProductsCallback {
        void onProductsReceived(List<SkuDetails> skuDetailsList, BillingResult billingResult);
    }

    /**
     * Invoked by createBillingClient each time a setup finishes, with the setup result.
     */
    interface BillingClientCallBack {
        void billingClientCreated(BillingResult billingResult);
    }

    /**
     * Internal form of the product-details result used by getSkus.
     */
    interface SkuReceivedCallBack {
        void skuReceived(List<SkuDetails> skuDetailsList, BillingResult billingResult);
    }

    /**
     * Outcome of a purchase: isError is false on success and true when the signature check, the
     * server check or consumption fails.
     */
    public interface PurchaseFinishedCallback {
        void onPurchaseFinished(boolean isError);
    }
}
