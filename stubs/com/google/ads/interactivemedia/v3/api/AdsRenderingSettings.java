/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3), which no reachable registry
 * serves: only the members the ad SDK calls. See impl/VastAdsLoader and the README.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsRenderingSettings {
    private boolean disableUi;

    /**
     * No content plays here, so ads start at once whatever the time.
     */
    public void setPlayAdsAfterTime(double seconds) {
    }

    public void setDisableUi(boolean disableUi) {
        this.disableUi = disableUi;
    }

    public boolean getDisableUi() {
        return disableUi;
    }
}
