/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no reachable registry
 * serves: only the members the payment SDK calls. See BillingStandIn and the README.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

/**
 * Talks to BillingStandIn, this device's stand-in Play Store. Listeners are called on the main
 * thread, as the real client calls them.
 */
public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;
    private static BillingClient pendingClient;
    private static BillingFlowParams pendingParams;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub, while the real client uses it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready && !BillingStandIn.isServiceDown();
    }

    /**
     * This stub never calls onBillingServiceDisconnected, not even when setServiceDown later stops
     * the service; only isReady turns false.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                ready = !BillingStandIn.isServiceDown();
                stateListener.onBillingSetupFinished(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE));
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingStandIn.owned(skuType));
    }

    /**
     * This answers OK even when the client is not connected or the service is down, unlike Play
     * Billing, which reports SERVICE_DISCONNECTED.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = BillingStandIn.details(params.type, params.skus);
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
            }
        });
    }

    /**
     * Opens the stand-in's purchase screen, ProxyBillingActivity, as the real client does; the
     * screen ends the flow and closes.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (BillingClient.class) {
            pendingClient = this;
            pendingParams = params;
        }
        activity.startActivity(new Intent(activity, ProxyBillingActivity.class));
        return result(BillingResponseCode.OK);
    }

    /**
     * Called by the purchase screen: the user leaves it without paying, unless a test has said
     * how the next purchase is signed (BillingStandIn.payNextWith).
     */
    static void completePendingFlow() {
        BillingClient client;
        BillingFlowParams params;
        synchronized (BillingClient.class) {
            client = pendingClient;
            params = pendingParams;
            pendingClient = null;
            pendingParams = null;
        }
        if (client == null) {
            return;
        }
        Purchase purchase = BillingStandIn.checkout(params);
        if (purchase == null) {
            client.listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        } else {
            client.listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
    }

    /**
     * Only owned subscriptions are searched here, so an in-app purchase token gets ITEM_NOT_OWNED,
     * whereas Play Billing acknowledges in-app purchases too.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final int code = BillingStandIn.acknowledge(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result(code));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final int code = BillingStandIn.consume(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result(code), params.purchaseToken);
            }
        });
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(code == BillingResponseCode.OK ? "OK" : "code " + code).build();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * This does nothing in this stub, while Play Billing's build() throws unless pending
         * purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
