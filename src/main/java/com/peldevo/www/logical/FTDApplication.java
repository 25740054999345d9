package com.peldevo.www.logical;

import android.text.TextUtils;

import com.peldevo.www.http.FTCommParams;

/**
 * Receives the device's ad id service answer and records that the lookup was tried.
 */
public class FTDApplication {
    static boolean isTryGetAdId = false;

    public static boolean isIsTryGetAdId() {
        return isTryGetAdId;
    }

    /**
     * The ad id service answered (the ad id may be empty when the user limits ad tracking). The
     * first ad id ever seen is kept as FIRST_GAID and is the user's userid_ini from then on.
     */
    public static void onAdIdResult(String adid, String appSetId, String appSetScope) {
        FTCommParams.setAdid(adid);
        FTCommParams.setApp_set_id(appSetId);
        FTCommParams.setApp_set_scope(appSetScope);
        if (!TextUtils.isEmpty(adid) && TextUtils.isEmpty((String) PELDEVOLogical.mSharedPreferencesHelper.getSharedPreference("FIRST_GAID", ""))) {
            PELDEVOLogical.mSharedPreferencesHelper.put("FIRST_GAID", adid);
        }
        FTCommParams.setUserid_ini((String) PELDEVOLogical.mSharedPreferencesHelper.getSharedPreference("FIRST_GAID", ""));
        isTryGetAdId = true;
    }
}
