package com.selvotro.www.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvotro.www.R;
import com.selvotro.www.http.FTADEventHttpAgency;
import com.selvotro.www.logical.SELVOTROLogical;
import com.selvotro.www.utils.LogUtil;
import com.selvotro.www.vast.VideoPlayerWithAdPlayback;
import com.ftcomm.www.http.FtThreadPoolUtils;
import com.ftcomm.www.utils.DisplayUtil;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.impl.data.c;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.ArrayList;
import java.util.Random;

/**
 * Plays a VAST ad from the ad's own markup through IMA with IMA's UI turned off, drawing its own
 * countdown, sound, skip and learn-more controls. A mock close button appears first and the real
 * one after a delay set by close_type. The reward is granted once per instance.
 */
public class VastRewardedAdVideo extends BaseADUI {

    private View contentView;

    private boolean isNewAd;
    private CountDownProgressBar countDownProgressBar;
    private int rewardedSeconds;

    private FTCheckRadioButton sound_switch;    //声音开关按钮
    private Button mSkipButton;
    private Button mLearnMoreButton;

    private VideoPlayerWithAdPlayback videoPlayerWithAdPlayback;
    private boolean videoStarted;
    private AdsLoader adsLoader;
    private AdsManager adsManager;
    private AdDisplayContainer adDisplayContainer;
    private ProgressBar loading_bar;
    private ImageView btn_close_mock;   //模拟关闭按钮
    private ImageView btn_close;
    private CompanionAdSlot companionAdSlot;
    private ViewGroup companionViewGroup;
    private double playAdsAfterTime = -1;
    private ImaSdkFactory sdkFactory;

    public VastRewardedAdVideo(Activity activity) {
        super(activity);
    }

