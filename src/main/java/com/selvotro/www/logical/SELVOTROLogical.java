package com.selvotro.www.logical;

import android.app.Activity;
import android.content.Intent;

import com.ftcomm.www.http.CacheFileUtil;
import com.ftcomm.www.http.FtHttpUtil;
import com.ftcomm.www.http.FtThreadPoolUtils;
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
     * Shows an ad from the ad server's JSON; a JSON that is no ad reaches onDisplayFailed. A video
     * that is not cached yet is downloaded first; the screen opens whether that worked or not.
     */
    public static void showAd(final Activity activity, String adJson, ADListener listener) {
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
        adRewardTimes.put(ad.getId(), ad.getReward_time());
        synchronized (ads) {
            ads.put(ad.getId(), ad);
        }
        final Intent intent = new Intent(activity, TransparentActivity.class).putExtra(TransparentActivity.EXTRA_AD_ID, ad.getId());
        final String videoUrl = ad.getVideo().getUrl();
        final File video = CacheFileUtil.getCacheFile(FILE_CACHE_PATH, CacheFileUtil.getCacheFileNameFromUrl(videoUrl));
        if (videoUrl.isEmpty() || video.exists()) {
            activity.startActivity(intent);
            return;
        }
        FtThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                FtHttpUtil.Result result = FtHttpUtil.get(videoUrl);
                if (result.code == 200) {
                    try {
                        CacheFileUtil.saveCacheFile(video, result.body);
                    } catch (Exception e) {
                        LogUtil.print("video not cached: " + e);
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                });
            }
        });
    }

    public static FTAd getAd(String id) {
        synchronized (ads) {
            return ads.get(id);
        }
    }
}
