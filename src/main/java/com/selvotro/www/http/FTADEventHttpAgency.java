/*
 * Reports a finished ad video to the ad server through one shared instance: it posts a small JSON
 * body and logs the reply's status code.
 */
package com.selvotro.www.http;

import com.ftcomm.www.http.FtHttpUtil;
import com.selvotro.www.logical.SELVOTROLogical;
import com.selvotro.www.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad events for the ad server (SELVOTROLogical.AD_SERVER_URL). Calls block: run them off the main
 * thread.
 */
public class FTADEventHttpAgency {
    private static final FTADEventHttpAgency INSTANCE = new FTADEventHttpAgency();

    public static FTADEventHttpAgency getInstance() {
        return INSTANCE;
    }

    public void videoCompleteEvent(String bid, String id, String adid) {
        try {
            // JSONObject.put with a null value removes the key, so a null bid, id or adid is left
            // out of the body rather than sent as null.
            String body = new JSONObject().put("bid", bid).put("id", id).put("adid", adid).toString();
            FtHttpUtil.Result result = FtHttpUtil.postJson(SELVOTROLogical.AD_SERVER_URL + "/event/video_complete", body);
            // Only the status code is logged; the reply body is never read here.
            LogUtil.print("videoCompleteEvent " + body + " -> " + result.code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
