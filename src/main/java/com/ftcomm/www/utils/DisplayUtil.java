package com.ftcomm.www.utils;

import android.content.Context;

/**
 * The screen's size in pixels as it stands now, so width and height follow the orientation.
 */
public class DisplayUtil {
    public static int getScreenRelatedWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenRelatedHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
