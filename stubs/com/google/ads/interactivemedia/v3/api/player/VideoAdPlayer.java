/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3), which no reachable registry
 * serves: only the members the ad SDK calls. See impl/VastAdsLoader and the README.
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * The app's player for ads, which IMA drives; it reports back through its callbacks.
 */
public interface VideoAdPlayer {
    void loadAd(String mediaUrl);

    void playAd();

    void pauseAd();

    void stopAd();

    void addCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getAdProgress();

    interface VideoAdPlayerCallback {
        void onPlay();

        void onEnded();

        void onError();
    }
}
