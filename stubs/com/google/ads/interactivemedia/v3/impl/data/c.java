/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3), which no reachable registry
 * serves: only the members the ad SDK calls. See impl/VastAdsLoader and the README.
 */
package com.google.ads.interactivemedia.v3.impl.data;

import com.google.ads.interactivemedia.v3.api.Ad;

/**
 * The ad read from the VAST markup: what the stand-in uses of it.
 */
public class c implements Ad {
    public final String mediaUrl;
    public final long durationMs;
    /**
     * Seconds; negative when the ad can't be skipped.
     */
    public final double skipOffset;
    public final String clickThroughUrl;
    public final int companionWidth;
    public final int companionHeight;
    public boolean uiDisabled;

    public c(String mediaUrl, long durationMs, double skipOffset, String clickThroughUrl, int companionWidth, int companionHeight) {
        this.mediaUrl = mediaUrl;
        this.durationMs = durationMs;
        this.skipOffset = skipOffset;
        this.clickThroughUrl = clickThroughUrl;
        this.companionWidth = companionWidth;
        this.companionHeight = companionHeight;
    }

    public String getClickThruUrl() {
        return clickThroughUrl;
    }

    @Override
    public boolean isUiDisabled() {
        return uiDisabled;
    }

    @Override
    public boolean isSkippable() {
        return skipOffset >= 0;
    }

    @Override
    public double getSkipTimeOffset() {
        return skipOffset;
    }
}
