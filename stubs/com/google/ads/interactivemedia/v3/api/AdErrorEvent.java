/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3), which no reachable registry
 * serves: only the members the ad SDK calls. See impl/VastAdsLoader and the README.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
    AdError getError();

    interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
