/*
 * Shows an interstitial video ad: it builds the view from a layout and plays the ad's video in an
 * FTVideoView over a blurred first frame of the cached video file. It also wires up click, mute
 * and close handling. getContView must run first, because it inflates contentView and calls
 * showVideoView, which assigns videoview, the close buttons and countDownProgressBar; pause,
 * resume, updatePopupPos and showClosedReal all use these. The close button appears in two steps:
 * the countdown, or an immediate call when show_close_second is 0 or less, triggers
 * showClosedMock, which later shows the real button. mSeekPosition is saved in pause and at
 * completion, and the prepared and info listeners read it to restore the playback position.
 */
package com.selvotro.www.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvotro.www.R;
import com.selvotro.www.http.FTADEventHttpAgency;
import com.selvotro.www.logical.SELVOTROLogical;
import com.selvotro.www.utils.AbstractCustomCountDownTimer;
import com.selvotro.www.utils.BitmapUtils;
import com.selvotro.www.utils.LogUtil;
import com.ftcomm.www.http.CacheFileUtil;
import com.ftcomm.www.http.FtThreadPoolUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * w, h, ad, mActivity and isClicked are not declared here, so they are inherited. The
 * ItemEventListener callback onItemLoaded has an empty body.
 */
public class InterstitialAdVideo extends BaseADUI implements ImagePagerAdatper.ItemEventListener {
    private FTVideoView videoview;
    private View contentView;
    private RelativeLayout rl_videocontent;
    /**
     * Created in onPrepared and counts down the video duration, so it stays null until the player
     * is prepared; pause and resume check for that.
     */
    private AbstractCustomCountDownTimer timer;
    /**
     * 播放声音的MediaPlayer
     */
    private MediaPlayer mediaPlayer;
    /**
     * The real close button. It starts hidden and may be shifted from its layout position in
     * showClosedReal.
     */
    private ImageView btn_close;// 关闭按钮
    /**
     * Shown first by showClosedMock. Its measured size sets how far the real button is shifted.
     */
    private ImageView btn_close_mock;// 关闭按钮
    private CountDownProgressBar countDownProgressBar;// 倒计时

    private static final int MSG_HIDE_VIEW = 1;
    /**
     * A value of 0 means a fresh start. Any other value makes onPrepared and the rendering-start
     * callback seek there instead of reporting a display.
     */
    private int mSeekPosition = 0; // 续播位置
    private EffectInVisiableHandler mtimeHandler;

    public InterstitialAdVideo(Activity activity) {
        super(activity);
    }

