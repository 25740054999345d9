/*
 * Loads a bitmap for a URL on FtThreadPoolUtils' pool and shows it on the main thread through a
 * Handler on the main looper. With isUseCache set, load reads the image from its file under
 * SELVOTROLogical.FILE_CACHE_PATH when that file exists. Otherwise it downloads the image and
 * saves the bytes there before decoding. The listener hears onStart on the calling thread, then
 * either onFinish or onError on the main thread.
 */
package com.selvotro.www.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ftcomm.www.http.CacheFileUtil;
import com.ftcomm.www.http.FtHttpUtil;
import com.ftcomm.www.http.FtThreadPoolUtils;
import com.selvotro.www.logical.SELVOTROLogical;

import java.io.File;

/**
 * An image loaded from a URL in the background; with isUseCache it is kept in, and read from, the
 * ad file cache. The listener hears of it on the main thread.
 */
public class FTImageView extends ImageView {
    public interface ImageURLLoadListener {
        void onStart();

        void onFinish(Bitmap bitmap);

        void onError();
    }

    /**
     * This is read on the worker thread when load runs, so set it before calling setImageURL.
     */
    public boolean isUseCache;
    private ImageURLLoadListener loadListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FTImageView(Context context) {
        super(context);
    }

    public FTImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURLLoadListener(ImageURLLoadListener listener) {
        this.loadListener = listener;
    }

    public void setImageURL(final String url) {
        if (loadListener != null) {
            // Runs on the caller's thread, before the background load begins.
            loadListener.onStart();
        }
        FtThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                // Views may only be changed on the main thread, so the result is posted back
                // instead of being applied in the worker.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load leaves whatever picture the view already showed.
                        if (bitmap != null) {
                            setImageBitmap(bitmap);
                        }
                        // The listener is read at delivery time, so one set after setImageURL
                        // still hears the result.
                        if (loadListener == null) {
                            return;
                        }
                        if (bitmap != null) {
                            loadListener.onFinish(bitmap);
                        } else {
                            loadListener.onError();
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url) {
        // With isUseCache off, cached stays null and both cache steps are skipped.
        File cached = isUseCache ? CacheFileUtil.getCacheFile(SELVOTROLogical.FILE_CACHE_PATH, CacheFileUtil.getCacheFileNameFromUrl(url)) : null;
        if (cached != null && cached.exists()) {
            // decodeFile returns null for a file it cannot decode, and that null reaches onError.
            return BitmapFactory.decodeFile(cached.getAbsolutePath());
        }
        FtHttpUtil.Result result = FtHttpUtil.get(url);
        // Any status other than 200 counts as failure, and no body is decoded.
        if (result.code != 200) {
            return null;
        }
        if (cached != null) {
            try {
                // A failed save is only printed; the downloaded bytes are still decoded and shown.
                CacheFileUtil.saveCacheFile(cached, result.body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // decodeByteArray returns null for bytes that are not an image, which leads to onError.
        return BitmapFactory.decodeByteArray(result.body, 0, result.body.length);
    }
}
