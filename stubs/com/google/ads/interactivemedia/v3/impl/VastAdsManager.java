/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3), which no reachable registry
 * serves: only the members the ad SDK calls. See impl/VastAdsLoader and the README.
 */
package com.google.ads.interactivemedia.v3.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.impl.data.c;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the one ad through the app's VideoAdPlayer: LOADED on init, STARTED when the player
 * plays, AD_PROGRESS while it does, then COMPLETED or SKIPPED; a player error is an ad error.
 * The ad is current from STARTED until it completes, is skipped, fails or is destroyed.
 */
class VastAdsManager implements AdsManager, VideoAdPlayer.VideoAdPlayerCallback {
    private static final long PROGRESS_INTERVAL_MS = 250;

    private final Context context;
    private final AdDisplayContainer container;
    private final c ad;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private boolean playing;
    private boolean started;
    private boolean ended;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                fire(AdEvent.AdEventType.AD_PROGRESS);
                main.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    VastAdsManager(Context context, AdDisplayContainer container, c ad) {
        this.context = context;
        this.container = container;
        this.ad = ad;
    }

    static AdErrorEvent errorEvent(final AdError error) {
        return new AdErrorEvent() {
            @Override
            public AdError getError() {
                return error;
            }
        };
    }

    @Override
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    @Override
    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public void init(AdsRenderingSettings settings) {
        ad.uiDisabled = settings.getDisableUi();
        container.getPlayer().addCallback(this);
        post(AdEvent.AdEventType.LOADED);
    }

    @Override
    public void start() {
        for (CompanionAdSlot slot : container.getCompanionSlots()) {
            if (slot.fits(ad.companionWidth, ad.companionHeight)) {
                // The slot gets just a size label, unlike the IMA SDK, which renders the
                // companion's creative into a slot of matching size.
                slot.fill("Ad " + ad.companionWidth + "x" + ad.companionHeight);
            }
        }
        container.getPlayer().loadAd(ad.mediaUrl);
        container.getPlayer().playAd();
    }

    @Override
    public void pause() {
        container.getPlayer().pauseAd();
        playing = false;
        main.removeCallbacks(progress);
    }

    @Override
    public void resume() {
        if (getCurrentAd() != null) {
            container.getPlayer().playAd();
            onPlay();
        }
    }

    @Override
    public void skip() {
        if (ad.isSkippable() && started) {
            stop();
            post(AdEvent.AdEventType.SKIPPED);
        }
    }

    @Override
    public void clicked() {
        if (!ad.clickThroughUrl.isEmpty()) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickThroughUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void destroy() {
        stop();
        errorListeners.clear();
        eventListeners.clear();
    }

    @Override
    public Ad getCurrentAd() {
        return started && !ended ? ad : null;
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        VideoProgressUpdate player = container.getPlayer().getAdProgress();
        return new VideoProgressUpdate(Math.max(0, player.getCurrentTimeMs()), ad.durationMs);
    }

    @Override
    public void onPlay() {
        if (!started) {
            started = true;
            fire(AdEvent.AdEventType.STARTED);
        }
        if (!playing) {
            playing = true;
            main.postDelayed(progress, PROGRESS_INTERVAL_MS);
        }
    }

    @Override
    public void onEnded() {
        stop();
        fire(AdEvent.AdEventType.COMPLETED);
    }

    @Override
    public void onError() {
        stop();
        AdErrorEvent event = errorEvent(new AdError("the ad's video could not be played"));
        for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
            listener.onAdError(event);
        }
    }

    private void stop() {
        ended = true;
        playing = false;
        main.removeCallbacks(progress);
        container.getPlayer().stopAd();
    }

    private void post(final AdEvent.AdEventType type) {
        main.post(new Runnable() {
            @Override
            public void run() {
                fire(type);
            }
        });
    }

    /**
     * Events reach only the listeners and no impression or tracking URLs are pinged, and quartile,
     * content pause or resume and all-ads-completed events never fire, unlike the IMA SDK, which
     * sends all of these.
     */
    private void fire(final AdEvent.AdEventType type) {
        AdEvent event = new AdEvent() {
            @Override
            public AdEventType getType() {
                return type;
            }
        };
        for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
            listener.onAdEvent(event);
        }
    }
}
