package com.selvotro.www.logical;

import android.app.Activity;
import android.content.Intent;

import com.selvotro.www.callbacks.ADListener;
import com.selvotro.www.models.FTAd;
import com.selvotro.www.ui.TransparentActivity;
import com.selvotro.www.utils.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The ad SDK's start: showAd hands an ad and the game's listener to TransparentActivity.
 */
public class SELVOTROLogical {
    /**
     * Where ad files (images, videos) are cached.
     */
    public static String FILE_CACHE_PATH;
    /**
     * Setting: the ad server's address, which receives the ads' events.
     */
    public static String AD_SERVER_URL = "";
    /**
     * Seconds of video that earn an ad's reward, by ad id.
     */
    public static final Map<String, Integer> adRewardTimes = new HashMap<>();
    private static final Map<String, FTAd> ads = new HashMap<>();

    /**
     * Shows an ad from the ad server's JSON; a JSON that is no ad reaches onDisplayFailed.
     */
    public static void showAd(Activity activity, String adJson, ADListener listener) {
        FILE_CACHE_PATH = new File(activity.getCacheDir(), "selvotro").getAbsolutePath();
        FTAd ad;
        try {
            ad = FTAd.fromJson(adJson);
        } catch (Exception e) {
            LogUtil.print("not an ad: " + e);
            listener.onDisplayFailed("ad json error: " + e.getMessage());
            return;
        }
        ad.setListener(listener);
        if (ad.getReward_time() > 0) {
            adRewardTimes.put(ad.getId(), ad.getReward_time());
        }
        synchronized (ads) {
            ads.put(ad.getId(), ad);
        }
        activity.startActivity(new Intent(activity, TransparentActivity.class).putExtra(TransparentActivity.EXTRA_AD_ID, ad.getId()));
    }

    public static FTAd getAd(String id) {
        synchronized (ads) {
            return ads.get(id);
        }
    }
}
