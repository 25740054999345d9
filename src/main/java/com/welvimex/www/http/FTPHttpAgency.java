/*
 * Each public method builds a JSON body with json and hands it to post. post joins the server URL
 * from FTPConfig with the path, sends the request on the thread pool, and returns the result to
 * the main thread. The subscription requests wrap the game's callback in subsAnswer, which turns
 * the raw reply into success or failure. init must run before getInstance, which returns null
 * until then.
 */
package com.welvimex.www.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ftcomm.www.http.FtHttpUtil;
import com.ftcomm.www.http.FtThreadPoolUtils;
import com.welvimex.www.WELVIMEX;
import com.welvimex.www.callbacks.GetSubsOrdersCallbackForUnity;
import com.welvimex.www.httpcenter.FtRequest;
import com.welvimex.www.httpcenter.FtResponse;
import com.welvimex.www.httpcenter.IFtHttpCallBack;
import com.welvimex.www.models.FTPConfig;
import com.welvimex.www.models.FtOrder;
import com.welvimex.www.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The payment server's requests: JSON posted to the server named in FTPConfig, on a background
 * thread, with the answer handed back on the main thread; code -101 is a client-side failure.
 */
public class FTPHttpAgency {
    /**
     * Replaced on every init; null before the first one.
     */
    private static FTPHttpAgency instance;
    private final Context context;
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever thread started
     * the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FTPHttpAgency(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new FTPHttpAgency(context.getApplicationContext());
    }

    public static FTPHttpAgency getInstance() {
        return instance;
    }

    /**
     * Registers a pre-order; the server answers {"result":"0","id":...} or an error_code.
     */
    public void payOrderRegist(FtOrder order, IFtHttpCallBack callBack) {
        // The order's currency_code goes out under the key "currency", and fields that are null
        // are left out of the body.
        post("/order/regist", json("user_id", order.getUser_id(), "product_id", order.getProduct_id(), "type", order.getType(),
                "base_price", order.getBase_price(), "price", order.getPrice(), "currency", order.getCurrency_code(),
                "payload", order.getPayload(), "channel", order.getChannel()), callBack);
    }

    /**
     * Verifies receipts; the lists are parallel, one entry per receipt.
     */
    public void verifyOrder(List<String> preOrderIds, List<String> orderIds, List<String> tokens, List<String> userIds, String platform, IFtHttpCallBack callBack) {
        JSONArray orders = new JSONArray();
        // The loop length comes from preOrderIds, so the other lists must be at least as long or
        // the loop throws; two ids give an orders array of two objects.
        for (int i = 0; i < preOrderIds.size(); i++) {
            orders.put(json("id", preOrderIds.get(i), "order_id", orderIds.get(i), "token", tokens.get(i), "user_id", userIds.get(i)));
        }
        post("/order/verify", json("platform", platform, "orders", orders), callBack);
    }

    /**
     * Reports finish, fail and cancel states; the server answers the orders it took.
     */
    public void updateStatus(JSONArray orders, IFtHttpCallBack callBack) {
        post("/order/status", json("orders", orders), callBack);
    }

    public void getSubsOrders(String platform, GetSubsOrdersCallbackForUnity callback) {
        // The user id is read when the request is made; an empty id is still sent, because only
        // null values are left out.
        post("/subs/orders", json("platform", platform, "user_id", WELVIMEX.getUserId()), subsAnswer(callback));
    }

    public void getSubsOrdersByOrderIds(List<String> orderIds, String platform, GetSubsOrdersCallbackForUnity callback) {
        post("/subs/orders_by_ids", json("platform", platform, "order_ids", new JSONArray(orderIds)), subsAnswer(callback));
    }

    /**
     * A JSON object from key, value pairs; null values are left out.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Pairs are read two at a time, so the arguments must alternate String key and value;
            // json("a", 1, "b", null) gives {"a":1}, because putOpt skips null values.
            for (int i = 0; i < pairs.length; i += 2) {
                json.putOpt((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The server's answer goes to onSuccess; a failed request or status false goes to onFailed
     * with the HTTP code or the server's error_code.
     */
    private static IFtHttpCallBack subsAnswer(final GetSubsOrdersCallbackForUnity callback) {
        return new IFtHttpCallBack() {
            @Override
            public void onResponse(int code, FtRequest request, FtResponse response, String responseString) {
                // Any status other than 200 becomes the failure code as text, e.g. 500 becomes
                // "500"; a client-side failure passes on its own code the same way.
                if (code != 200) {
                    callback.onFailed(String.valueOf(code));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(responseString);
                    // A missing or non-boolean status throws and falls to the catch;
                    // {"status":false,"error_code":"E1"} gives onFailed("E1"), and with no
                    // error_code the code is "".
                    if (json.getBoolean("status")) {
                        callback.onSuccess(responseString);
                    } else {
                        callback.onFailed(json.optString("error_code"));
                    }
                } catch (JSONException e) {
                    // Reached only after a 200, so an unreadable body reports "200".
                    callback.onFailed(String.valueOf(code));
                }
            }
        };
    }

    private void post(String path, JSONObject body, final IFtHttpCallBack callBack) {
        // The server URL is read on the caller's thread at the moment of the call, so a config
        // change applies to the next request.
        final String url = FTPConfig.getInstance(context).getFTP().getServerUrl() + path;
        // The body is turned into text once, and the same request object is passed back to the
        // callback.
        final FtRequest request = new FtRequest(url, body.toString());
        FtThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                final FtHttpUtil.Result result = FtHttpUtil.postJson(url, request.getBody());
                final String text = result.text();
                if (result.code == FtHttpUtil.CLIENT_ERROR) {
                    LogUtil.e("<FTPHttpAgency> " + url + " failed");
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On a client-side failure the callback gets a null response and only the
                        // code and text, so receivers must allow for null.
                        FtResponse response = result.code == FtHttpUtil.CLIENT_ERROR ? null : new FtResponse(result.code, text);
                        callBack.onResponse(result.code, request, response, text);
                    }
                });
            }
        });
    }
}
