/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3), which no reachable registry
 * serves: only the members the ad SDK calls. See impl/VastAdsLoader and the README.
 */
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
    boolean isUiDisabled();

    boolean isSkippable();

    /**
     * Seconds of the ad after which it may be skipped.
     */
    double getSkipTimeOffset();
}
