/*
 * Runs a rewarded video ad screen, then a slide landing page. getContView reads how many seconds
 * of playback earn the reward, starts loading the first slide to learn its aspect ratio, and
 * builds the video phase in showVideoView. Once prepared, the player resumes from any saved
 * position. On the first rendered frame, a progress bar counts down the video length, capped at 60
 * s, before the close buttons appear. The reward comes from a 500 ms poll or on completion, at
 * most once. On completion or error, showLandingPage hides the video and shows the slides in a
 * ViewPager sized for the current orientation.
 */
package com.selvotro.www.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selvotro.www.R;
import com.selvotro.www.http.FTADEventHttpAgency;
import com.selvotro.www.logical.SELVOTROLogical;
import com.selvotro.www.utils.AbstractCustomCountDownTimer;
import com.selvotro.www.utils.BitmapUtils;
import com.selvotro.www.utils.LogUtil;
import com.ftcomm.www.http.CacheFileUtil;
import com.ftcomm.www.http.FtThreadPoolUtils;
import com.ftcomm.www.utils.FtUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

/**
 * Passed as the item listener to each ImagePagerAdatper this screen creates, so the adapter calls
 * back into onItemLoaded.
 */
public class RewardedAdVideo extends BaseADUI implements ImagePagerAdatper.ItemEventListener {

    /**
     * The visibility of rl_videocontent marks the video phase: pause, resume and onPrepared act
     * only while it is VISIBLE, and showLandingPage sets it to GONE.
     */
    private RelativeLayout rl_videocontent, rl_head;
    private FrameLayout landingpage;
    private LinearLayout ll_buttom;

    private CountDownProgressBar countDownProgressBar;
    private ViewPager viewPager;
    /**
     * Assigned only in onPrepared while the video area is visible, and set to null in onDestroy;
     * the sound switch can change the volume only while it is non-null.
     */
    private MediaPlayer mediaPlayer;

    private FTVideoView videoview;
    /**
     * Playback position in ms saved by pause. onPrepared and the first-frame callback seek to it
     * when it is non-zero, and onCompletion sets it to the full duration.
     */
    private int mSeekPosition = 0;

    /**
     * Countdown over the video duration, created in onPrepared only when there is no saved
     * position. pause and resume freeze and continue it, and onDestroy cancels it.
     */
    private AbstractCustomCountDownTimer timer;
    private FTCheckRadioButton sound_switch;
    private ImageView btn_close, btn_close_mock;
    private PagerAdapter adapter;
    private FTImageView ftiv_getWH;
    /**
     * The first slide's width over height; a square page until that slide has loaded.
     */
    private double itemRadio = 1;

    /**
     * Ratio of the page width to the pager width left after its left margin; showLandingPage
     * recomputes it each time it builds the pager.
     */
    private float pagerRadio = 0.4f;
    /**
     * Video length in whole seconds, capped at 60, used as the progress bar's duration before the
     * mock close button appears.
     */
    private int closeSeconds;
    /**
     * Playback seconds needed for the reward. It is 0 when adRewardTimes has no entry for the ad,
     * and then the poll is never posted.
     */
    private int rewardedSeconds;

    private final int MSG_HIDE_VIEW = 1;
    private Handler handler = new Handler();
    /**
     * Set right after each onUserEarnedReward call, and both the poll and onCompletion check it
     * first, so the reward is reported at most once.
     */
    boolean isRewarded = false;
    /**
     * Created lazily by resetTime and reused, so one queue holds the pending hide message.
     */
    private EffectInVisiableHandler mtimeHandler;

    // Polls playback progress and grants the reward once the required seconds are reached
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (videoview != null && videoview.isPlaying()) {
                // Integer division truncates, e.g. 4999 ms counts as 4 s, so with rewardedSeconds
                // 5 the reward waits until at least 5000 ms have played.
                int playedSeconds = videoview.getCurrentPosition() / 1000;
                if (!isRewarded && playedSeconds >= rewardedSeconds) {
                    ad.onUserEarnedReward(mActivity);
                    isRewarded = true;
                }
            }
            // The poll reposts itself every 500 ms whether or not the video is playing. Only
            // onCompletion and onDestroy remove it.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Root view inflated by getContView; every other method reaches its children through it, so
     * getContView must run before any of them.
     */
    private ViewGroup contentView;

