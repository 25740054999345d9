/*
 * A single isAdDisplayed flag decides how the player's events are read. loadAd and playAd set the
 * flag, and stopAd clears it. While it is set, prepare, completion and error events from the
 * VideoView go to every registered ad callback, and ad progress is reported. While it is clear,
 * those events reach no one and only content progress is reported. Callers can keep the content
 * position across an ad with savePosition and restorePosition.
 */
package com.selvotro.www.vast;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays video for IMA: one VideoView for content and ads, with a container over it for the ad UI.
 * IMA drives the ad through getVideoAdPlayer and hears back through its callbacks.
 */
public class VideoPlayerWithAdPlayback extends FrameLayout {
    private final VideoView videoPlayer;
    private final FrameLayout adUiContainer;
    /**
     * Filled only by IMA through addCallback and emptied only by onDestroy; a callback added twice
     * hears each event twice.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks = new ArrayList<>();
    /**
     * The player from the last prepare; null before the first prepare and after onDestroy, so
     * setVolume must check it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Kept so each newly prepared player gets the last volume set, even one set before any media
     * loaded.
     */
    private float volume = 1f;
    /**
     * True from loadAd or playAd until stopAd; it gates both the callbacks and which progress
     * provider answers.
     */
    private boolean isAdDisplayed;
    /**
     * Milliseconds from savePosition; 0 until it is first called.
     */
    private int savedPosition;

    private final VideoAdPlayer videoAdPlayer = new VideoAdPlayer() {
        @Override
        public void loadAd(String mediaUrl) {
            // Set before the URI so that onPrepared, which follows the load, sees an ad and fires
            // onPlay.
            isAdDisplayed = true;
            videoPlayer.setVideoURI(Uri.parse(mediaUrl));
        }

        @Override
        public void playAd() {
            isAdDisplayed = true;
            videoPlayer.start();
        }

        @Override
        public void pauseAd() {
            videoPlayer.pause();
        }

        @Override
        public void stopAd() {
            videoPlayer.stopPlayback();
            // Once cleared, later player events are treated as content and reach no ad callback.
            isAdDisplayed = false;
        }

        @Override
        public void addCallback(VideoAdPlayerCallback callback) {
            adCallbacks.add(callback);
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            // Not ready while content plays, so IMA never reads content time as ad time.
            return progressWhile(isAdDisplayed);
        }
    };

    /**
     * Content progress, while no ad is showing.
     */
    private final ContentProgressProvider contentProgressProvider = new ContentProgressProvider() {
        @Override
        public VideoProgressUpdate getContentProgress() {
            return progressWhile(!isAdDisplayed);
        }
    };

    public VideoPlayerWithAdPlayback(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoPlayer = new VideoView(context);
        // Added first, so the ad UI container added next is drawn above the video.
        addView(videoPlayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        adUiContainer = new FrameLayout(context);
        addView(adUiContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                mediaPlayer = player;
                // Applies the stored volume, e.g. setVolume(0.5f) called before the ad loaded
                // takes effect here.
                player.setVolume(volume, volume);
                // Starts on every prepare, ad or content, so loading a URI alone is enough to
                // begin playback.
                videoPlayer.start();
                if (isAdDisplayed) {
                    // Iterates a copy so a callback that registers another during the loop cannot
                    // break the iteration.
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
                        callback.onPlay();
                    }
                }
            }
        });
        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Completion of content, with the flag clear, notifies no one.
                if (isAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
                        callback.onEnded();
                    }
                }
            }
        });
        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                if (isAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
                        callback.onError();
                    }
                }
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
    }

    /**
     * The player's progress when it is playing what is asked about, else not ready.
     */
    private VideoProgressUpdate progressWhile(boolean playing) {
        // VideoView gives a duration of -1 before it is prepared, so that case is not ready; at
        // 3000 of 15000 ms the update is (3000, 15000).
        if (!playing || videoPlayer.getDuration() <= 0) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        return new VideoProgressUpdate(videoPlayer.getCurrentPosition(), videoPlayer.getDuration());
    }

    public ViewGroup getAdUiContainer() {
        return adUiContainer;
    }

    public VideoAdPlayer getVideoAdPlayer() {
        return videoAdPlayer;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return contentProgressProvider;
    }

    public boolean getIsAdDisplayed() {
        return isAdDisplayed;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        // Before the first prepare only the stored value changes; onPrepared applies it later.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void seek(int millis) {
        videoPlayer.seekTo(millis);
    }

    public void savePosition() {
        savedPosition = videoPlayer.getCurrentPosition();
    }

    /**
     * Seeks to the last saved position, or to 0 if savePosition was never called.
     */
    public void restorePosition() {
        videoPlayer.seekTo(savedPosition);
    }

    public void pause() {
        videoPlayer.pause();
    }

    public void play() {
        videoPlayer.start();
    }

    public void onDestroy() {
        videoPlayer.stopPlayback();
        // Clearing the callbacks and dropping the player means later events notify nothing and
        // setVolume only stores the value.
        adCallbacks.clear();
        mediaPlayer = null;
    }
}
