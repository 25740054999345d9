/*
 * Gives a ViewPager one page per slide URL. Each page is an FTImageView centred in a FrameLayout
 * and loaded through the ad file cache. Every page reports its load result, with its position, to
 * the ItemEventListener. getPageWidth gives pageWidth as a share of viewWidth, so neighbouring
 * pages fit beside the current one.
 */
package com.selvotro.www.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * The landing page's image slides, each pageWidth x pageHeight; a page takes pageWidth of the
 * pager's width viewWidth, so the neighbours show beside it.
 */
public class ImagePagerAdatper extends PagerAdapter {
    public interface ItemEventListener {
        /**
         * status: 1 loaded, 0 failed.
         */
        void onItemLoaded(int position, int status);
    }

    private final Activity activity;
    private final List<String> slides;
    private final float pageWidth;
    private final float pageHeight;
    private final float viewWidth;
    private final ItemEventListener listener;

    public ImagePagerAdatper(Activity activity, List<String> slides, float pageWidth, float pageHeight, float viewWidth, ItemEventListener listener) {
        this.activity = activity;
        this.slides = slides;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.viewWidth = viewWidth;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // An empty list gives no pages; slides must not be null.
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so the key and the view are one
        // object.
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        // For example, pageWidth 600 in a viewWidth of 1000 gives 0.6 of the pager per page. A
        // viewWidth of 0 or less falls back to full width.
        return viewWidth > 0 ? pageWidth / viewWidth : 1f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        FTImageView image = new FTImageView(activity);
        image.isUseCache = true;
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageURLLoadListener(new FTImageView.ImageURLLoadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(Bitmap bitmap) {
                // Called on the main thread by FTImageView. listener must not be null, or this
                // throws.
                listener.onItemLoaded(position, 1);
            }

            @Override
            public void onError() {
                listener.onItemLoaded(position, 0);
            }
        });
        // Loading starts before the page is added to the container, and its result arrives later
        // on the main thread.
        image.setImageURL(slides.get(position));
        FrameLayout page = new FrameLayout(activity);
        // The float sizes are cut to whole pixels, so 599.7 becomes 599.
        page.addView(image, new FrameLayout.LayoutParams((int) pageWidth, (int) pageHeight, Gravity.CENTER));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the FrameLayout that instantiateItem returned.
        container.removeView((View) object);
    }
}
