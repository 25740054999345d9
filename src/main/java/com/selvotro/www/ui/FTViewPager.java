package com.selvotro.www.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The landing page's pager.
 */
public class FTViewPager extends ViewPager {
    public FTViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The page in the middle is full size; its neighbours shrink the farther they are.
     */
    public static class FTTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;

        @Override
        public void transformPage(View page, float position) {
            float scale = Math.max(MIN_SCALE, 1 - Math.abs(position) * (1 - MIN_SCALE));
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
