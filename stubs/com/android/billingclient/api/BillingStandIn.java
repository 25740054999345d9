/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no reachable registry
 * serves: only the members the payment SDK calls. See BillingStandIn and the README.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The stand-in Play Store of this device: its product catalog and the purchases the user owns.
 * It answers unpaid: a purchase screen ends with the user leaving it. Only a test's own call
 * (payNextWith) makes the next one end with a purchase, signed by the test's key.
 */
public class BillingStandIn {
    /**
     * Signs a purchase's JSON as Google Play would, with the test's private key (base64).
     */
    public interface Signer {
        String sign(String purchaseJson);
    }

    private static final List<SkuDetails> catalog = new ArrayList<>();
    private static final List<Purchase> ownedInapp = new ArrayList<>();
    private static final List<Purchase> ownedSubs = new ArrayList<>();
    private static Signer nextPurchaseSigner;
    private static int orderCount;
    private static boolean serviceDown;

    public static synchronized void reset() {
        catalog.clear();
        ownedInapp.clear();
        ownedSubs.clear();
        nextPurchaseSigner = null;
        serviceDown = false;
    }

    public static synchronized void addProduct(SkuDetails details) {
        catalog.add(details);
    }

    public static synchronized void addOwnedPurchase(String skuType, Purchase purchase) {
        (BillingClient.SkuType.SUBS.equals(skuType) ? ownedSubs : ownedInapp).add(purchase);
    }

    public static synchronized void payNextWith(Signer signer) {
        nextPurchaseSigner = signer;
    }

    /**
     * The Play Store's billing service stops (or starts again) answering: while it is down,
     * connected clients are no longer ready and new connections fail.
     */
    public static synchronized void setServiceDown(boolean down) {
        serviceDown = down;
    }

    static synchronized boolean isServiceDown() {
        return serviceDown;
    }

    static synchronized List<Purchase> owned(String skuType) {
        return new ArrayList<>(BillingClient.SkuType.SUBS.equals(skuType) ? ownedSubs : ownedInapp);
    }

    static synchronized List<SkuDetails> details(String skuType, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalog) {
            if (details.getType().equals(skuType) && skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized Purchase checkout(BillingFlowParams params) {
        Signer signer = nextPurchaseSigner;
        nextPurchaseSigner = null;
        if (signer == null) {
            return null;
        }
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA.0000-" + (++orderCount))
                    .put("productId", params.skuDetails.getSku())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("acknowledged", false)
                    .putOpt("obfuscatedAccountId", params.obfuscatedAccountId)
                    .putOpt("obfuscatedProfileId", params.obfuscatedProfileId)
                    .toString();
            Purchase purchase = new Purchase(json, signer.sign(json));
            addOwnedPurchase(params.skuDetails.getType(), purchase);
            return purchase;
        } catch (JSONException e) {
            return null;
        }
    }

    static synchronized boolean acknowledge(String token) {
        for (Purchase purchase : ownedSubs) {
            if (purchase.getPurchaseToken().equals(token)) {
                purchase.acknowledged = true;
                return true;
            }
        }
        return false;
    }

    static synchronized boolean consume(String token) {
        for (List<Purchase> owned : List.of(ownedInapp, ownedSubs)) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(token)) {
                    owned.remove(purchase);
                    return true;
                }
            }
        }
        return false;
    }
}
