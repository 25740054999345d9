/*
 * Decides, for each outgoing event request, whether to send it now, hold it back, or record it
 * locally before sending. The request body is parsed as JSON, and its "device" object gets the
 * advertising id, app set fields and, on some paths, userid_ini filled in from FTCommParams.
 * Resend requests (datastate "1") are only completed, never stored. Other requests are either
 * interrupted and written with insertEventData, or written with insertEventDataSaveTable under
 * their eventseq and allowed through. A flag from UserIdIniProxy picks between two variants of
 * this flow.
 */
package com.peldevo.www.http;

import android.text.TextUtils;

import com.peldevo.www.db.FTDDBUtil;
import com.peldevo.www.httpcenter.FtRequest;
import com.peldevo.www.httpcenter.IFtRequestFilter;
import com.peldevo.www.logical.FTDApplication;
import com.peldevo.www.logical.PELDEVOLogical;
import com.peldevo.www.utils.LogUtil;
import com.peldevo.www.utils.UserIdIniProxy;

import org.json.JSONObject;

public class SaveEventRequestFilter implements IFtRequestFilter {
    private SaveEventRequestFilter() {

    }

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
     * initialization guarantees that happens once even under concurrent calls.
     */
    private static class SaveEventRequestFilterHolder {
        private static final SaveEventRequestFilter INSTANCE = new SaveEventRequestFilter();
    }

    public static SaveEventRequestFilter getInstance() {
        return SaveEventRequestFilterHolder.INSTANCE;
    }

