package com.welvimex.www;

import android.app.Activity;
import android.content.Context;

import com.welvimex.www.callbacks.InitCallback;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.googlepay.GooglePaySDK;
import com.welvimex.www.http.FTPHttpAgency;

/**
 * The payment SDK's start and shared state. After init the game calls the SDK's API
 * (IFTPSdkApi) on GooglePaySDK.getInstance().
 */
public class WELVIMEX {
    public static InitCallback initCallback;
    public static String USER_ID = "";
    public static Context appContext;
    /**
     * Test switch for missed orders: ordinary verification then answers as failed ("4"), so the
     * order stays for reissuePurchase.
     */
    public static boolean debugMissOrder = false;

    public static String getUserId() {
        return USER_ID;
    }

    /**
     * Starts the SDK; the result ("1" or "0") reaches callback once.
     */
    public static void init(Activity activity, InitCallback callback) {
        initCallback = callback;
        appContext = activity;
        FTPDBUtil.init(activity);
        FTPHttpAgency.init(activity);
        GooglePaySDK.getInstance().init(activity);
    }
}
