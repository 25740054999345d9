/*
 * Writes messages to the Android log at info level under the fixed tag PELDEVO.
 */
package com.peldevo.www.utils;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "PELDEVO";

    public static void print(String msg) {
        Log.i(TAG, msg);
    }
}