    @Override
    public ViewGroup getContView() {
        // Inflated with a null parent, and the root is later cast to ViewGroup, so the layout's
        // root must be a ViewGroup.
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.interstitial_video, null);
        rl_videocontent = contentView.findViewById(R.id.rl_videocontent);
        // Must run before updatePopupPos, because it assigns videoview and the other view fields
        // that updatePopupPos uses.
        showVideoView();
        updatePopupPos(mActivity.getResources().getConfiguration().orientation);
        return (ViewGroup) contentView;
    }

    @Override
    public void showClosedMock() {
        btn_close_mock.setVisibility(View.VISIBLE);
        countDownProgressBar.setVisibility(View.GONE);
        // Example: close_type 2 gives 3000 ms and close_type 3 gives 5000 ms; any other value
        // shows the real button on the next loop pass.
        long dDelay = 0;
        if (ad.getClose_type() == 2) {//2: 展示3s后出现关闭按钮；
            dDelay = 3000;
        } else if (ad.getClose_type() == 3) {//3：展示5s后出现关闭按钮；
            dDelay = 5000;
        } else {//其他：直接展示关闭按钮
            dDelay = 0;
        }
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showClosedReal();
            }
        }, dDelay);
    }

    @Override
    public void showClosedReal() {
        btn_close.setVisibility(View.VISIBLE);
        // Only area types 2 and 3 move the button; any other value leaves it where the layout put
        // it.
        if (ad.getClose_area_type() == 2 || ad.getClose_area_type() == 3) {
            int width = 0, height = 0;
            if (ad.getClose_area_type() == 2) {
                // Example: a 60x60 px mock gives an 18x18 px shift for type 2 and a 30x30 px shift
                // for type 3. If the mock has not been measured yet, both are 0 and nothing moves.
                width = (int) (btn_close_mock.getMeasuredWidth() * 0.3);
                height = (int) (btn_close_mock.getMeasuredHeight() * 0.3);
            } else if (ad.getClose_area_type() == 3) {
                width = (int) (btn_close_mock.getMeasuredWidth() * 0.5);
                height = (int) (btn_close_mock.getMeasuredHeight() * 0.5);
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn_close.getLayoutParams();
            // 随机选择一个方向偏移关闭按钮
            int direction = new Random().nextInt(8);
            switch (direction) {
                case 0:
                    params.topMargin = params.topMargin - height;
                    LogUtil.print("方向:上");
                    break;
                case 1:
                    params.topMargin = params.topMargin + height;
                    LogUtil.print("方向:下");
                    break;
                case 2:
                    params.rightMargin = params.rightMargin + width;
                    LogUtil.print("方向:左");
                    break;
                case 3:
                    params.rightMargin = params.rightMargin - width;
                    LogUtil.print("方向:右");
                    break;
                case 4:
                    params.topMargin = params.topMargin - height;
                    params.rightMargin = params.rightMargin + width;
                    LogUtil.print("方向:上左");
                    break;
                case 5:
                    params.topMargin = params.topMargin - height;
                    params.rightMargin = params.rightMargin - width;
                    LogUtil.print("方向:上右");
                    break;
                case 6:
                    params.topMargin = params.topMargin + height;
                    params.rightMargin = params.rightMargin + width;
                    LogUtil.print("方向:下左");
                    break;
                case 7:
                    params.topMargin = params.topMargin + height;
                    params.rightMargin = params.rightMargin - width;
                    LogUtil.print("方向:下右");
                    break;
            }
            // The margins are changed in place on the current params, so each further call adds
            // another shift on top of the last one.
            btn_close.setLayoutParams(params);
        }
    }

    @Override
    public void pause() {
        if (countDownProgressBar != null) {
            countDownProgressBar.onPause();
        }
        try {
            if (videoview != null) {
                // The position is read before pausing, so onPrepared or the rendering-start
                // callback can seek back to it when playback resumes.
                mSeekPosition = videoview.getCurrentPosition();
                LogUtil.print("InterstitialAdVideo mSeekPosition>>>>>>>>>>>>>>>>>" + mSeekPosition);
                videoview.pause();
            }
        } catch (Exception e) {
            // On an IllegalStateException the player is reset and the position re-read, up to two
            // times, stopping once the position is positive. Any exception thrown here is caught
            // and only printed.
            try {
                if (e instanceof IllegalStateException) {
                    boolean isRun = true;
                    for (int i = 0; i < 2; i++) {// 最多重试两次
                        if (isRun) {
                            mediaPlayer.reset();
                            mSeekPosition = videoview.getCurrentPosition();
                            if (mSeekPosition > 0) {
                                isRun = false;
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // The countdown timer is paused after the video, so both stop together.
        if (timer != null) {
            timer.pause();
        }
    }

    @Override
    public void resume() {
        if (countDownProgressBar != null) {
            countDownProgressBar.onResume();
        }
        // The timer is resumed only when a video view exists, and before start is attempted.
        if (videoview != null) {
            if (timer != null) {
                timer.resume();
            }
            try {
                videoview.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // The video cannot go on: the interstitial ends, as on a player error.
                if (mActivity instanceof TransparentActivity) {
                    // A start failure is reported as a display failure, and the host activity is
                    // closed only when it is a TransparentActivity.
                    ad.onDisplayFailed(mActivity, "MediaPlayer start : " + e.getMessage());
                    mActivity.finish();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops playback before the player reference is cleared. Once it is null, the sound switch
        // only records taps and no longer touches the player.
        videoview.stopPlayback();
        mediaPlayer = null;
        // Finishes the activity only if it is not already finishing. onClosed is reported on every
        // call to this method.
        if (null != mActivity && !mActivity.isFinishing()) {
            mActivity.finish();
        }
        ad.onClosed(mActivity);
    }

    @Override
    public void onItemLoaded(int position, int index) {
    }

    @Override
    public void updatePopupPos(int orientation) {
        // Uses the same getH() then getW() order as showVideoView, then sizes the container to the
        // inherited w and h.
        videoview.setVideoSize(getH(), getW());
        ViewGroup.LayoutParams params = rl_videocontent.getLayoutParams();
        params.width = w;
        params.height = h;
        rl_videocontent.setLayoutParams(params);
    }

    private static Bitmap getVideoThumb(String path) throws IOException {
        LogUtil.print("getVideoThumb path = " + path);
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        // The frame comes from the local cached file. A missing or unreadable file throws, and the
        // caller's catch handles it. The retriever is released either way.
        try {
            media.setDataSource(new File(path).getAbsolutePath());
            return media.getFrameAtTime();
        } finally {
            media.release();
        }
    }

    /**
     * Builds every part of the ad view and starts playback. It runs once from getContView, and the
     * order of steps matters because later steps and listeners read the views found earlier.
     */
    private void showVideoView() {
        rl_videocontent.setVisibility(View.VISIBLE);
        //添加Video
        videoview = rl_videocontent.findViewById(R.id.vv_videoview);
        // The play button is hidden because playback starts by itself at the end of this method.
        Button btn_play = contentView.findViewById(R.id.btn_play);
        btn_play.setVisibility(View.GONE);
        LinearLayout ic_buttom_landscape = contentView.findViewById(R.id.ic_buttom_landscape);
        LinearLayout ic_buttom_portrait = contentView.findViewById(R.id.ic_buttom_portrait);
        // The bar that matches the orientation is used for the download button, icon, name and
        // rating. The other bar is hidden.
        LinearLayout ic_buttom = ic_buttom_landscape;
        if (isLandScape()) {
            ic_buttom_landscape.setVisibility(View.VISIBLE);
            ic_buttom_portrait.setVisibility(View.GONE);
        } else {
            ic_buttom_landscape.setVisibility(View.GONE);
            ic_buttom_portrait.setVisibility(View.VISIBLE);
            ic_buttom = ic_buttom_portrait;
        }
        // 关闭按钮
        btn_close_mock = contentView.findViewById(R.id.iv_close_mock);
        btn_close_mock.setVisibility(View.GONE);// 默认隐藏
        btn_close = contentView.findViewById(R.id.iv_close);
        btn_close.setVisibility(View.GONE);
        // This local shadows the field with the same view, and it is final so the prepared
        // listener can read it.
        final RelativeLayout rl_videocontent = contentView.findViewById(R.id.rl_videocontent);
        Button btn_download = ic_buttom.findViewById(R.id.btn_download);

        btn_download.setText(ad.getTitle());
        //图标
        try {
            // A score that is not a number makes parseFloat throw. The catch then skips only the
            // remaining steps, so the icon and name already set stay. Example: "4.5" sets the
            // rating and the text to 4.5, and "5" shows "5.0".
            FTImageView iv_appicon = ic_buttom.findViewById(R.id.iv_appicon);// 图标
            iv_appicon.isUseCache = true;
            TextView tv_appname = ic_buttom.findViewById(R.id.tv_appname);// 名称
            RatingBar ratingBar = ic_buttom.findViewById(R.id.rb_rating);// 评分
            TextView tv_pingfen = ic_buttom.findViewById(R.id.tv_pingfen);// 评分
            if (!TextUtils.isEmpty(ad.getIcon())) {
                iv_appicon.setImageURL(ad.getIcon());
            }
            if (!TextUtils.isEmpty(ad.getName())) {
                tv_appname.setText(ad.getName());
            }
            if (!TextUtils.isEmpty(ad.getScore())) {
                ratingBar.setSelectedNumber(Float.parseFloat(ad.getScore()));
                tv_pingfen.setText(Float.parseFloat(ad.getScore()) + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 倒计时结束后展示关闭按钮
        countDownProgressBar = contentView.findViewById(R.id.cpb_countdown);
        countDownProgressBar.setVisibility(View.VISIBLE);
        // Example: show_close_second 5 gives a 5000 ms bar, and showClosedMock runs when it
        // finishes. showClosedMock also hides the bar.
        if (ad.getShow_close_second() <= 0) {// 立即展示关闭
            showClosedMock();
        } else {
            int millis = ad.getShow_close_second() * 1000;
            countDownProgressBar.setDuration(millis, new CountDownProgressBar.OnFinishListener() {
                @Override
                public void onFinish() {
                    showClosedMock();
                }
            });
        }
        // 倒计时
        final TextView tv_countdown = contentView.findViewById(R.id.tv_countdown);
        // The timer in onPrepared keeps updating this text, but the view stays hidden.
        tv_countdown.setVisibility(View.GONE);
        // 静音
        FTCheckRadioButton sound_switch = contentView.findViewById(R.id.sound_switch);
        sound_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.print("sound_switch = " + isChecked);
                // Before onPrepared there is no player, so a toggle is only tracked. onPrepared
                // then sets the volume the switch shows.
                if (mediaPlayer == null) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(buttonView);
                    return;
                }
                if (isChecked) {
                    // 选中则还原声音
                    mediaPlayer.setVolume(1f, 1f);
                } else {
                    // 否则静音
                    mediaPlayer.setVolume(0f, 0f);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(buttonView);
            }
        });
        //点击下载
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.onClick(mActivity);
                isClicked = true;
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        ic_buttom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.onClick(mActivity);
                isClicked = true;
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        //关闭按钮事件
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When is_click is set, the first close tap is turned into an ad click, and only a
                // later tap closes. Closing only finishes a TransparentActivity host.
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
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.onClick(mActivity);
                isClicked = true;
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        // setOnClickListener makes the view clickable, so this must come after it; otherwise the
        // whole-screen click would be switched back on.
        if (!ad.isIs_full_screen_click()) {// 是否全屏可点
            contentView.setClickable(false);
        }

        videoview.setVideoSize(getH(), getW());

        ViewGroup.LayoutParams params = rl_videocontent.getLayoutParams();
        params.width = w;
        params.height = h;
        rl_videocontent.setLayoutParams(params);

        try {    //设置背景
            // The cache path is derived from the video URL, so the blurred first frame only works
            // once the file is cached. Any failure falls back to a grey background.
            String path = CacheFileUtil.getCacheFile(SELVOTROLogical.FILE_CACHE_PATH, CacheFileUtil.getCacheFileNameFromUrl(ad.getVideo().getUrl())).getAbsolutePath();
            //解码获取第一帧图片
            Bitmap bitmap = getVideoThumb(path);
            // 进行高斯模糊处理
            Bitmap blurredBitmap = BitmapUtils.fastblur(mActivity, bitmap, 90);
            contentView.setBackground(new BitmapDrawable(mActivity.getResources(), blurredBitmap));
        } catch (Exception e) {
            e.printStackTrace();
            contentView.setBackgroundColor(Color.parseColor("#9E9E9E"));
        }
        // The URI passed in is the remote URL; the isUseCache flag is set just before it.
        videoview.isUseCache = true;
        videoview.setVideoURI(Uri.parse(ad.getVideo().getUrl()));
        videoview.setDISPLAYTYPE(FTVideoView.VIDEO_FILL_VIEW);
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                //video信息准备好之后回调此方法
                LogUtil.print("onPrepared");
                // Only acts while the container is visible. The volume is copied from the switch
                // because taps before this point could not reach a player.
                if (rl_videocontent != null && rl_videocontent.getVisibility() == View.VISIBLE) {
                    mediaPlayer = player;
                    float volume = sound_switch.isChecked() ? 1f : 0f;
                    mediaPlayer.setVolume(volume, volume);
                    // If the player is already playing, start is skipped, but the timer and info
                    // listener are still set up.
                    if (!mediaPlayer.isPlaying()) {
                        // With a saved position, the player seeks and starts and then returns
                        // early, so no new timer or info listener is created.
                        if (mSeekPosition != 0) {
                            mediaPlayer.seekTo(mSeekPosition);
                            mediaPlayer.start();
                            return;
                        }
                        mediaPlayer.start();
                    }
                    tv_countdown.setVisibility(View.GONE);
                    // The timer ticks every second over the video duration. Example: 14500 ms left
                    // gives "14s", because the division drops the remainder.
                    timer = new AbstractCustomCountDownTimer(videoview.getDuration(), 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            long seconds = millisUntilFinished / 1000;
                            tv_countdown.setText(seconds + "s");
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
                            // At the first rendered frame the view's background is cleared.
                            // onDisplay is reported only when no saved position exists; otherwise
                            // playback seeks back to the saved position.
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {// 视频开始渲染 onRenderOK
                                videoview.setBackgroundColor(Color.TRANSPARENT);
                                if (mSeekPosition != 0) {
                                    mp.seekTo(mSeekPosition);
                                    mp.start();
                                } else {//第一次准备数据好了，上传onDisplay
                                    ad.onDisplay(mActivity);
                                }
                            }
                            return true;
                        }
                    });
                }
            }
        });
        videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.print("onError");
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                videoview.stopPlayback();
                if (mActivity instanceof TransparentActivity) {// 播放出现问题，直接结束
                    ad.onDisplayFailed(mActivity, "MediaPlayer onError : what " + what + "  extra" + extra);
                    mActivity.finish();
                }
                return true;
            }
        });

        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // 上报视频完播事件
                FtThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        FTADEventHttpAgency.getInstance().videoCompleteEvent(ad.getBid(), ad.getId(), ad.getAdid());
                    }
                });
                // This null check tests the callback's own parameter, which shadows the
                // mediaPlayer field.
                if (null == mediaPlayer) {
                    return;
                }
                LogUtil.print("onCompletion mediaPlayer.getDuration() = " + mediaPlayer.getDuration());
                // Setting the position to the duration makes a later resume seek to the end
                // instead of replaying the video.
                mSeekPosition = mediaPlayer.getDuration();
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        videoview.requestFocus();
        // Start is requested at once, and the prepared listener also starts the player once it is
        // ready.
        videoview.start();
    }

    /**
     * Hides the view carried in the message for MSG_HIDE_VIEW and ignores a null view. It is static
     * so it does not hold the outer instance.
     */
    private static class EffectInVisiableHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Other message codes are ignored; only MSG_HIDE_VIEW hides a view.
            if (MSG_HIDE_VIEW == msg.what) {
                View advertisingview = (View) msg.obj;
                if (advertisingview == null) {
                    return;
                }
                advertisingview.setVisibility(View.GONE);
            }
        }
    }
}
