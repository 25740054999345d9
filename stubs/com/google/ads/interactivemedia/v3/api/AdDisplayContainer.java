/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3), which no reachable registry
 * serves: only the members the ad SDK calls. See impl/VastAdsLoader and the README.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Where ads show: the player that plays them and the companion slots (the stand-in draws nothing
 * in the ad UI container).
 */
public class AdDisplayContainer {
    private final VideoAdPlayer player;
    private final List<CompanionAdSlot> companionSlots = new ArrayList<>();

    AdDisplayContainer(ViewGroup adContainer, VideoAdPlayer player) {
        this.player = player;
    }

    public void setCompanionSlots(Collection<CompanionAdSlot> slots) {
        companionSlots.clear();
        companionSlots.addAll(slots);
    }

    public List<CompanionAdSlot> getCompanionSlots() {
        return companionSlots;
    }

    public VideoAdPlayer getPlayer() {
        return player;
    }
}
