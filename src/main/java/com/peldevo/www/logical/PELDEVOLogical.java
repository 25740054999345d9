package com.peldevo.www.logical;

import android.content.Context;

import com.peldevo.www.db.FTDDBUtil;
import com.peldevo.www.utils.SharedPreferencesHelper;

/**
 * The event SDK's start: gives the preferences and the event database their context. The ad id
 * lookup begins untried; the device's answer arrives through FTDApplication.onAdIdResult.
 */
public class PELDEVOLogical {
    public static SharedPreferencesHelper mSharedPreferencesHelper;

    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        mSharedPreferencesHelper = new SharedPreferencesHelper(appContext, "peldevo_sdk");
        FTDDBUtil.init(appContext);
        FTDApplication.isTryGetAdId = false;
    }
}
