/*
 * Looks up the ad whose id came in the intent extra and picks VastRewardedAdVideo, RewardedAdVideo
 * or InterstitialAdVideo by its ad_type. It then shows that screen's view, and its lifecycle
 * callbacks pass resume, pause, destroy and orientation changes on to the screen.
 */
package com.selvotro.www.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.selvotro.www.models.FTAd;
import com.selvotro.www.logical.SELVOTROLogical;

/**
 * Shows one ad full screen over the game: the screen for the ad's kind, with the Activity's
 * pause, resume, destroy and orientation changes passed on to it.
 */
public class TransparentActivity extends Activity {
    public static final String EXTRA_AD_ID = "selvotro_ad_id";

    private BaseADUI adUI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is looked up in SELVOTROLogical's map, which showAd fills before it starts this
        // Activity.
        FTAd ad = SELVOTROLogical.getAd(getIntent().getStringExtra(EXTRA_AD_ID));
        if (ad == null) {
            // With no ad, as when the id is missing or unknown, the Activity closes at once. adUI
            // then stays null, which is why each callback below checks it.
            finish();
            return;
        }
        if (FTAd.TYPE_VAST.equals(ad.getAd_type())) {
            adUI = new VastRewardedAdVideo(this);
        } else if (FTAd.TYPE_REWARDED.equals(ad.getAd_type())) {
            adUI = new RewardedAdVideo(this);
        } else {
            adUI = new InterstitialAdVideo(this);
        }
        adUI.ad = ad;
        setContentView(adUI.getContView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adUI != null) {
            adUI.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adUI != null) {
            adUI.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adUI != null) {
            adUI.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adUI != null) {
            // onConfigurationChanged runs only for changes the manifest says this Activity
            // handles; any other change recreates the Activity.
            adUI.updatePopupPos(newConfig.orientation);
        }
    }
}