    @Override
    public FtRequest dealWithRequest(FtRequest request) {
        // When the flag is set, invokeNewLogic also requires a userid_ini before a request may
        // proceed; otherwise only gps_adid is checked below.
        if (UserIdIniProxy.isFTATrackAvailable()) {
            return invokeNewLogic(request);
        } else {
            try {
                // A null request or one without headers is passed through unchanged, since headers
                // are needed for every database write.
                if (request == null || request.getHeaders() == null)
                    return request;

                // A body that is not valid JSON throws here and is caught below, so the request is
                // returned untouched and nothing is stored.
                JSONObject postData = new JSONObject(request.getBody());
                JSONObject device = postData.optJSONObject("device");
                //补报数据只补全设备信息，不存储
                if ("1".equalsIgnoreCase(postData.optString("datastate"))) {
                    if (device != null) {
                        String gps_adid = device.optString("gps_adid");
                        if (TextUtils.isEmpty(gps_adid)) {
                            // If no attempt to fetch the ad id has been made yet, the resend is
                            // stopped rather than sent with an empty gps_adid.
                            if (!FTDApplication.isIsTryGetAdId()) {
                                request.setInterruptHttp(true);
                                return request;
                            } else {
                                device.put("gps_adid", FTCommParams.getAdid());
                                device.put("app_set_id", FTCommParams.getApp_set_id());
                                device.put("app_set_scope", FTCommParams.getApp_set_scope());

                                String uid=null;

                                // isNull is true both for a missing key and for a JSON null, so
                                // uid stays null in either case.
                                if (!device.isNull("userid_ini")) {
                                    uid = device.optString("userid_ini");
                                }

                                // The stored FIRST_GAID preference is used, defaulting to the
                                // current ad id when that preference is absent; userid is set to
                                // the same value.
                                if(TextUtils.isEmpty(uid)){
                                    // 确保userid_ini不为空
                                    String userid_ini = (String) PELDEVOLogical.mSharedPreferencesHelper.getSharedPreference("FIRST_GAID", FTCommParams.getAdid());

                                    device.put("userid_ini", userid_ini);
                                    device.put("userid", userid_ini);
                                }

                                // The edits were made on the parsed copy, so the body must be
                                // re-serialized for them to be sent.
                                request.setBody(postData.toString());
                            }
                        }

                    }
                    LogUtil.print("补报数据不进行存储.");
                    return request;
                }
                if (device != null) {
                    String gps_adid = device.optString("gps_adid");
                    if (TextUtils.isEmpty(gps_adid)) {
                        if (!FTDApplication.isIsTryGetAdId()) {
                            request.setInterruptHttp(true);
                            // The interrupted event is written to the event table instead, and the
                            // method returns before the save-table write.
                            FTDDBUtil.getInstance().insertEventData(request.getHeaders().toString(), request.getBody());
                            return request;
                        } else {
                            device.put("gps_adid", FTCommParams.getAdid());
                            device.put("app_set_id", FTCommParams.getApp_set_id());
                            device.put("app_set_scope", FTCommParams.getApp_set_scope());

                            request.setBody(postData.toString());
                        }
                    }
                }

                // getString throws when eventseq is absent; the catch then skips the save-table
                // write but still returns the possibly rewritten request.
                String eventseq = postData.getString("eventseq");

                // The stored body is the one after any device fields were filled in above.
                FTDDBUtil.getInstance().insertEventDataSaveTable(eventseq, request.getHeaders().toString(), request.getBody());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return request;
        }
    }

    private FtRequest invokeNewLogic(FtRequest request) {
        try {
            if (request == null || request.getHeaders() == null)
                return request;

            JSONObject postData = new JSONObject(request.getBody());
            JSONObject device = postData.optJSONObject("device");
            //补报数据只补全设备信息，不存储
            if ("1".equalsIgnoreCase(postData.optString("datastate"))) {
                if (device != null) {
                    String gps_adid = device.optString("gps_adid");
                    String userid_ini=null;

                    if (!device.isNull("userid_ini")) {
                        userid_ini = device.optString("userid_ini");
                    }

                    // If either value is empty, all the device fields are refilled, so an existing
                    // gps_adid is overwritten too.
                    if (TextUtils.isEmpty(gps_adid) || TextUtils.isEmpty(userid_ini)) {
                        // Besides the ad id attempt, a global userid_ini must exist; without it
                        // the request is held back.
                        if (!FTDApplication.isIsTryGetAdId() || TextUtils.isEmpty(FTCommParams.getUserid_ini())) {
                            request.setInterruptHttp(true);
                            return request;
                        } else {
                            device.put("gps_adid", FTCommParams.getAdid());
                            device.put("app_set_id", FTCommParams.getApp_set_id());
                            device.put("app_set_scope", FTCommParams.getApp_set_scope());

                            device.put("userid_ini", FTCommParams.getUserid_ini());
                            // userid always mirrors userid_ini when these fields are filled here.
                            device.put("userid", FTCommParams.getUserid_ini());

                            request.setBody(postData.toString());
                        }
                    }

                }
                LogUtil.print("补报数据不进行存储.");
                return request;
            }
            if (device != null) {
                String gps_adid = device.optString("gps_adid");
                String userid_ini=null;

                if (!device.isNull("userid_ini")) {
                    userid_ini = device.optString("userid_ini");
                }

                if (TextUtils.isEmpty(gps_adid) || TextUtils.isEmpty(userid_ini)) {
                    if (!FTDApplication.isIsTryGetAdId() || TextUtils.isEmpty(FTCommParams.getUserid_ini())) {
                        request.setInterruptHttp(true);
                        // The unsent event goes to the event table, mirroring the older path.
                        FTDDBUtil.getInstance().insertEventData(request.getHeaders().toString(), request.getBody());
                        return request;
                    } else {
                        device.put("gps_adid", FTCommParams.getAdid());
                        device.put("app_set_id", FTCommParams.getApp_set_id());
                        device.put("app_set_scope", FTCommParams.getApp_set_scope());

                        device.put("userid_ini", FTCommParams.getUserid_ini());
                        device.put("userid", FTCommParams.getUserid_ini());
                        request.setBody(postData.toString());
                    }
                }
            }

            String eventseq = postData.getString("eventseq");

            FTDDBUtil.getInstance().insertEventDataSaveTable(eventseq, request.getHeaders().toString(), request.getBody());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same request object is returned on every path, with its body and interrupt flag
        // possibly changed.
        return request;

    }
}
