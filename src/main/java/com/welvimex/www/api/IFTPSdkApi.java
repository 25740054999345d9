/*
 * Each operation comes in a native form that uses lists and result objects, and in a Unity form
 * that takes and returns strings. getSubsOrders and getSubsOrdersInAccount exist only in the Unity
 * form. finishProduct and updateUserId take no callback.
 */
package com.welvimex.www.api;

import android.app.Activity;

import com.welvimex.www.callbacks.GetProductsCallback;
import com.welvimex.www.callbacks.GetProductsCallbackForUnity;
import com.welvimex.www.callbacks.GetSubsOrdersCallbackForUnity;
import com.welvimex.www.callbacks.PaymentCallback;
import com.welvimex.www.callbacks.PaymentCallbackForUnity;
import com.welvimex.www.callbacks.ReissueCallback;
import com.welvimex.www.callbacks.ReissueCallbackForUnity;

import java.util.List;

/**
 * The payment SDK's API to the game; each call that answers has a form with JSON strings for
 * Unity.
 */
public interface IFTPSdkApi {
    void pay(Activity activity, String productId, String productType, int price, String ext, PaymentCallback payCallback);

    void pay(Activity activity, String productId, String productType, int price, String ext, PaymentCallbackForUnity payCallback);

    /**
     * In-app and subscription ids are asked for together in one call, and the answer comes back as
     * a single result.
     */
    void getProductItemsInfo(Activity activity, List<String> inappItemIds, List<String> subsItemIds, GetProductsCallback callback);

    void getProductItemsInfo(Activity activity, String productsJson, String productTypeJson, GetProductsCallbackForUnity callback);

    /**
     * One type applies to every id in the list, so products of two types need two calls.
     */
    void getProductItems(Activity activity, List<String> productIds, String type, GetProductsCallback callback);

    void getProductItems(Activity activity, String itemSkuJson, String type, GetProductsCallbackForUnity callback);

    void reissuePurchase(Activity activity, ReissueCallback reissueCallback);

    void reissuePurchase(Activity activity, ReissueCallbackForUnity reissueCallback);

    void finishProduct(String productId, boolean isNotifyServer);

    void getSubsOrders(Activity activity, GetSubsOrdersCallbackForUnity subsCallback);

    void getSubsOrdersInAccount(Activity activity, GetSubsOrdersCallbackForUnity callback);

    void updateUserId(String userId);
}