    /**
     * Polls every 500 ms while an ad plays to refresh the custom controls. updateCustomUi stops it
     * when there is no current ad or IMA's UI is active; pause, COMPLETED and onDestroy also
     * remove it.
     */
    private Handler mTimerHandler = new Handler();
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            updateCustomUi();
            mTimerHandler.postDelayed(this, 500);
        }
    };
    /**
     * Guards onUserEarnedReward so it fires once, whether the ad is skipped or completed.
     */
    boolean isRewarded = false;

    @Override
    public ViewGroup getContView() {

        // Falls back to 0 seconds when adRewardTimes has no entry for this ad id.
        rewardedSeconds = SELVOTROLogical.adRewardTimes.get(ad.getId()) == null ? 0 : SELVOTROLogical.adRewardTimes.get(ad.getId());
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.vast_video, null);
        loading_bar = contentView.findViewById(R.id.loading_bar);
        showVideoView();
        updatePopupPos(mActivity.getResources().getConfiguration().orientation);
        return (ViewGroup) contentView;
    }

    /**
     * 显示模拟关闭
     */
    @Override
    public void showClosedMock() {
        btn_close_mock.setVisibility(View.VISIBLE);
        countDownProgressBar.setVisibility(View.GONE);
        // close_type 1 and any value other than 2 or 3 show the real close at once; 2 waits 3000
        // ms and 3 waits 5000 ms. The mock stays visible either way.
        long delayMs = 0;
        if (ad.getClose_type() == 1) {
            //无延迟
        } else if (ad.getClose_type() == 2) {
            //3s延迟
            delayMs = 3000;
        } else if (ad.getClose_type() == 3) {
            //5s延迟
            delayMs = 5000;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showClosedReal();
            }
        }, delayMs);

    }

    /**
     * 显示真实关闭
     */
    @Override
    public void showClosedReal() {
        btn_close.setVisibility(View.VISIBLE);
        // close_area_type 2 or 3 shifts the real close by a share of the mock's measured size. Any
        // other value leaves it where the layout put it.
        if (ad.getClose_area_type() == 1) {
            //无重定位
        } else if (ad.getClose_area_type() == 2 || ad.getClose_area_type() == 3) {
            //重定位
            int marginX = 0;
            int marginY = 0;
            // With a 40 px mock, type 2 shifts by 12 px and type 3 by 20 px. If the mock has not
            // been measured yet, both sizes are 0 and nothing moves.
            if (ad.getClose_area_type() == 2) {
                marginX = (int) (btn_close_mock.getMeasuredWidth() * 0.3);
                marginY = (int) (btn_close_mock.getMeasuredHeight() * 0.3);
            } else if (ad.getClose_area_type() == 3) {
                marginX = (int) (btn_close_mock.getMeasuredWidth() * 0.5);
                marginY = (int) (btn_close_mock.getMeasuredHeight() * 0.5);
            }
            // The shift is added to the current margins, so each call moves the button further
            // from its layout position.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btn_close.getLayoutParams();
            // Picks one of eight directions at random. A larger rightMargin is logged as left, so
            // the labels assume the button is placed from the right edge.
            switch (new Random().nextInt(8)) {
                case 0:
                    layoutParams.topMargin = layoutParams.topMargin - marginY;
                    LogUtil.print("方向:上");
                    break;
                case 1:
                    layoutParams.topMargin = layoutParams.topMargin + marginY;
                    LogUtil.print("方向:下");
                    break;
                case 2:
                    layoutParams.rightMargin = layoutParams.rightMargin + marginX;
                    LogUtil.print("方向:左");
                    break;
                case 3:
                    layoutParams.rightMargin = layoutParams.rightMargin - marginX;
                    LogUtil.print("方向:右");
                    break;
                case 4:
                    layoutParams.topMargin = layoutParams.topMargin - marginY;
                    layoutParams.rightMargin = layoutParams.rightMargin + marginX;
                    LogUtil.print("方向:上左");
                    break;
                case 5:
                    layoutParams.topMargin = layoutParams.topMargin - marginY;
                    layoutParams.rightMargin = layoutParams.rightMargin - marginX;
                    LogUtil.print("方向:上右");
                    break;
                case 6:
                    layoutParams.topMargin = layoutParams.topMargin + marginY;
                    layoutParams.rightMargin = layoutParams.rightMargin + marginX;
                    LogUtil.print("方向:下左");
                    break;
                case 7:
                    layoutParams.topMargin = layoutParams.topMargin + marginY;
                    layoutParams.rightMargin = layoutParams.rightMargin - marginX;
                    LogUtil.print("方向:下右");
                    break;
            }
            btn_close.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void updatePopupPos(int orientation) {

    }


    private void showVideoView() {
        btn_close_mock = contentView.findViewById(R.id.iv_close_mock);
        btn_close_mock.setVisibility(View.GONE);
        btn_close = contentView.findViewById(R.id.iv_close);
        btn_close.setVisibility(View.GONE);

        countDownProgressBar = contentView.findViewById(R.id.cpb_countdown);
        countDownProgressBar.setVisibility(View.GONE);
        TextView tv_countdown = contentView.findViewById(R.id.tv_countdown);
        tv_countdown.setVisibility(View.GONE);
        sound_switch = contentView.findViewById(R.id.sound_switch);
        sound_switch.setVisibility(View.INVISIBLE);

        // When Is_click is set, the first tap reports a click instead of closing. Once isClicked
        // is true, a tap finishes the activity. The activity is only finished when it is a
        // TransparentActivity.
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //关闭按钮
                if (ad.isIs_click()) {
                    if (isClicked) {
                        //已经跳转过应用市场
                        //直接关闭视屏
                        if (mActivity instanceof TransparentActivity) {
                            mActivity.finish();
                        }
                    } else {
                        //未发生跳转
                        if (adsManager != null) {
                            Ad currentAd = adsManager.getCurrentAd();
                            if (currentAd != null) {
                                c vastAd = (c) currentAd;
                                LogUtil.print("ad jump url :" + vastAd.getClass().getName());
                                //应用市场跳转
                                jumpWeb(vastAd.getClickThruUrl());
                            }
                        }
                    }
                } else {
                    //不允许跳转
                    if (mActivity instanceof TransparentActivity) {
                        mActivity.finish();
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        //全屏点击功能
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adsManager != null) {
                    Ad currentAd = adsManager.getCurrentAd();
                    if (currentAd != null) {
                        c vastAd = (c) currentAd;
                        LogUtil.print("ad jump url :" + vastAd.getClass().getName());
                        //应用市场跳转
                        jumpWeb(vastAd.getClickThruUrl());
                    }
                }

                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        // vast 插件引用
        sdkFactory = ImaSdkFactory.getInstance();

        final ImaSdkSettings settings = sdkFactory.createImaSdkSettings();
        settings.setLanguage("en");

        // IMA 和 VideoPlayerInterface
        videoPlayerWithAdPlayback = contentView.findViewById(R.id.videoPlayerWithAdPlayback);
        // The ad container must be built before the companion slots are set on it and before the
        // AdsLoader is created from it.
        adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(
                videoPlayerWithAdPlayback.getAdUiContainer(),
                videoPlayerWithAdPlayback.getVideoAdPlayer());

        // A companion slot is only registered when both ad dimensions are positive; otherwise
        // companionViewGroup stays null.
        if (ad.getWidth() > 0 && ad.getHeight() > 0) {
            companionViewGroup = contentView.findViewById(R.id.companionAdSlot);
            companionAdSlot = sdkFactory.createCompanionAdSlot();
            companionAdSlot.setContainer(companionViewGroup);
            LogUtil.print("screenWidth : " + DisplayUtil.getScreenRelatedWidthPixels(mActivity) + "  screenHeight:" + DisplayUtil.getScreenRelatedHeightPixels(mActivity));
            companionAdSlot.setSize(ad.getWidth(), ad.getHeight());
            // Register a click listener.
            companionAdSlot.addClickListener(new CompanionAdSlot.ClickListener() {
                @Override
                public void onCompanionAdClick() {
                    ad.onVastClick(mActivity);
                }
            });

            ArrayList<CompanionAdSlot> companionAdSlots = new ArrayList<CompanionAdSlot>();
            companionAdSlots.add(companionAdSlot);
            adDisplayContainer.setCompanionSlots(companionAdSlots);
        }
        mLearnMoreButton = contentView.findViewById(R.id.learnMoreButton);
        mLearnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (adsManager != null) {
                    Ad currentAd = adsManager.getCurrentAd();
                    if (currentAd != null) {
                        c vastAd = (c) currentAd;
                        LogUtil.print("ad jump url :" + vastAd.getClass().getName());
                        //应用市场跳转
                        jumpWeb(vastAd.getClickThruUrl());
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        mLearnMoreButton.setVisibility(View.INVISIBLE);
        mSkipButton = contentView.findViewById(R.id.skipButton);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adsManager.skip();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        mSkipButton.setVisibility(View.INVISIBLE);

        // 初始化 AdsLoader
        adsLoader = sdkFactory.createAdsLoader(mActivity, settings, adDisplayContainer);
        adsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
            @Override
            public void onAdError(AdErrorEvent adErrorEvent) {
                LogUtil.d("Ad Error: ", "" + adErrorEvent.getError().getMessage());
                if (mActivity instanceof TransparentActivity) {
                    ad.onDisplayFailed(mActivity, "vast onDisplayFailed :" + adErrorEvent.getError().getMessage());
                    mActivity.finish();
                }
            }
        });
        adsLoader.addAdsLoadedListener(new AdsLoadedListener());
        sound_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                LogUtil.print("sound_switch = " + isChecked);
                if (isChecked) {
                    videoPlayerWithAdPlayback.setVolume(1.0f);
                } else {
                    videoPlayerWithAdPlayback.setVolume(0);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton);
            }
        });

        //是否支持全屏点击
        if (!ad.isIs_full_screen_click()) {
            contentView.setClickable(false);
            if (companionViewGroup != null) {
                companionViewGroup.setVisibility(View.INVISIBLE);
            }
        }
        // -1 is stored as playAdsAfterTime and later passed to both the rendering settings and
        // seek.
        requestAndPlayAds(-1);
    }

    /**
     * 上报点击并回调广告点击
     */
    private void jumpWeb(String url) {
        if (mActivity == null) {
            return;
        }
        adsManager.clicked();
        isClicked = true;
        ad.onVastClick(mActivity);
    }

    /**
     * Request ads and start playing ads
     */
    public void requestAndPlayAds(double time) {
        // Destroys any earlier manager so its listeners stop firing before a new one replaces it.
        if (adsManager != null) {
            adsManager.destroy();
        }
        AdsRequest request = sdkFactory.createAdsRequest();
        // Set the ad tag response xml string into AdsRequest
        request.setAdsResponse(ad.getAdm());
        //Set the ContentProgressProvider instance into AdsRequest
        request.setContentProgressProvider(videoPlayerWithAdPlayback.getContentProgressProvider());
        // Must be set before requestAds, because onAdsManagerLoaded reads it when the load
        // completes.
        playAdsAfterTime = time;
        adsLoader.requestAds(request);
    }

    private class AdsLoadedListener implements
            com.google.ads.interactivemedia.v3.api.AdsLoader.AdsLoadedListener {
        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            // The listeners are attached before init so no early error or event is missed.
            adsManager = adsManagerLoadedEvent.getAdsManager();

            // 添加错误监听器 AdErrorListener
            adsManager.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
                @Override
                public void onAdError(AdErrorEvent adErrorEvent) {
                    LogUtil.d("Ad Error: ", "" + adErrorEvent.getError().getMessage());
                    if (mActivity instanceof TransparentActivity) {
                        ad.onDisplayFailed(mActivity, "vast onDisplayFailed :" + adErrorEvent.getError().getMessage());
                        mActivity.finish();
                    }
                }
            });

            //添加广告事件通知 AdEventListener
            AdEvent.AdEventListener adEventListener = new AdEvent.AdEventListener() {
                @Override
                public void onAdEvent(AdEvent adEvent) {
                    if (adEvent.getType() != AdEvent.AdEventType.AD_PROGRESS) {
                        LogUtil.d("Ad Event: ", "" + adEvent.getType());
                    }
                    switch (adEvent.getType()) {
                        case LOADED:
                            // AdEventType.LOADED will be fired when ads are ready to be played.
                            adsManager.start();
                            break;
                        case STARTED:
                            // Makes the next timer tick set up the countdown and show the
                            // controls, once per started ad.
                            isNewAd = true;
                            mTimerHandler.post(mTimerRunnable);
                            loading_bar.setVisibility(View.GONE);
                            ad.onDisplay(mActivity);
                            break;
                        // A skip still earns the reward, but no video-complete event is sent.
                        case SKIPPED:
                            sound_switch.setVisibility(View.INVISIBLE);
                            mLearnMoreButton.setVisibility(View.INVISIBLE);
                            mSkipButton.setVisibility(View.INVISIBLE);
                            countDownProgressBar.finish();
                            playComplete(false);
                            break;
                        case COMPLETED:
                            sound_switch.setVisibility(View.INVISIBLE);
                            mLearnMoreButton.setVisibility(View.INVISIBLE);
                            mSkipButton.setVisibility(View.INVISIBLE);
                            mTimerHandler.removeCallbacks(mTimerRunnable);
                            playComplete(true);
                            break;
                        default:
                            break;
                    }
                }
            };
            adsManager.addAdEventListener(adEventListener);

            // Config the AdsRenderingSettings
            AdsRenderingSettings settings = ImaSdkFactory.getInstance().createAdsRenderingSettings();
            settings.setPlayAdsAfterTime(playAdsAfterTime);
            // IMA draws no controls of its own; updateCustomUi shows the custom ones only while
            // currentAd.isUiDisabled() is true.
            settings.setDisableUi(true);
            adsManager.init(settings);
            seek(playAdsAfterTime);
            videoStarted = true;
        }
    }

    private void updateCustomUi() {
        if (adsManager == null) {
            return;
        }

        Ad currentAd = adsManager.getCurrentAd();
        // Hides the custom controls and stops polling when there is no ad or IMA's own UI is in
        // use.
        if (currentAd == null || !currentAd.isUiDisabled()) {
            sound_switch.setVisibility(View.INVISIBLE);
            mLearnMoreButton.setVisibility(View.INVISIBLE);
            mSkipButton.setVisibility(View.INVISIBLE);
            mTimerHandler.removeCallbacks(mTimerRunnable);
            return;
        }

        VideoProgressUpdate videoProgressUpdate = adsManager.getAdProgress();

        if (isNewAd) {
            isNewAd = false;
            countDownProgressBar.setVisibility(View.VISIBLE);
            // A duration of 0 or less, which happens when it is not known yet, skips the countdown
            // and starts the close sequence right away.
            int milliSeconds = (int) videoProgressUpdate.getDurationMs();
            if (milliSeconds <= 0) {
                showClosedMock();
            } else {
                countDownProgressBar.setDuration(milliSeconds, new CountDownProgressBar.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        showClosedMock();
                    }
                });
            }
            mLearnMoreButton.setVisibility(View.VISIBLE);
            sound_switch.setVisibility(View.VISIBLE);
        }

        if (currentAd.isSkippable()) {
            // Compares seconds: at 5200 ms the check is 5.2 against an offset of, say, 5.0, so the
            // skip button shows. Before the offset the button is disabled, and its visibility is
            // left unchanged.
            if (videoProgressUpdate.getCurrentTimeMs() / 1000.0f >= currentAd.getSkipTimeOffset()) {
                mSkipButton.setEnabled(true);
                mSkipButton.setVisibility(View.VISIBLE);
            } else {
                mSkipButton.setEnabled(false);
            }
        } else {
            mSkipButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 播放完成
     */
    private void playComplete(final boolean isPlayComplete) {
        // The complete event is sent on the thread pool only for a full play, not for a skip.
        if (isPlayComplete) {
            FtThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    FTADEventHttpAgency.getInstance().videoCompleteEvent(ad.getBid(), ad.getId(), ad.getAdid());
                }
            });
        }
        if (!isRewarded) {
            LogUtil.print("onUserEarnedReward onCompletion >>> 用户获取激励");
            ad.onUserEarnedReward(mActivity);
            isRewarded = true;
        }
        // A filled companion replaces the video instead of closing. isClicked is set so the close
        // button then finishes rather than reporting a click.
        if (companionViewGroup != null && companionAdSlot != null && companionAdSlot.isFilled()) {
            companionViewGroup.setVisibility(View.VISIBLE);
            videoPlayerWithAdPlayback.setVisibility(View.GONE);
            isClicked = true;
            return;
        }
        if (mActivity instanceof TransparentActivity) {
            mActivity.finish();
        }
    }

    public void seek(final double seconds) {
        // Seconds to milliseconds, truncated: 2.5 gives 2500.
        int time = (int) (seconds * 1000);
        videoPlayerWithAdPlayback.seek(time);
    }

    /**
     * 销毁方法
     */
    @Override
    public void onDestroy() {
        // The timer is stopped first and adsManager is nulled, so a late tick returns early
        // instead of using a destroyed manager.
        mTimerHandler.removeCallbacks(mTimerRunnable);
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        if (adsLoader != null) {
            adsLoader.release();
        }
        if (videoPlayerWithAdPlayback != null) {
            videoPlayerWithAdPlayback.onDestroy();
        }
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
        }
        // Runs on every destroy, including after the activity has already finished.
        ad.onClosed(mActivity);
    }

    /**
     * 暂停
     */
    @Override
    public void pause() {
        // The position is saved first so resume can restore it. The ads manager is paused only
        // while an ad is on screen; otherwise the content player is paused.
        videoPlayerWithAdPlayback.savePosition();
        if (adsManager != null && videoPlayerWithAdPlayback.getIsAdDisplayed()) {
            adsManager.pause();
        } else {
            videoPlayerWithAdPlayback.pause();
        }
        mTimerHandler.removeCallbacks(mTimerRunnable);
        if (countDownProgressBar != null) {
            countDownProgressBar.onPause();
        }
    }

    /**
     * 恢复
     */
    @Override
    public void resume() {
        // Mirrors pause: restores the position, resumes whichever player was paused, and restarts
        // polling and the countdown.
        videoPlayerWithAdPlayback.restorePosition();
        if (adsManager != null && videoPlayerWithAdPlayback.getIsAdDisplayed()) {
            adsManager.resume();
        } else {
            videoPlayerWithAdPlayback.play();
        }
        mTimerHandler.post(mTimerRunnable);
        if (countDownProgressBar != null) {
            countDownProgressBar.onResume();
        }
    }
}
