package com.selvotro.www.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.ftcomm.www.utils.DisplayUtil;
import com.selvotro.www.models.FTAd;

/**
 * One ad screen inside its Activity: builds its view and follows the Activity's lifecycle.
 */
public abstract class BaseADUI {
    protected Activity mActivity;
    protected FTAd ad;
    /**
     * The user has clicked the ad (or was sent to its page).
     */
    protected boolean isClicked;
    /**
     * The content's size: the screen's, as getW and getH last read it.
     */
    protected int w;
    protected int h;

    public BaseADUI(Activity activity) {
        this.mActivity = activity;
    }

    public int getW() {
        w = DisplayUtil.getScreenRelatedWidthPixels(mActivity);
        return w;
    }

    public int getH() {
        h = DisplayUtil.getScreenRelatedHeightPixels(mActivity);
        return h;
    }

    public boolean isLandScape() {
        return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public abstract ViewGroup getContView();

    /**
     * Shows the close button that only looks like one; the real one follows.
     */
    public abstract void showClosedMock();

    public abstract void showClosedReal();

    public abstract void pause();

    public abstract void resume();

    public abstract void onDestroy();

    public abstract void updatePopupPos(int orientation);
}
