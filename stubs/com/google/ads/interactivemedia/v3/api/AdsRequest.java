/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3), which no reachable registry
 * serves: only the members the ad SDK calls. See impl/VastAdsLoader and the README.
 */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {
    private String adsResponse;

    /**
     * The VAST markup to play, instead of an ad tag to fetch.
     */
    public void setAdsResponse(String adsResponse) {
        this.adsResponse = adsResponse;
    }

    public String getAdsResponse() {
        return adsResponse;
    }

    /**
     * Used for ads within content (mid-rolls); the stand-in plays only the one ad, at once.
     */
    public void setContentProgressProvider(ContentProgressProvider provider) {
    }
}
