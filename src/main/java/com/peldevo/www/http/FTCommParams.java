/*
 * Holds device values for the whole process as static strings: the ad id, the app set id and its
 * scope, and userid_ini. Each starts as an empty string and changes only through its setter.
 * Nothing here checks or synchronizes a value, so a reader gets whatever the last setter stored.
 */
package com.peldevo.www.http;

/**
 * Device values sent with every event. They are empty until the device's ad id service answers.
 */
public class FTCommParams {
    private static String adid = "";
    private static String app_set_id = "";
    private static String app_set_scope = "";
    private static String userid_ini = "";

    public static String getAdid() {
        return adid;
    }

    public static void setAdid(String adid) {
        FTCommParams.adid = adid;
    }

    public static String getApp_set_id() {
        return app_set_id;
    }

    public static void setApp_set_id(String app_set_id) {
        FTCommParams.app_set_id = app_set_id;
    }

    public static String getApp_set_scope() {
        return app_set_scope;
    }

    public static void setApp_set_scope(String app_set_scope) {
        FTCommParams.app_set_scope = app_set_scope;
    }

    public static String getUserid_ini() {
        return userid_ini;
    }

    public static void setUserid_ini(String userid_ini) {
        FTCommParams.userid_ini = userid_ini;
    }
}
