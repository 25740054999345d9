/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no reachable registry
 * serves: only the members the payment SDK calls. See BillingStandIn and the README.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