    @Override
    public ViewGroup getContView() {
        // Order matters here: rewardedSeconds must be set before showVideoView, which posts the
        // poll only when it is positive. showVideoView must run before updatePopupPos, which uses
        // the videoview it looks up. A missing map entry gives 0 instead of unboxing null.
        rewardedSeconds = SELVOTROLogical.adRewardTimes.get(ad.getId()) == null ? 0 : SELVOTROLogical.adRewardTimes.get(ad.getId());
        contentView = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.interstitial_video, null);
        landingpage = contentView.findViewById(R.id.fl_landingpage);
        rl_videocontent = contentView.findViewById(R.id.rl_videocontent);
        rl_head = contentView.findViewById(R.id.rl_head);
        ll_buttom = contentView.findViewById(R.id.ll_buttom);
        ftiv_getWH = contentView.findViewById(R.id.ftiv_getWH);
        ftiv_getWH.isUseCache = true;
        // Without slides, itemRadio stays 1 and showLandingPage later builds no pager.
        if (ad.getImg_slides() != null && !ad.getImg_slides().isEmpty()) {
            ftiv_getWH.setImageURL(ad.getImg_slides().get(0));
            ftiv_getWH.setImageURLLoadListener(new FTImageView.ImageURLLoadListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinish(Bitmap bitmap) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds, decodeFile fills only outWidth and outHeight from
                    // the cached copy of the first slide, so no pixels are decoded; the bitmap
                    // passed to onFinish is not used.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(CacheFileUtil.getCacheFile(SELVOTROLogical.FILE_CACHE_PATH, CacheFileUtil.getCacheFileNameFromUrl(ad.getImg_slides().get(0))).getAbsolutePath(), options);
                    // Width over height of the first slide, e.g. 1080x1920 gives 0.5625. It stays
                    // 1 until this callback runs, and the landing page's page size is built from
                    // it.
                    itemRadio = options.outWidth * 1f / options.outHeight;
                }

                @Override
                public void onError() {

                }
            });
        }
        showVideoView();
        //首次显示，按当前屏幕方向布局
        updatePopupPos(mActivity.getResources().getConfiguration().orientation);
        return contentView;
    }

    public RewardedAdVideo(Activity activity) {
        super(activity);
    }

    /**
     * Replaces the progress bar with the mock close button, then shows the real one after a delay
     * set by close type: 3000 ms for type 2, 5000 ms for type 3, and 0 for any other type.
     */
    @Override
    public void showClosedMock() {
        btn_close_mock.setVisibility(View.VISIBLE);
        countDownProgressBar.setVisibility(View.GONE);
        long closeTimes = ad.getClose_type() == 2 ? 3000 : ad.getClose_type() == 3 ? 5000 : 0;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showClosedReal();
            }
        }, closeTimes);

    }

    /**
     * For close area types 2 and 3, shifts the real close button by a fraction of the mock
     * button's measured size in one of eight random directions; other types leave its position
     * unchanged.
     */
    @Override
    public void showClosedReal() {
        btn_close.setVisibility(View.VISIBLE);
        if (ad.getClose_area_type() == 2 || ad.getClose_area_type() == 3) {
            int offsetX = 0, offsetY = 0;
            if (ad.getClose_area_type() == 2) {
                // Offsets come from the mock's measured size, e.g. a 40x40 px mock gives
                // (int)(40*0.3) = 12 px for type 2 and 20 px for type 3.
                offsetX = (int) (btn_close_mock.getMeasuredWidth() * 0.3);
                offsetY = (int) (btn_close_mock.getMeasuredHeight() * 0.3);
            } else if (ad.getClose_area_type() == 3) {
                offsetX = (int) (btn_close_mock.getMeasuredWidth() * 0.5);
                offsetY = (int) (btn_close_mock.getMeasuredHeight() * 0.5);
            }
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) btn_close.getLayoutParams();
            // nextInt(8) returns 0 to 7 and each value has a case. Lowering topMargin moves the
            // button up, and raising rightMargin moves it left, as the logged labels say.
            int direction = new Random().nextInt(8);
            switch (direction) {
                case 0:
                    layout.topMargin = layout.topMargin - offsetY;
                    LogUtil.print("方向:上");
                    break;
                case 1:
                    layout.topMargin = layout.topMargin + offsetY;
                    LogUtil.print("方向:下");
                    break;
                case 2:
                    layout.rightMargin = layout.rightMargin + offsetX;
                    LogUtil.print("方向:左");
                    break;
                case 3:
                    layout.rightMargin = layout.rightMargin - offsetX;
                    LogUtil.print("方向:右");
                    break;
                case 4:
                    layout.topMargin = layout.topMargin - offsetY;
                    layout.rightMargin = layout.rightMargin + offsetX;
                    LogUtil.print("方向:上左");
                    break;
                case 5:
                    layout.topMargin = layout.topMargin - offsetY;
                    layout.rightMargin = layout.rightMargin - offsetX;
                    LogUtil.print("方向:上右");
                    break;
                case 6:
                    layout.topMargin = layout.topMargin + offsetY;
                    layout.rightMargin = layout.rightMargin + offsetX;
                    LogUtil.print("方向:下左");
                    break;
                case 7:
                    layout.topMargin = layout.topMargin + offsetY;
                    layout.rightMargin = layout.rightMargin - offsetX;
                    LogUtil.print("方向:下右");
                    break;
            }
            btn_close.setLayoutParams(layout);
        }
    }


    /**
     * The progress bar pauses in either phase. The video position is saved, and the video and
     * timer are paused, only while the video area is visible.
     */
    @Override
    public void pause() {
        if (null != countDownProgressBar) {
            countDownProgressBar.onPause();
        }
        if (null != rl_videocontent) {
            boolean isVideoFlag = rl_videocontent.getVisibility() == View.VISIBLE;
            if (isVideoFlag) {
                try {
                    if (null != videoview) {
                        mSeekPosition = videoview.getCurrentPosition();
                        LogUtil.print("RewardedAdVideo mSeekPosition>>>>>>>>>>>>>>>>>" + mSeekPosition);
                        videoview.pause();
                    }
                } catch (Exception e) {
                    // On IllegalStateException, the player is reset and the position re-read at
                    // most twice, stopping once a positive position is read. Any further exception
                    // is printed and swallowed.
                    try {
                        if (e instanceof IllegalStateException) {
                            boolean flag = true;
                            for (int i = 0; i < 2; i++) {
                                if (flag) {
                                    mediaPlayer.reset();
                                    mSeekPosition = videoview.getCurrentPosition();
                                    if (mSeekPosition > 0) {
                                        flag = false;
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Reached even when the video pause threw, so the timer still stops.
                if (null != timer) {
                    timer.pause();
                }
            }
        }
    }

    /**
     * Mirrors pause: the progress bar resumes in either phase, while the timer and video restart
     * only while the video area is visible.
     */
    @Override
    public void resume() {
        if (null != countDownProgressBar) {
            countDownProgressBar.onResume();
        }
        if (null != rl_videocontent) {
            boolean isVideoFlag = rl_videocontent.getVisibility() == View.VISIBLE;
            if (isVideoFlag) {
                if (null != videoview) {
                    if (timer != null)
                        timer.resume();
                    try {
                        // If start throws IllegalStateException, the video cannot go on and the
                        // landing page follows, as on a player error.
                        videoview.start();
                    } catch (IllegalStateException e) {
                        showLandingPage(mActivity.getResources().getConfiguration().orientation);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Order: stop playback and the reward poll and countdown, finish the activity unless it is
        // already finishing, then report closed. onClosed is reported in either case.
        videoview.stopPlayback();
        handler.removeCallbacks(runnable);
        if (timer != null) {
            timer.cancel();
        }
        // After this, sound switch taps find no player and only log the click.
        mediaPlayer = null;
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
        }
        ad.onClosed(mActivity);
    }

    /**
     * Resizes the video area from getH, getW, w and h, as showVideoView does on first layout. If
     * the landing page is showing, it is rebuilt for the new orientation.
     */
    @Override
    public void updatePopupPos(final int mOrientation) {
        //更新videoview尺寸
        videoview.setVideoSize(getH(), getW());
        ViewGroup.LayoutParams layoutParams = rl_videocontent.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        rl_videocontent.setLayoutParams(layoutParams);
        //landingpage可见时按新方向重新显示
        if (landingpage.getVisibility() == View.VISIBLE) {
            // Deferred with post so the rebuild runs after this call returns; showLandingPage
            // reads the measured heights of the header and bottom bar.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.print("重新显示landingpage");
                    showLandingPage(mOrientation);
                }
            });
        }
    }

    /**
     * Static and independent of screen state; showVideoView blurs the returned frame for the
     * screen background.
     */
    public static Bitmap getVideoThumb(String path) throws Exception {
        LogUtil.print("getVideoThumb path = " + path);
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        File file = new File(path);
        // Reads from the file descriptor of the cached file. A missing file throws, and the caller
        // then falls back to a grey background. The stream is closed and the retriever released
        // either way.
        try (FileInputStream inputStream = new FileInputStream(file.getAbsolutePath())) {
            LogUtil.print("getVideoThumb inputStream.getFD = " + inputStream.getFD());
            media.setDataSource(inputStream.getFD());
            // 获得一帧图片
            return media.getFrameAtTime();
        } finally {
            media.release();
        }
    }

    /**
     * Only logs the index of each selected page.
     */
    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            LogUtil.print(String.format("显示第 %s 页", position));
        }
    }

    /**
     * On MSG_HIDE_VIEW it hides the view carried in msg.obj; a message with no view is ignored.
     */
    private class EffectInVisiableHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE_VIEW) {
                View view = (View) msg.obj;
                if (null == view) {
                    return;
                }
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the view and hides it 3000 ms later. removeMessages drops any pending hide first, so
     * repeated calls restart the 3 s from the latest call, and only the last view passed is
     * hidden.
     */
    public void resetTime(View view) {
        if (null != view) {
            view.setVisibility(View.VISIBLE);
        }
        if (mtimeHandler == null) {
            mtimeHandler = new EffectInVisiableHandler();
        }
        mtimeHandler.removeMessages(MSG_HIDE_VIEW);
        Message msg = mtimeHandler.obtainMessage(MSG_HIDE_VIEW);
        msg.obj = view;
        mtimeHandler.sendMessageDelayed(msg, 3000);
    }

    @Override
    public void onItemLoaded(int realPosition, int status) {

    }

    /**
     * Stops the video and hides the sound switch. The video area is hidden and the pager built
     * only when the ad has slides; without slides, the stopped video area stays visible.
     */
    private void showLandingPage(int orientation) {
        if (videoview != null) {
            try {
                videoview.stopPlayback();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        if (sound_switch != null) {
            sound_switch.setVisibility(View.GONE);
        }
        if (ad.getImg_slides() != null && !ad.getImg_slides().isEmpty()) {
            viewPager = landingpage.findViewById(R.id.viewpager);
            // Touches on the container are passed to the pager, so swipes in the side space
            // outside the pager's own bounds still turn pages.
            landingpage.findViewById(R.id.ll_viewPagerContainer).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return viewPager.dispatchTouchEvent(event);
                }
            });
            int contentWidth, contentHeight;
            DisplayMetrics dm = new DisplayMetrics();
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            display.getMetrics(dm);
            int ROW_SMALL = FtUtil.dp2px(mActivity, 20);
            int COL_SMALL = FtUtil.dp2px(mActivity, 15);
            // Usable area: screen width minus 20 dp, and screen height minus 15 dp and the
            // measured heights of the bottom bar and header.
            contentWidth = dm.widthPixels - ROW_SMALL;
            contentHeight = dm.heightPixels - COL_SMALL - ll_buttom.getMeasuredHeight() - rl_head.getMeasuredHeight();

            float pageWidth = 0;
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
            // Landscape, and also an undefined orientation, size the page from the height: 900 px
            // of content height with itemRadio 0.5625 gives a 506 px page. Portrait takes 0.75 of
            // the width: 1060 px gives 795 px.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_UNDEFINED) {
                pageWidth = (float) (contentHeight * itemRadio);
                viewPager.setPageMargin(FtUtil.dp2px(mActivity, 10));
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                double radio = 0.75d;
                pagerRadio = (float) radio;
                pageWidth = (float) (contentWidth * radio);
            }
            // Centres the page: with contentWidth 1060 and pageWidth 795 the left margin is 132.
            // newWidth is then 928 and pagerRadio 795/928 ≈ 0.857.
            float leftSpace = (contentWidth - pageWidth) / 2f;
            mlp.leftMargin = (int) leftSpace;
            float newWidth = contentWidth - mlp.leftMargin;
            pagerRadio = pageWidth / newWidth;
            viewPager.setLayoutParams(mlp);
            rl_videocontent.setVisibility(View.GONE);
            landingpage.setVisibility(View.VISIBLE);
            viewPager.addOnPageChangeListener(new MyOnPageChangeListener());
            // The page height is pageWidth / itemRadio, e.g. 795 / 0.5625 ≈ 1413 px, so every page
            // keeps the first slide's aspect ratio.
            adapter = new ImagePagerAdatper(mActivity, ad.getImg_slides(), pageWidth, (float) (pageWidth / itemRadio), newWidth,
                    this);
            viewPager.setAdapter(adapter);
            // Keeps up to six pages on each side of the current one alive.
            viewPager.setOffscreenPageLimit(6);
            viewPager.setPageTransformer(false, new FTViewPager.FTTransformer());
        }
    }

    /**
     * Builds the video phase: it picks the landscape or portrait bottom bar, fills in the ad's
     * details, and hides both close buttons while the progress bar shows. It then wires the clicks
     * and player callbacks and starts playback.
     */
    private void showVideoView() {
        landingpage.setVisibility(View.GONE);
        rl_videocontent.setVisibility(View.VISIBLE);
        videoview = rl_videocontent.findViewById(R.id.vv_videoview);
        Button btn_play = contentView.findViewById(R.id.btn_play);
        btn_play.setVisibility(View.GONE);
        LinearLayout ic_buttom_landscape = contentView.findViewById(R.id.ic_buttom_landscape);
        LinearLayout ic_buttom_portrait = contentView.findViewById(R.id.ic_buttom_portrait);
        LinearLayout ic_buttom;
        if (isLandScape()) {
            ic_buttom = ic_buttom_landscape;
            ic_buttom_landscape.setVisibility(View.VISIBLE);
            ic_buttom_portrait.setVisibility(View.GONE);
        } else {
            ic_buttom = ic_buttom_portrait;
            ic_buttom_landscape.setVisibility(View.GONE);
            ic_buttom_portrait.setVisibility(View.VISIBLE);
        }
        // A local lookup of the same view id as the field; the prepared listener below captures
        // this local.
        RelativeLayout rl_videocontent = contentView.findViewById(R.id.rl_videocontent);
        Button btn_download = ic_buttom.findViewById(R.id.btn_download);
        LogUtil.print("ad_title == " + ad.getTitle());
        btn_download.setText(ad.getTitle());
        // A score that is not a number throws NumberFormatException at parseFloat. The catch
        // prints it and keeps the icon and name already set, and the rest of the screen is still
        // built.
        try {
            FTImageView iv_appicon = ic_buttom.findViewById(R.id.iv_appicon);
            iv_appicon.isUseCache = true;
            TextView tv_appname = ic_buttom.findViewById(R.id.tv_appname);
            RatingBar rb_rating = ic_buttom.findViewById(R.id.rb_rating);
            TextView tv_pingfen = ic_buttom.findViewById(R.id.tv_pingfen);
            if (!TextUtils.isEmpty(ad.getIcon())) {
                iv_appicon.setImageURL(ad.getIcon());
            }
            if (!TextUtils.isEmpty(ad.getName())) {
                tv_appname.setText(ad.getName());
            }

            if (!TextUtils.isEmpty(ad.getScore())) {
                // Parsing normalises the text, e.g. "4" is shown as "4.0" and "4.5" as "4.5".
                rb_rating.setSelectedNumber(Float.parseFloat(ad.getScore()));
                tv_pingfen.setText(Float.parseFloat(ad.getScore()) + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_close_mock = contentView.findViewById(R.id.iv_close_mock);
        btn_close_mock.setVisibility(View.GONE);
        countDownProgressBar = contentView.findViewById(R.id.cpb_countdown);
        countDownProgressBar.setVisibility(View.VISIBLE);
        btn_close = contentView.findViewById(R.id.iv_close);
        btn_close.setVisibility(View.GONE);
        final TextView tv_countdown = contentView.findViewById(R.id.tv_countdown);
        tv_countdown.setVisibility(View.GONE);
        sound_switch = contentView.findViewById(R.id.sound_switch);
        sound_switch.setVisibility(View.VISIBLE);
        sound_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                LogUtil.print("sound_switch = " + isChecked);
                // Before prepare there is no player, so the switch only logs the click. onPrepared
                // then sets the volume the switch shows.
                if (mediaPlayer == null) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton);
                    return;
                }
                if (isChecked) {
                    mediaPlayer.setVolume(1f, 1f);
                } else {
                    mediaPlayer.setVolume(0f, 0f);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton);
            }
        });
        // The download button, the bottom bar and the whole content view all report an ad click
        // and set isClicked, which the close button checks.
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.onClick(mActivity);
                isClicked = true;
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        ic_buttom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.onClick(mActivity);
                isClicked = true;
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // When the ad requires a click and none has happened, the first close tap counts as an ad
        // click; a later tap finishes the activity. In every case the activity is finished only
        // when it is a TransparentActivity.
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ad.isIs_click()) {
                    if (isClicked) {
                        if (mActivity instanceof TransparentActivity) {
                            mActivity.finish();
                        }
                    } else {
                        ad.onClick(mActivity);
                        isClicked = true;
                    }
                } else {
                    if (mActivity instanceof TransparentActivity) {
                        mActivity.finish();
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.onClick(mActivity);
                isClicked = true;
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // setOnClickListener marks the view clickable, so this must come after it to turn off
        // full-screen clicks.
        if (!ad.isIs_full_screen_click()) {
            contentView.setClickable(false);
        }
        //初始化video view
        videoview.setVideoSize(getH(), getW());
        ViewGroup.LayoutParams layoutParams = rl_videocontent.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        rl_videocontent.setLayoutParams(layoutParams);
        // The background is a frame from the cached video file, blurred with radius 90. If any
        // step throws, such as a missing cache file, the background becomes grey instead.
        try {
            Bitmap videoThumb = getVideoThumb(CacheFileUtil.getCacheFile(SELVOTROLogical.FILE_CACHE_PATH, CacheFileUtil.getCacheFileNameFromUrl(ad.getVideo().getUrl())).getAbsolutePath());
            Bitmap blurredBitmap = BitmapUtils.fastblur(mActivity, videoThumb, 90);
            contentView.setBackground(new BitmapDrawable(mActivity.getResources(), blurredBitmap));
        } catch (Exception e) {
            e.printStackTrace();
            contentView.setBackgroundColor(Color.parseColor("#9E9E9E"));
        }
        videoview.isUseCache = true;
        videoview.setVideoURI(Uri.parse(ad.getVideo().getUrl()));
        videoview.setDISPLAYTYPE(FTVideoView.VIDEO_FILL_VIEW);

        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                LogUtil.print("onPrepared");
                // A prepare that arrives after the landing page has replaced the video is ignored.
                if (rl_videocontent != null && rl_videocontent.getVisibility() == View.VISIBLE) {
                    mediaPlayer = player;
                    // The volume follows the switch's current state, because taps made before
                    // prepare only logged.
                    float volume = sound_switch.isChecked() ? 1 : 0;
                    mediaPlayer.setVolume(volume, volume);
                    if (!mediaPlayer.isPlaying()) {
                        // With a saved position, the player seeks, starts and returns early. The
                        // countdown timer and info listener are therefore set up only on a prepare
                        // without a saved position.
                        if (mSeekPosition != 0) {
                            mediaPlayer.seekTo(mSeekPosition);
                            mediaPlayer.start();
                            return;
                        }
                        mediaPlayer.start();
                    }
                    tv_countdown.setVisibility(View.GONE);
                    // Counts down the full video duration in 1 s ticks and writes the remaining
                    // seconds to the countdown label, which is set to GONE above.
                    timer = new AbstractCustomCountDownTimer(videoview.getDuration(), 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            tv_countdown.setText(millisUntilFinished / 1000 + "s");
                        }

                        @Override
                        public void onFinish() {
                            tv_countdown.setText("0s");
                            cancel();
                        }
                    }.start();
                    player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // The first rendered video frame.
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                // Duration in ms becomes whole seconds, e.g. 95000 gives 95,
                                // capped to 60. A duration under 1000 ms gives 0, and the mock
                                // close button then appears at once.
                                closeSeconds = mediaPlayer.getDuration() / 1000;
                                LogUtil.print("Duration : " + closeSeconds);
                                videoview.setBackgroundColor(Color.TRANSPARENT);
                                if (closeSeconds > 0) {
                                    if (closeSeconds > 60) closeSeconds = 60;
                                    countDownProgressBar.setDuration(closeSeconds * 1000, new CountDownProgressBar.OnFinishListener() {
                                        @Override
                                        public void onFinish() {
                                            showClosedMock();
                                        }
                                    });
                                } else {
                                    showClosedMock();
                                }
                                // When resuming from a saved position, it seeks and returns before
                                // onDisplay, so the display is reported only on a first frame
                                // played from the start.
                                if (mSeekPosition != 0) {
                                    mp.seekTo(mSeekPosition);
                                    mp.start();
                                    return true;
                                }
                                ad.onDisplay(mActivity);
                            }
                            return true;
                        }
                    });
                }
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not call the completion
        // listener; the screen moves straight to the landing page without a reward.
        videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.print("onError");
                videoview.stopPlayback();
                showLandingPage(mActivity.getResources().getConfiguration().orientation);
                return true;
            }
        });
        // Reports completion on the thread pool, stops the reward poll, and switches to the
        // landing page. It then grants the reward if the poll has not, so a video shorter than
        // rewardedSeconds still rewards.
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                LogUtil.print("onCompletion mediaPlayer.getDuration() = " + mediaPlayer.getDuration());
                //上报视频完成
                FtThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        FTADEventHttpAgency.getInstance().videoCompleteEvent(ad.getBid(), ad.getId(), ad.getAdid());
                    }
                });
                // Setting the saved position to the full duration means any later prepare seeks to
                // the end rather than replaying from 0.
                mSeekPosition = mediaPlayer.getDuration();
                handler.removeCallbacks(runnable);
                showLandingPage(mActivity.getResources().getConfiguration().orientation);
                if (!isRewarded) {
                    LogUtil.print("onUserEarnedReward onCompletion >>> 用户获取激励");
                    ad.onUserEarnedReward(mActivity);
                    isRewarded = true;
                }
            }
        });
        videoview.requestFocus();
        videoview.start();
        // Posted with no delay, so the first check runs on the next loop pass. With
        // rewardedSeconds 0 there is no poll, and the reward comes only from onCompletion.
        if (rewardedSeconds > 0) {
            handler.postDelayed(runnable, 0);
        }
    }
}
