/*
 * Stand-in for Google Play Billing's BillingClient (the Play Store's billing service is not on this
 * host). It lists the app's products from stubs/resources/stubs/billing-products.tsv and answers
 * every purchase as not bought. Only a test's own call to answerNextPurchaseWith makes it answer a
 * purchase, and the app still checks that purchase's signature.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    private static Purchase nextPurchase;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    /** For tests only: the next billing flow ends with this purchase, as if it had been bought. */
    public static void answerNextPurchaseWith(Purchase purchase) {
        nextPurchase = purchase;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * build() accepts a missing listener here, whereas the real builder throws
         * IllegalArgumentException without one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always ready at once with OK here, and never calls onBillingServiceDisconnected. The real
     * client connects to the Play Store's billing service and can report failure.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>(owned);
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), list));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>(owned);
        main.post(() -> responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("/stubs/billing-products.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t");
                if (f.length == 4 && params.getSkusList().contains(f[0])) {
                    found.add(new SkuDetails(f[0], f[1], f[2], Long.parseLong(f[3])));
                }
            }
        } catch (Exception e) {
            result = new BillingResult(BillingResponseCode.ERROR, e.toString());
            found = null;
        }
        BillingResult answer = result;
        List<SkuDetails> list = found;
        main.post(() -> responseListener.onSkuDetailsResponse(answer, list));
    }

    /**
     * Shows no purchase screen and always returns OK here. The outcome reaches the app only
     * through the listener, unlike the real client, which opens Play's purchase flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought = nextPurchase;
        nextPurchase = null;
        if (bought != null) {
            owned.add(bought);
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(bought)));
        } else {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not bought"), null));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean found = owned.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        BillingResult result = new BillingResult(found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
        main.post(() -> responseListener.onConsumeResponse(result, params.getPurchaseToken()));
    }
}
