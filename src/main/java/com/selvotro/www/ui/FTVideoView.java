/*
 * Extends VideoView for two jobs. It swaps a remote video URI for its file in the ad cache when
 * that file exists. It also takes an exact measured size when the display type is VIDEO_FILL_VIEW
 * and both sizes are set.
 */
package com.selvotro.www.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.ftcomm.www.http.CacheFileUtil;
import com.selvotro.www.logical.SELVOTROLogical;

import java.io.File;

/**
 * The ad's video: plays the cached copy when there is one, and can fill a given size.
 */
public class FTVideoView extends VideoView {
    /**
     * Display type: the video is stretched to the size given by setVideoSize.
     */
    public static final int VIDEO_FILL_VIEW = 1;

    /**
     * Without this flag, setVideoURI always plays the URI it was given.
     */
    public boolean isUseCache;
    private int displayType;
    private int videoHeight;
    private int videoWidth;

    public FTVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes height before width.
     */
    public void setVideoSize(int height, int width) {
        videoHeight = height;
        videoWidth = width;
        // requestLayout makes onMeasure run again with the new size.
        requestLayout();
    }

    public void setDISPLAYTYPE(int displayType) {
        this.displayType = displayType;
        requestLayout();
    }

    @Override
    public void setVideoURI(Uri uri) {
        // FILE_CACHE_PATH stays null until showAd has run, and until then the cache is skipped.
        if (isUseCache && SELVOTROLogical.FILE_CACHE_PATH != null) {
            // The file name comes from the URI's text through the same function showAd applies to
            // the video URL, so a video it downloaded is found here.
            File cached = CacheFileUtil.getCacheFile(SELVOTROLogical.FILE_CACHE_PATH, CacheFileUtil.getCacheFileNameFromUrl(uri.toString()));
            if (cached.exists()) {
                uri = Uri.fromFile(cached);
            }
        }
        super.setVideoURI(uri);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Needs both sizes above 0. Otherwise, and for any other display type, VideoView measures
        // itself as usual.
        if (displayType == VIDEO_FILL_VIEW && videoWidth > 0 && videoHeight > 0) {
            // The measure specs are ignored, so the view can end up larger than its parent
            // offered.
            setMeasuredDimension(videoWidth, videoHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
