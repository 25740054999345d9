/*
 * Sends messages to the Android log under one fixed tag; d puts the label directly before the
 * message.
 */
package com.selvotro.www.utils;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "SELVOTRO";

    public static void print(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String label, String msg) {
        Log.d(TAG, label + msg);
    }
}
