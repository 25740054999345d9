package com.peldevo.www.utils;

/**
 * The FTA tracking switch: when on, events also need userid_ini before they may go out.
 */
public class UserIdIniProxy {
    private static boolean ftaTrackAvailable = false;

    public static boolean isFTATrackAvailable() {
        return ftaTrackAvailable;
    }

    public static void setFTATrackAvailable(boolean available) {
        ftaTrackAvailable = available;
    }
}
