/*
 * Writes payment events as single log lines under a tag separate from LogUtil's, through a shared
 * singleton that stamps each line with the current user id. The success and failure shortcuts both
 * end in the six-argument track, which prints the payment as JSON, or an empty string when none is
 * given.
 */
package com.welvimex.www.utils;

import android.util.Log;

import com.welvimex.www.logical.PaymentResult;

/**
 * The payment events for analytics: written to the log, with the payment they concern.
 */
public class ThirdTrackUtil {
    private static final String TAG = "WELVIMEX-track";
    private static final ThirdTrackUtil INSTANCE = new ThirdTrackUtil();
    /**
     * Starts empty, so lines logged before updateUserId carry an empty user.
     */
    private String userId = "";

    public static ThirdTrackUtil getInstance() {
        return INSTANCE;
    }

    public void updateUserId(String userId) {
        this.userId = userId;
    }

    public void trackInit(boolean success, String code, String message, String sdkName) {
        Log.i(TAG, "Init " + sdkName + " success=" + success + " code=" + code + " msg=" + message);
    }

    public void trackSuccessful(String event, PaymentResult result) {
        track(event, true, "", "", result);
    }

    public void trackFailed(String event, PaymentResult result, String code, String message) {
        track(event, false, code, message, result);
    }

    public void track(String event, boolean success, String code, String message, PaymentResult result) {
        track(event, success, code, message, result, "");
    }

    public void track(String event, boolean success, String code, String message, PaymentResult result, String extra) {
        Log.i(TAG, event + " user=" + userId + " success=" + success + " code=" + code + " msg=" + message
                + " extra=" + extra + " payment=" + (result == null ? "" : result.toJSONObject()));
    }
}
