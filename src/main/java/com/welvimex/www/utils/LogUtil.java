/*
 * Thin wrappers that send every message to the Android log under one fixed tag, so filtering by
 * that tag shows all SDK output. print matches i, and sendMessageReceiver logs at warning level.
 */
package com.welvimex.www.utils;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "WELVIMEX";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void print(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * A message meant for the game's developer: written to the log.
     */
    public static void sendMessageReceiver(String msg) {
        Log.w(TAG, msg);
    }
}
