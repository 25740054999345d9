/*
 * Parses one ad from the ad server's JSON into plain fields, then forwards the ad's display,
 * click, close, failure and reward events to the game's ADListener. fromJson requires only id; any
 * other key that is absent falls back to an empty string, 0, false, an empty slide list or an
 * empty video URL. setListener must run before any on... method, because each of those calls the
 * listener without a null check. Of the Activity arguments, only onClick's is used: it opens the
 * click URL with it.
 */
package com.selvotro.www.models;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.selvotro.www.callbacks.ADListener;
import com.selvotro.www.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the ad server sends it, and the game's listener for its events.
 */
public class FTAd {
    /**
     * Known ad_type values. fromJson uses TYPE_INTERSTITIAL only when the key is absent, so a
     * present but unknown value is kept as it is.
     */
    public static final String TYPE_INTERSTITIAL = "interstitial";
    public static final String TYPE_REWARDED = "rewarded";
    public static final String TYPE_VAST = "vast";

    private String id;
    private String adid;
    private String bid;
    private String ad_type;
    private String title;
    private String name;
    private String icon;
    private String score;
    private FTAdVideo video;
    private List<String> img_slides;
    private int close_type;
    private int close_area_type;
    private int show_close_second;
    private boolean is_click;
    private boolean is_full_screen_click;
    private String click_url;
    private int width;
    private int height;
    private String adm;
    private int reward_time;
    private ADListener listener;

    public static FTAd fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        FTAd ad = new FTAd();
        // id is the one required key: getString throws JSONException when it is missing, and
        // showAd turns that into onDisplayFailed. A numeric id is turned into its text.
        ad.id = o.getString("id");
        ad.adid = o.optString("adid");
        ad.bid = o.optString("bid");
        ad.ad_type = o.optString("ad_type", TYPE_INTERSTITIAL);
        ad.title = o.optString("title");
        ad.name = o.optString("name");
        ad.icon = o.optString("icon");
        ad.score = o.optString("score");
        JSONObject video = o.optJSONObject("video");
        // A missing or non-object video still gives an FTAdVideo with an empty URL, so an ad from
        // fromJson never has a null video and callers test getUrl().isEmpty() instead.
        ad.video = new FTAdVideo(video == null ? "" : video.optString("url"));
        ad.img_slides = new ArrayList<>();
        JSONArray slides = o.optJSONArray("img_slides");
        // The null test sits in the loop condition, so a missing img_slides leaves an empty list
        // rather than a null one.
        for (int i = 0; slides != null && i < slides.length(); i++) {
            ad.img_slides.add(slides.getString(i));
        }
        // optInt and optBoolean give 0 and false for missing keys, and they accept numeric text,
        // so "5" becomes 5.
        ad.close_type = o.optInt("close_type");
        ad.close_area_type = o.optInt("close_area_type");
        ad.show_close_second = o.optInt("show_close_second");
        ad.is_click = o.optBoolean("is_click");
        ad.is_full_screen_click = o.optBoolean("is_full_screen_click");
        ad.click_url = o.optString("click_url");
        ad.width = o.optInt("width");
        ad.height = o.optInt("height");
        ad.adm = o.optString("adm");
        // With no reward_time the value is 0, and showAd stores that 0 in adRewardTimes as it is.
        ad.reward_time = o.optInt("reward_time");
        return ad;
    }

    public String getId() {
        return id;
    }

    public String getAdid() {
        return adid;
    }

    public String getBid() {
        return bid;
    }

    public String getAd_type() {
        return ad_type;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getScore() {
        return score;
    }

    public FTAdVideo getVideo() {
        return video;
    }

    public List<String> getImg_slides() {
        return img_slides;
    }

    public int getClose_type() {
        return close_type;
    }

    public int getClose_area_type() {
        return close_area_type;
    }

    public int getShow_close_second() {
        return show_close_second;
    }

    public boolean isIs_click() {
        return is_click;
    }

    public boolean isIs_full_screen_click() {
        return is_full_screen_click;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getAdm() {
        return adm;
    }

    /**
     * Seconds of video that earn the reward; 0 when the ad names none.
     */
    public int getReward_time() {
        return reward_time;
    }

    public void setListener(ADListener listener) {
        this.listener = listener;
    }

    public void onDisplay(Activity activity) {
        listener.onDisplay();
    }

    /**
     * Opens the ad's click URL, then tells the game.
     */
    public void onClick(Activity activity) {
        try {
            // When no app can open the URL, startActivity throws ActivityNotFoundException. That
            // is logged and not passed on.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(click_url)));
        } catch (ActivityNotFoundException e) {
            LogUtil.print("click url not opened: " + click_url + " " + e);
        }
        // This is reached even when the URL did not open, so the game hears of every click.
        listener.onClick();
    }

    public void onClosed(Activity activity) {
        listener.onClosed();
    }

    public void onDisplayFailed(Activity activity, String message) {
        listener.onDisplayFailed(message);
    }

    public void onUserEarnedReward(Activity activity) {
        listener.onUserEarnedReward();
    }

    public void onVastClick(Activity activity) {
        listener.onVastClick();
    }
}
