/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no reachable registry
 * serves: only the members the payment SDK calls. See BillingStandIn and the README.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

/**
 * The stand-in's purchase screen: shows nothing, ends the pending purchase flow and closes.
 */
public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillingClient.completePendingFlow();
        finish();
    }
}
