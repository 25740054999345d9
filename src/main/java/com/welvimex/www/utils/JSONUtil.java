package com.welvimex.www.utils;

import android.text.TextUtils;

import com.welvimex.www.logical.PaymentResult;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class JSONUtil {
    /**
     * A list sent from Unity as a JSON array of strings, e.g. ["gem_100","vip_month"]; empty when
     * the text is empty or not such an array.
     */
    public static List<String> convertUnityJsonList(String json) {
        List<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i, null));
            }
        } catch (JSONException e) {
            LogUtil.e("<convertUnityJsonList> not a JSON array: " + json);
        }
        return list;
    }

    public static JSONArray list2JSONArray(List<PaymentResult> results) {
        JSONArray array = new JSONArray();
        if (results != null) {
            for (PaymentResult result : results) {
                array.put(result.toJSONObject());
            }
        }
        return array;
    }
}
