package com.welvimex.www.googlepay;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welvimex.www.WELVIMEX;
import com.welvimex.www.callbacks.GetProductsCallback;
import com.welvimex.www.callbacks.GetSubsOrdersCallbackForUnity;
import com.welvimex.www.callbacks.ListVerifyCallback;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.http.FTPHttpAgency;
import com.welvimex.www.logical.AFtPaySDK;
import com.welvimex.www.logical.FTPConstant;
import com.welvimex.www.logical.IabCallBack;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.logical.PaymentStatusCode;
import com.welvimex.www.models.FTPConfig;
import com.welvimex.www.models.FtOrder;
import com.welvimex.www.models.PayProduct;
import com.welvimex.www.utils.LogUtil;
import com.welvimex.www.utils.ThirdTrackUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements PurchasesUpdatedListener so the BillingClient built in startServiceConnection reports
 * purchase outcomes to onPurchasesUpdated, and ActivityLifecycleCallbacks so init can follow the
 * billing proxy activity that sets and clears the busy flag.
 */
public class GooglePaySDK extends AFtPaySDK implements PurchasesUpdatedListener, Application.ActivityLifecycleCallbacks {

    /**
     * Labels returned by actionName of the connection tasks; in this class they only appear in log
     * lines and tracking events and are never compared, so renaming them changes no control flow.
     */
    public static final String action_GetProduckTask = "GetProduckTask Class";
    public static final String action_buyProduct = "预订单";
    public static final String action_consumePurchase = "消耗_默认";
    public static final String action_getProductInfo = "商品详情";
    public static final String action_pay = "调用google pay接口";
    public static final String action_queryMissOrders = "查询_初始化下未消耗订单";
    public static final String action_querySubsPurchases = "查询_订阅订单信息";
    public static final String action_thirdPartyOrderFulfillment = "消耗_finish";

    /**
     * Details of the product being bought. buyProduct finds them and startPayFlow reads them
     * through launchPurchase, so this field carries the lookup between the two steps; it is reset
     * to null before each lookup so a failed lookup leaves no stale entry.
     */
    private SkuDetails skuDetails;

    /**
     * Log prefix built from the runtime class name, for example 【GooglePaySDK】.
     */
    private String TAG = "【" + this.getClass().getSimpleName() + "】";
    /**
     * Created on the first getInstance call and kept afterwards; the private constructor leaves
     * getInstance as the only way to obtain it.
     */
    private static GooglePaySDK instance;

    /**
     * Busy flag for the purchase flow, changed only by startPurchase and endPurchase and read
     * through inPurchasing and onActivityDestroyed.
     */
    private boolean inPrecess = false;

    /**
     * Built lazily by startServiceConnection and reused. querySkuDetailsAsync and the
     * queryPurchases calls use it directly, so they must run inside a connection task, after the
     * client exists.
     */
    private BillingClient mBillingClient;

    private GooglePaySDK() {
    }

    public static GooglePaySDK getInstance() {
        if (instance == null) {
            instance = new GooglePaySDK();
        }
        return instance;
    }

    /**
     * The platform name marks the channel of every order this class builds and prefixes the init
     * message; getPlatformCode is sent as a string with the subscription order lookup in
     * getSubsOrdersInAccount.
     */
    @Override
    public String getPlatform() {
        return FTPConstant.PlatformName.Google.getName();
    }

    @Override
    public int getPlatformCode() {
        return FTPConstant.PlatformName.Google.getCode();
    }

    @Override
    public void init(Activity activity) {
        super.init(activity);
        LogUtil.d(TAG + "<init>");
        // Starts the scan for paid but unfinished purchases. When the client must first connect,
        // the scan completes later in the setup callback, so init does not wait for it.
        queryGoogleMissOrders();
        LogUtil.sendMessageReceiver(getPlatform() + "初始化成功");
        // Registering here lets onActivityCreated and onActivityDestroyed watch the billing proxy
        // activity, which sets the busy flag while the Play purchase screen is open and clears it
        // when that screen closes.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        // Init success is reported without condition, whatever the missed-order scan later finds
        // or fails to find.
        callBackInitResult(true, "");
        isInit = true;
    }

    /**
     * 转换type的值
     */
    public static String convertProductType(String type) {
        // Billing type names pass through unchanged and numeric codes are mapped. "2" becomes
        // "subs", and any other value, such as "1" or "", becomes "inapp". The argument must not
        // be null, since equals is called on it.
        if (type.equals("subs") || type.equals("inapp"))
            return type;

        if (type.equals("2"))
            return "subs";
        else
            //默认是消耗类型
            return "inapp";
    }

    /**
     * 发起支付
     */
    @Override
    public void pay(Activity activity, String productID, String productType, int basePrice, String ext, IabCallBack callBack) {
        super.pay(activity, productID, productType, basePrice, ext, callBack);
        LogUtil.d(TAG + "<pay>");
        // Only one payment flow may run at a time. The flag is cleared by endPurchase in each
        // failure override of this class, when the purchase cannot be launched, and when the
        // billing proxy activity is destroyed mid-flow. Any path that returns without one of
        // these leaves later pay calls rejected.
        if (inPurchasing()) {
            LogUtil.i(TAG + "<buyProduct> 上次购买流程未结束");
            onPayResult("2", PaymentStatusCode.INAPP_INPROGRESS_ERROR, "上笔支付还未结束");
            return;
        }
        startPurchase();
        // The new order and result replace those of any earlier flow. Later asynchronous steps,
        // namely buyProduct's tasks, launchPurchase and onPurchasesUpdated, read these inherited
        // fields rather than parameters, so they always act on the latest pay call.
        orderInfo = new FtOrder();
        orderInfo.setUser_id(WELVIMEX.USER_ID);
        orderInfo.setProduct_id(productID);
        orderInfo.setBase_price(basePrice);
        orderInfo.setPayload(ext);
        orderInfo.setType(convertProductType(productType));
        orderInfo.setChannel(getPlatform());
        // Both objects start at status "2". handlePurchase later sets "1" for a verified purchase,
        // "6" for PENDING and "2" for a failure, and onPurchasesUpdated uses "9" for a user
        // cancel.
        orderInfo.setStatus("2");

        paymentResult = new PaymentResult();
        paymentResult.ext = ext;
        paymentResult.productID = productID;
        paymentResult.userID = WELVIMEX.getUserId();
        paymentResult.base_price = orderInfo.getBase_price();
        paymentResult.setStatus("2");
        paymentResult.setProductType(orderInfo.getType());
        //透传字段最多64个字符
        if (!TextUtils.isEmpty(ext) && ext.length() > 64) {
            onPayFailed(PaymentStatusCode.ERROR_EXT, "This identifier is limited to 64 characters");
            return;
        }
        ThirdTrackUtil.getInstance().trackSuccessful("PayBegin", paymentResult);
        // Hands over to the asynchronous buyProduct chain. pay returns before any Billing result
        // arrives, and the outcome reaches the caller through the inherited onPayResult and
        // onPayFailed.
        buyProduct(productID, orderInfo.getProductType());
    }

    /**
     * 获取谷歌未消耗订单
     */
    public void queryGoogleMissOrders() {
        // Both purchase types are read from the local Play purchase cache right after a successful
        // connection. On any other connection result nothing is scanned and nothing is reported.
        LogUtil.d(TAG + "<queryGoogleMissOrders>");
        startServiceConnection(new IExcuteAfterConnectionTask() {

            @Override
            public void run(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Purchase.PurchasesResult reU = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    Purchase.PurchasesResult reS = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    // An in-app purchase stays listed until it is consumed, so each PURCHASED one
                    // is saved whether or not it is acknowledged; PENDING ones are skipped.
                    if (reU != null && reU.getPurchasesList() != null && reU.getPurchasesList().size() > 0) {
                        for (Purchase purchase : reU.getPurchasesList()) {
                            //只处理购买成功的订单
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Zero prices and an empty currency tell saveMissPurchase to take
                                // them from an earlier local order; the type is passed directly as
                                // the Billing type.
                                saveMissPurchase( 0,0,"", BillingClient.SkuType.INAPP, purchase);
                            }
                        }
                    }
                    if (reS != null && reS.getPurchasesList() != null && reS.getPurchasesList().size() > 0) {
                        // Subscriptions stay listed while active even after acknowledgment, so
                        // only unacknowledged ones count as unfinished here.
                        for (Purchase purchase : reS.getPurchasesList()) {
                            //只处理购买成功的订单
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                saveMissPurchase( 0,0,"", BillingClient.SkuType.SUBS, purchase);
                            }
                        }
                    }
                }
            }

            @Override
            public String actionName() {
                return action_queryMissOrders;
            }
        });
    }

    /**
     * 保存google未消耗订单到本地数据库
     */
    private void saveMissPurchase( int base_price, int price, String currency_code, String skuType, Purchase purchase) {
        // Records a Google purchase that was paid but not finished as a local order with status
        // "1". A zero price or an empty currency or type means unknown and is filled from the best
        // earlier local order, e.g. base_price 0 with an earlier order at 499 stores 499.
        // Exceptions are printed and swallowed, so a failed save leaves only the log.
        LogUtil.d(TAG + "<saveMissPurchase>");
        if (purchase == null)
            return;

        try {
            if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState())
                return;
            AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
            // The profile id holds the payload that launchPurchase passed only when it was
            // non-empty, so a null here falls back to the earlier order's payload below.
            String pOrderId = identifiers == null ? null : identifiers.getObfuscatedAccountId();
            String ext = identifiers == null ? null : identifiers.getObfuscatedProfileId();
            String userId = "";
            // launchPurchase set the account id as pre-order id and user id joined by a comma, so
            // "P100,U7" splits into "P100" and "U7". Without a comma the whole value is the
            // pre-order id and the user id stays empty.
            if (!TextUtils.isEmpty(pOrderId) && pOrderId.contains(",")) {
                String[] temp = pOrderId.split(",");
                pOrderId = temp[0];
                userId = temp[1];
                LogUtil.i(TAG + "<saveMissPurchase> google 查询到透传的 用户id = " + userId);
            }
            LogUtil.i(TAG + "<saveMissPurchase> google 查询到透传的 预订单号 = " + pOrderId);
            LogUtil.i(TAG + "<saveMissPurchase> google 查询到透传的 数据 = " + ext);
            // The earlier order is found by pre-order id first. Only if none matches is the last
            // listed order of the current global user for the same product used.
            FtOrder lastOrder = FTPDBUtil.getInstance().selectOrderByPOrderId(pOrderId);
            if (lastOrder == null) {
                ArrayList<FtOrder> orders = FTPDBUtil.getInstance().selectOrderByUserIdAndProductId(WELVIMEX.USER_ID, purchase.getSku());
                if (orders.size() > 0) {
                    LogUtil.i(TAG + "<saveMissPurchase> " + "本地存在相同的用户id的未消耗订单 ");
                    lastOrder = orders.get(orders.size() - 1);
                }
            }

            FtOrder order = new FtOrder();
            order.setP_order_id(pOrderId);
            // Status "1" marks the record as paid, the same value handlePurchase writes for a
            // verified purchase.
            order.setStatus("1");
            order.setProduct_id(purchase.getSku());
            // The user id carried in the purchase wins. Without it, the earlier order's user is
            // used, and without an earlier order, the current global user id.
            if (TextUtils.isEmpty(userId))
                order.setUser_id(lastOrder == null ? WELVIMEX.USER_ID : lastOrder.getUser_id());
            else
                order.setUser_id(userId);
            order.setC_order_id(purchase.getOrderId());
            order.setC_original_json(purchase.getOriginalJson());
            order.setC_token(purchase.getPurchaseToken());
            order.setChannel(getPlatform());
            order.setBase_price(base_price == 0 && lastOrder != null ? lastOrder.getBase_price() : base_price);
            order.setPrice(price == 0 && lastOrder != null ? lastOrder.getPrice() : price);
            order.setCurrency_code(TextUtils.isEmpty(currency_code) && lastOrder != null ? lastOrder.getCurrency_code() : currency_code);
            // Payload order is the profile id from the purchase, then the earlier order's payload,
            // then an empty string.
            order.setPayload(TextUtils.isEmpty(ext) ? lastOrder == null ? "" : lastOrder.getPayload() : ext);
            order.setType(TextUtils.isEmpty(skuType) && lastOrder != null ? lastOrder.getType() : skuType);
            order.save2db();

            //发送埋点消息
            PaymentResult paymentResult = new PaymentResult();
            paymentResult.setOrderID(purchase.getOrderId());
            paymentResult.setId(pOrderId);
            paymentResult.setStatus("1");
            paymentResult.setProductID(purchase.getSku());
            paymentResult.setExt(TextUtils.isEmpty(ext) ? lastOrder == null ? "" : lastOrder.getPayload() : ext);
            paymentResult.setPaymentType(order.getType());
            if (TextUtils.isEmpty(userId))
                paymentResult.setUserID(lastOrder == null ? WELVIMEX.USER_ID : lastOrder.getUser_id());
            else
                paymentResult.setUserID(userId);
            paymentResult.setGooglePurchaseToken(purchase.getPurchaseToken());
            ThirdTrackUtil.getInstance().trackSuccessful("SdkPayConsumeNo", paymentResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成给第三方用户的回调结果
     */
    private PaymentResult makeGooglePaymentResult(Purchase purchase, PaymentResult paymentResult) {
        LogUtil.d(TAG + "<makeGooglePaymentResult>");
        if (purchase == null && purchase.getAccountIdentifiers() == null)
            return null;

        // Builds a separate result from the purchase alone. Only the tracking id is copied from
        // the flow's result, so tracking with this object leaves the shared paymentResult
        // unchanged.
        PaymentResult result = new PaymentResult();
        try {
            AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
            String pOrderId = identifiers == null ? null : identifiers.getObfuscatedAccountId();
            String ext = identifiers == null ? null : identifiers.getObfuscatedProfileId();
            String userId = "";
            if (!TextUtils.isEmpty(pOrderId) && pOrderId.contains(",")) {
                String[] temp = pOrderId.split(",");
                pOrderId = temp[0];
                userId = temp[1];
                LogUtil.d(TAG + "<makeGooglePaymentResult> google 查询到透传的 用户id = " + userId);
            }
            result.setOrderID(purchase.getOrderId());
            result.setId(pOrderId);
            result.setExt(ext);
            result.setUserID(userId);
            result.setProductID(purchase.getSku());
            result.setGooglePurchaseToken(purchase.getPurchaseToken());

            // States other than PURCHASED and PENDING leave the status unset on this result.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                result.setStatus("1");
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                result.setStatus("6");
            }
            if (paymentResult != null)
                result.setSdk_payment_track_id(paymentResult.getSdk_payment_track_id());
        } catch (Exception e) {

        }
        // Exceptions above are swallowed, and whatever part of the result was filled is still
        // returned.
        return result;
    }

    /**
     * Runs a task once the BillingClient is connected. The method is synchronized on this
     * instance, so two callers cannot build two clients at the same time.
     */
    private synchronized void startServiceConnection(final IExcuteAfterConnectionTask executeOnConnection) {
        if (executeOnConnection != null) {
            LogUtil.v(TAG + "<google service> " + executeOnConnection.actionName());
        }
        if (mBillingClient == null) {
            ThirdTrackUtil.getInstance().track("SdkGoogleServives", true, "", "BillingClient is null", paymentResult, executeOnConnection == null ? "" : executeOnConnection.actionName());
            LogUtil.v(TAG + "<google service> BillingClient is null");
            // The client is bound to the current activity and uses this object as its purchase
            // listener. enablePendingPurchases lets Play return PENDING purchases, which
            // handlePurchase reports with status "6".
            mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        }
        // An already connected client runs the task at once on the calling thread with a synthetic
        // result.
        if (mBillingClient.isReady()) {
            LogUtil.v(TAG + "<google service> " + executeOnConnection.actionName() + " is Ready");
            if (executeOnConnection != null) {
                BillingResult okResult = BillingResult.newBuilder().setDebugMessage("OK").setResponseCode(BillingClient.BillingResponseCode.OK).build();
                executeOnConnection.run(okResult);
            }
        } else {
            ThirdTrackUtil.getInstance().track("SdkGoogleServives", true, "", "BillingClient no Ready", paymentResult, executeOnConnection == null ? "" : executeOnConnection.actionName());
            // Each call made while the client is not ready starts a new connection attempt. The
            // task then runs in the setup callback with Play's real result, so every task checks
            // the response code itself before using the client.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    ThirdTrackUtil.getInstance().track("SdkGoogleServives", true, "", "", paymentResult, executeOnConnection == null ? "" : executeOnConnection.actionName() + " connecting, code is " + (billingResult == null ? "" : billingResult.getResponseCode()));
                    LogUtil.v(TAG + "<google service> " + executeOnConnection.actionName() + " connecting, code is " + (billingResult == null ? "" : billingResult.getResponseCode()));
                    if (executeOnConnection != null) {
                        executeOnConnection.run(billingResult);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    LogUtil.e(TAG + "<google service> " + executeOnConnection.actionName() + " disconnect");
                    // Disconnection is only tracked here; the task that started this connection is
                    // not rerun. isReady then returns false, so the next startServiceConnection
                    // call connects again.
                    ThirdTrackUtil.getInstance().track("SdkGoogleServives", false, "", executeOnConnection == null ? "" : executeOnConnection.actionName() + " BillingClient onBillingServiceDisconnected", paymentResult);
                }
            });
        }
    }

    /**
     * 向Google 发起购买请求
     */
    protected void buyProduct(final String productID, final int productTypeCode) {
        // Steps run in this order: connect, load details for the one product, record its price,
        // read owned purchases of the same type, then either register a new pre-order or finish
        // the owned purchase. Failure paths report through onPayFailed, or call endPurchase before
        // reporting, so the busy flag is released.
        LogUtil.d(TAG + "<buyProduct>");
        ThirdTrackUtil.getInstance().trackSuccessful("PayProductRequest", null);
        startServiceConnection(new IExcuteAfterConnectionTask() {

            @Override
            public void run(final BillingResult billingResult) {
                //判断OrderRegist是否被调用
                if (orderInfo == null || paymentResult == null) {
                    String errorMessage = "An exception occurred before order register, class is null";
                    onPayFailed(PaymentStatusCode.CLIENT_ORDERREGIST_ERROR, errorMessage);
                    return;
                }
                // A failed connection reports INVENTORY_FAILED straight to payCallback instead of
                // through onPayFailed, so endPurchase is called explicitly first.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    ThirdTrackUtil.getInstance().trackFailed("PayProductResponse", paymentResult, billingResult.getResponseCode() + "", "ServiceConnection failed");
                    endPurchase();
                    paymentResult.setErrorCode(PaymentStatusCode.INVENTORY_FAILED + "");
                    paymentResult.setErrorDesc(billingResult.getDebugMessage());
                    paymentResult.setStatus("2");
                    payCallback.onPaymentResult(paymentResult);
                    return;
                }
                try {
                    // Only the one product id from the order is requested, with the order's type
                    // converted to a Billing type.
                    querySkuDetailsAsync(orderInfo.getType(), Collections.singletonList(orderInfo.getProduct_id()), new IExecuteAfterQuerySkuDetails() {
                        @Override
                        public void run(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // This check repeats the one above because the details callback runs
                            // later, and by then the shared fields may have been replaced.
                            if (orderInfo == null || paymentResult == null)
                                return;
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                ThirdTrackUtil.getInstance().trackFailed("PayProductResponse", paymentResult, billingResult.getResponseCode() + "", "google pay BillingClient is Failed");
                                onPayFailed(PaymentStatusCode.INVENTORY_SKU_NOTFOUND, "google服务失败");
                                return;
                            }

                            if (skuDetailsList == null) {
                                ThirdTrackUtil.getInstance().trackFailed("PayProductResponse", paymentResult, billingResult.getResponseCode() + "", "google商品列表为空");
                                onPayFailed(PaymentStatusCode.INVENTORY_SKU_NOTFOUND, "google商品列表为空");
                                return;
                            }
                            // The matching entry is copied into the field that startPayFlow reads
                            // later; if several entries matched, the last would win.
                            skuDetails = null;
                            for (SkuDetails mSku : skuDetailsList) {
                                String sku = mSku.getSku();
                                LogUtil.v("<buyProduct> 商品详情：" + sku);

                                if (orderInfo.getProduct_id().equals(sku)) {
                                    skuDetails = mSku;
                                }
                            }

                            if (skuDetails == null) {
                                LogUtil.i(TAG + "<buyProduct> 未查到 " + productID + " 的商品详情，支付失败！");
                                ThirdTrackUtil.getInstance().trackFailed("PayProductResponse", paymentResult, "", "Google sku not found. Payment cancelled");
                                onPayFailed(PaymentStatusCode.INVENTORY_SKU_NOTFOUND, "未在google play中配置：" + orderInfo.getProduct_id());
                                return;
                            }
                            ThirdTrackUtil.getInstance().trackSuccessful("PayProductResponse", null);
                            // Long division by 10000 truncates before rounding, which gives the
                            // price in hundredths of the currency unit: 4,990,000 micros becomes
                            // 499. The saveMissPurchase call in buyProduct stores this price, so
                            // stored prices stay in one unit.
                            int price = Math.round(skuDetails.getPriceAmountMicros() / 10000);
                            String currencyCode = skuDetails.getPriceCurrencyCode();
                            orderInfo.setPrice(price);
                            orderInfo.setCurrency_code(currencyCode);
                            paymentResult.price = price;
                            paymentResult.currency = currencyCode;

                            // Owned purchases of the same type decide the next step. Nothing owned
                            // means a normal new pre-order, while an owned PURCHASED purchase of
                            // this product is finished instead of being bought again.
                            Purchase.PurchasesResult queryResult = null;
                            if (BillingClient.SkuType.INAPP.equalsIgnoreCase(orderInfo.getType())) {
                                queryResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                            } else {
                                queryResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                                // An acknowledged subscription to this product is already active,
                                // so buying it again is rejected with PAYMENT_EXIST_SUBS. The
                                // result is filled from the current order first so that the caller
                                // sees which order was refused.
                                for (Purchase purchase : queryResult.getPurchasesList()) {
                                    if (purchase.isAcknowledged()
                                            && orderInfo.getProduct_id().equals(purchase.getSku())) {
                                        LogUtil.v(TAG + "<buyProduct> 已购买该订阅商品，支付失败！");
                                        paymentResult.status = "1";
                                        paymentResult.userID = orderInfo.getUser_id();
                                        paymentResult.id = orderInfo.getP_order_id();
                                        paymentResult.ext = orderInfo.getPayload();
                                        endPurchase();
                                        onPayResult("2", PaymentStatusCode.PAYMENT_EXIST_SUBS, "已购买该订阅商品，支付失败！");
                                        return;
                                    }
                                }
                            }
                            // An empty list means nothing of this type is owned, so a new
                            // pre-order is registered right away.
                            if (queryResult != null && queryResult.getPurchasesList() != null && queryResult.getPurchasesList().size() == 0) {
                                //不存在已购买未消耗的订单，正常流程发起预订单请求，拉起支付
                                LogUtil.v(TAG + "<buyProduct> 不存在未消耗的订单，发起预订单请求");
                                if (!orderRegist()) {
                                    //注册订单过程中抛出异常
                                    onPayFailed(PaymentStatusCode.CLIENT_REQUEST_ERROR, "预订单请求失败");
                                }
                                return;
                            } else {
                                Purchase purchase = null;
                                // Owned purchases of other products do not affect this flow; only
                                // a purchase of this product id changes the next step.
                                for (Purchase jb : queryResult.getPurchasesList()) {
                                    if (orderInfo.getProduct_id().equalsIgnoreCase(jb.getSku())) {
                                        purchase = jb;
                                    }
                                }
                                //不存在已购买未消耗的订单，正常流程发起预订单请求，拉起支付
                                if (purchase == null) {
                                    LogUtil.v(TAG + "<buyProduct> 不存在 " + orderInfo.getProduct_id() + " 未消耗的订单，发起预订单请求");
                                    if (!orderRegist()) {
                                        //注册订单过程中抛出异常
                                        onPayFailed(PaymentStatusCode.CLIENT_REQUEST_ERROR, "预订单请求失败");
                                    }
                                    return;
                                }

                                // A PENDING purchase is not paid yet, so it neither blocks nor
                                // completes the new order, and registration goes ahead.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                    LogUtil.d(TAG + "<buyProduct> 存在PENDING订单，直接发起预订单请求");
                                    if (!orderRegist()) {
                                        //注册订单过程中抛出异常
                                        onPayFailed(PaymentStatusCode.CLIENT_REQUEST_ERROR, "预订单请求失败");
                                    }
                                    return;
                                }
                                LogUtil.v(TAG + "<buyProduct> 存在未消耗的订单，商品ID： " + purchase.getSku()
                                        + " | google订单号：" + purchase.getOrderId() + " | 订单状态：" + purchase.getPurchaseState());
                                // From here the purchase is not PENDING. Its account id is split
                                // as in saveMissPurchase, and an empty user id means the value
                                // carried no comma.
                                String pOrderId = purchase.getAccountIdentifiers() == null ? "" : purchase.getAccountIdentifiers().getObfuscatedAccountId();
                                String ext = purchase.getAccountIdentifiers() == null ? "" : purchase.getAccountIdentifiers().getObfuscatedProfileId();
                                String userId = "";
                                if (pOrderId.contains(",")) {
                                    String[] temp = pOrderId.split(",");
                                    pOrderId = temp[0];
                                    userId = temp[1];
                                    LogUtil.v(TAG + "<buyProduct> google 查询到透传的 用户id = " + userId);
                                }
                                LogUtil.v(TAG + "<buyProduct> google 查询到透传的 预订单号 = " + pOrderId);

                                //透传了用户id的订单走新逻辑
                                if (!TextUtils.isEmpty(userId)) {
                                    // Purchases carrying a user id are first saved with this
                                    // flow's base price and the details' price, currency and type.
                                    // The matching local order is then marked paid and reported as
                                    // a success, and no new pre-order is registered on this path.
                                    LogUtil.d(TAG + "<buyProduct> 6.2.0(含)以上新逻辑");
                                    saveMissPurchase(orderInfo.getBase_price(), orderInfo.getPrice(), skuDetails.getPriceCurrencyCode(), skuDetails.getType(), purchase);

                                    FtOrder tOrder = FTPDBUtil.getInstance().selectOrderByPOrderId(pOrderId);
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        if (tOrder != null) {
                                            tOrder.setStatus("1");
                                            tOrder.save2db();
                                        }
                                        paymentResult.status = "1";
                                        paymentResult.userID = tOrder.getUser_id();
                                        paymentResult.id = tOrder.getP_order_id();
                                        paymentResult.ext = tOrder.getPayload();
                                        paymentResult.orderID = tOrder.getC_order_id();
                                        paymentResult.googlePurchaseToken = tOrder.getC_token();

                                        LogUtil.d(TAG + "<buyProduct> 存在未消耗的PURCHASED订单");
                                        // endPurchase comes before onPayResult, so the flag is
                                        // already clear when the caller's result callback runs and
                                        // a payment started from it is not rejected.
                                        endPurchase();
                                        ThirdTrackUtil.getInstance().trackSuccessful("SdkPayCheckRequestNoFinish", paymentResult);
                                        onPayResult("1", PaymentStatusCode.PAYMENT_SUCCESS, "支付成功：未消耗的PURCHASED订单");
                                        verifyPurchase();
                                    }
                                } else {
                                    //针对老版本的逻辑处理
                                    LogUtil.d(TAG + "<buyProduct> 6.2.0(含)以下，老版逻辑");

                                    // Purchases without a user id are matched to local orders only
                                    // by pre-order id.
                                    FtOrder tOrder = FTPDBUtil.getInstance().selectOrderByPOrderId(pOrderId);
                                    if (tOrder == null) {
                                        LogUtil.d(TAG + "<buyProduct> 本地不存在该未消耗订单，直接消耗，发起预订单请求");
                                        //发送埋点消息
                                        PaymentResult paymentResult = new PaymentResult();
                                        paymentResult.setOrderID(purchase.getOrderId());
                                        paymentResult.setId(pOrderId);
                                        paymentResult.setExt(ext);
                                        paymentResult.setUserID(WELVIMEX.getUserId());
                                        paymentResult.setProductID(purchase.getSku());
                                        ThirdTrackUtil.getInstance().trackSuccessful("SdkPayConsumeNoExistOrder", paymentResult);

                                        //本地不存在的订单直接消耗
                                        consumePurchase(purchase, orderInfo.getType(), new IExcuteAfterConsume() {
                                            @Override
                                            public void run(BillingResult billingResult) {
                                                //消耗结果无需处理
                                            }
                                        });
                                        // Registration starts right after the consume request is
                                        // sent and does not wait for its result. The consume
                                        // callback above does nothing, so a failed consume goes
                                        // unnoticed on this path.
                                        if (!orderRegist()) {
                                            //注册订单过程中抛出异常
                                            onPayFailed(PaymentStatusCode.CLIENT_REQUEST_ERROR, "预订单请求失败");
                                        }
                                        return;
                                    }
                                    // With a local order found, a PURCHASED purchase is reported
                                    // as a success from that stored order, as in the branch above.
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        if (tOrder != null) {
                                            tOrder.setStatus("1");
                                            tOrder.save2db();
                                        }
                                        paymentResult.status = "1";
                                        paymentResult.userID = tOrder.getUser_id();
                                        paymentResult.id = tOrder.getP_order_id();
                                        paymentResult.ext = tOrder.getPayload();
                                        paymentResult.orderID = tOrder.getC_order_id();
                                        paymentResult.googlePurchaseToken = tOrder.getC_token();

                                        LogUtil.d(TAG + "<buyProduct> 存在未消耗的PURCHASED订单");
                                        endPurchase();
                                        ThirdTrackUtil.getInstance().trackSuccessful("SdkPayCheckRequestNoFinish", paymentResult);
                                        onPayResult("1", PaymentStatusCode.PAYMENT_SUCCESS, "");
                                        verifyPurchase();
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown while starting the details query reach this catch;
                    // code inside the asynchronous callback runs later, outside this try.
                    e.printStackTrace();
                    String errorMessage = "Exception : 预订单请求前异常，支付流程结束";
                    LogUtil.e(TAG + "<buyProduct> " + errorMessage);
                    onPayFailed(PaymentStatusCode.CLIENT_ORDERREGIST_ERROR, "发起预订单前异常");
                }
            }

            @Override
            public String actionName() {
                return action_buyProduct;
            }

        });

    }

    /**
     * 拉起google pay
     */
    @Override
    protected void startPayFlow(Activity hostAvtivity, String productID, int productTypeCode, String extInfo) {
        // The arguments are not used. The product comes from the skuDetails field that buyProduct
        // filled, so this must run after that lookup has succeeded.
        launchPurchase(skuDetails);
    }

    private void launchPurchase(final SkuDetails skuDetails) {
        LogUtil.d(TAG + "<launchPurchase>");
        startServiceConnection(new IExcuteAfterConnectionTask() {
            @Override
            public void run(BillingResult billingResult) {
                if (orderInfo == null || paymentResult == null)
                    return;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // This calls the task's own private startPurchase below, which shadows the
                    // outer busy-flag method of the same name; the flag is not touched here.
                    startPurchase();
                } else {
                    // A failed connection reports PAYMENT_FAILED straight to payCallback, so
                    // endPurchase runs first to free the flag.
                    endPurchase();
                    paymentResult.setErrorCode(PaymentStatusCode.PAYMENT_FAILED + "");
                    paymentResult.setErrorDesc("launch purchase fail. error : " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    paymentResult.setStatus("2");
                    payCallback.onPaymentResult(paymentResult);
                }
            }

            private void startPurchase() {
                if (orderInfo == null || paymentResult == null)
                    return;

                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails);

                // The pre-order id and user id are joined with a comma, for example "P100,U7".
                // saveMissPurchase, makeGooglePaymentResult, handlePurchase and buyProduct split
                // this value back to link a purchase to its order.
                builder.setObfuscatedAccountId(orderInfo.getP_order_id() + "," + orderInfo.getUser_id());
                //ext为空时不进行透传
                if (!TextUtils.isEmpty(orderInfo.getPayload()))
                    builder.setObfuscatedProfileId(orderInfo.getPayload());
                final BillingFlowParams flowParams = builder.build();

                if (activity != null) {
                    // The flow is started on the UI thread, which launchBillingFlow requires.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Readiness is checked again here because the connection can drop
                            // between the connection task and the moment the posted runnable runs.
                            if (mBillingClient == null || !mBillingClient.isReady()) {
                                ThirdTrackUtil.getInstance().trackFailed("PayBuy", paymentResult, "-2001", "launch purchase fail. error : BillingClient is not connected");
                                endPurchase();
                                paymentResult.setErrorCode(PaymentStatusCode.PAYMENT_FAILED + "");
                                paymentResult.setErrorDesc("launch purchase fail. error : BillingClient is not connected");
                                paymentResult.setStatus("2");
                                payCallback.onPaymentResult(paymentResult);
                            } else {
                                ThirdTrackUtil.getInstance().trackSuccessful("PayBuy", paymentResult);
                                mBillingClient.launchBillingFlow(activity, flowParams);
                            }
                        }
                    });
                } else {
                    ThirdTrackUtil.getInstance().trackFailed("PayBuy", paymentResult, "-2002", "launch purchase fail. error : Activity is null");
                    endPurchase();
                    paymentResult.setErrorCode(PaymentStatusCode.PAYMENT_FAILED + "");
                    paymentResult.setErrorDesc("launch purchase fail. error : Activity is null");
                    paymentResult.setStatus("2");
                    payCallback.onPaymentResult(paymentResult);
                }

            }

            @Override
            public String actionName() {
                return action_pay;
            }

        });

    }

    /**
     * 支付回调
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purList) {
        // The first block only sends tracking events for each purchase or for the failure. The
        // second block changes order state and informs the caller.
        LogUtil.d(TAG + "<onPurchasesUpdated>");
        //支付成功和失败的sdk埋点
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purList != null) {
            for (Purchase _purchase : purList) {
                if (_purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED || _purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    LogUtil.d(TAG + "<onPurchasesUpdated> 支付【成功】，Purchase PurchaseState：" + _purchase.getPurchaseState());
                    // makeGooglePaymentResult builds a separate object, so this tracking does not
                    // change the shared paymentResult.
                    ThirdTrackUtil.getInstance().trackSuccessful("PayResult", makeGooglePaymentResult(_purchase, paymentResult));
                } else {
                    LogUtil.d(TAG + "<onPurchasesUpdated> 支付失败【未知】，Purchase PurchaseState : " + _purchase.getPurchaseState());
                    paymentResult.setErrorDesc("支付失败【未知】，Purchase PurchaseState : " + _purchase.getPurchaseState());
                    ThirdTrackUtil.getInstance().trackFailed("PayResult", paymentResult, _purchase.getPurchaseState() + "", "支付失败【未知】，Purchase PurchaseState : " + _purchase.getPurchaseState());
                }
            }
        } else {
            LogUtil.d(TAG + "<onPurchasesUpdated> 支付【失败】，BillingResult ResponseCode : " + billingResult.getResponseCode());
            paymentResult.setErrorDesc("支付【失败】，BillingResult ResponseCode : " + billingResult.getResponseCode());
            ThirdTrackUtil.getInstance().trackFailed("PayResult", paymentResult, billingResult.getResponseCode() + "", "支付【失败】，BillingResult ResponseCode : " + billingResult.getResponseCode());
        }
        if (orderInfo == null || paymentResult == null)
            return;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purList != null) {
            // Status "1" is set up front, and handlePurchase then overwrites it according to the
            // purchase state, for example "6" for PENDING.
            paymentResult.status = "1";
            // Every purchase in the list goes through handlePurchase with the same shared order
            // and result. A purchase whose pre-order id differs is only saved as unfinished.
            for (Purchase purchase : purList) {
                handlePurchase(purchase, orderInfo, paymentResult, payCallback);
            }
        } else if (paymentResult != null && payCallback != null) {
            // Status written to the order is "9" for a user cancel and "2" for an already owned
            // item and for every other error code.
            if (BillingClient.BillingResponseCode.USER_CANCELED == billingResult.getResponseCode()) {
                orderInfo.setStatus("9");
                onPayCanceled(PaymentStatusCode.PAYMENT_CANCEL, "取消支付");
            } else if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == billingResult.getResponseCode()) {
                orderInfo.setStatus("2");
                onPayFailed(PaymentStatusCode.PAYMENT_FAILED, "已拥有该商品");
            } else {
                orderInfo.setStatus("2");
                onPayFailed(PaymentStatusCode.PAYMENT_FAILED, "支付失败 BillingResponseCode : " + billingResult.getResponseCode());
            }
            // The order is saved and updateStatusByDb runs here only on the failure paths; on
            // success handlePurchase saves the order itself.
            orderInfo.save2db();
            updateStatusByDb();
        }
    }

    /**
     * 验证购买
     */
    private boolean verifyPurchase(Purchase purchase) {
        // Checks the signature locally against the configured Google public key over the
        // purchase's original JSON. The no-argument verifyPurchase called elsewhere is a
        // different, inherited method.
        return com.welvimex.www.googlepay.Security.verifyPurchase(FTPConfig.getInstance(WELVIMEX.appContext).getFTP().getGooglePublicKey()
                , purchase.getOriginalJson(), purchase.getSignature());
    }


    /**
     * The parameters shadow the fields of the same names; onPurchasesUpdated passes those fields
     * in.
     */
    private void handlePurchase(Purchase purchase, FtOrder orderInfo, PaymentResult paymentResult, IabCallBack payCallback) {
        LogUtil.d(TAG + "<handlePurchase>");
        if (orderInfo == null || paymentResult == null) {
            LogUtil.e("<handlePurchase> " + "必要参数异常");
            return;
        }
        if (purchase == null) {
            onPayFailed(PaymentStatusCode.PAYMENT_PURCHASE_ISNULL, "google原始订单为空");
            return;
        }
        AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
        String pOrderId = identifiers == null ? null : identifiers.getObfuscatedAccountId();
        // Only the part before the comma is kept for comparison; the user id is not used here.
        if (!TextUtils.isEmpty(pOrderId) && pOrderId.contains(",")) {
            String[] temp = pOrderId.split(",");
            pOrderId = temp[0];
        }

        // A purchase whose pre-order id differs from the current order belongs to another flow. It
        // is stored as an unfinished purchase, with the prices and type of its own earlier order,
        // and the current order is left untouched. A purchase without account identifiers has a
        // null pre-order id and skips this check.
        if (pOrderId != null && !pOrderId.equals(orderInfo.getP_order_id())) {
            //透传的预订单号与当前订单不一致，按未消耗订单保存
            ThirdTrackUtil.getInstance().trackSuccessful("SdkPayResultGoogleUnequal", paymentResult);
            saveMissPurchase(0, 0, "", "", purchase);
            return;
        }
        // From here the purchase belongs to the current order, so its Play order id, JSON and
        // token are copied onto the order before its state decides the status.
        paymentResult.setGooglePurchaseToken(purchase.getPurchaseToken());
        paymentResult.orderID = purchase.getOrderId();

        orderInfo.setC_order_id(purchase.getOrderId());
        orderInfo.setC_original_json(purchase.getOriginalJson());
        orderInfo.setC_token(purchase.getPurchaseToken());

        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                // A signature that fails the local check is treated as a failed payment even
                // though Play reported PURCHASED; the onPayFailed override also frees the busy
                // flag.
                if (verifyPurchase(purchase)) {
                    LogUtil.i(TAG + "<handlePurchase> Google purchase verifyPurchase success");
                    orderInfo.setStatus("1");
                    paymentResult.status = "1";
                    // After a local success the inherited verification is started first, and
                    // status "1" is then reported to the caller.
                    verifyPurchase();
                    onPayResult("1", PaymentStatusCode.PAYMENT_SUCCESS, "支付成功");
                } else {
                    LogUtil.e(TAG + "<handlePurchase> " + "支付成功，本地验证失败");
                    orderInfo.setStatus("2");
                    onPayFailed(PaymentStatusCode.ORDER_VERIFY_SIGNATURE_ERROR, "支付成功，本地验证失败");
                }
                break;
            case Purchase.PurchaseState.PENDING:
                //购买请求已收到，但需要用户采取更多操作才能完成交易
                LogUtil.i(TAG + "<handlePurchase> Google purchase PENDING");
                // A PENDING purchase is reported with status "6" through onPayResult.
                // handlePurchase itself does not call endPurchase on this path.
                orderInfo.setStatus("6");
                paymentResult.status = "6";
                onPayResult("6", PaymentStatusCode.PAYMENT_PENDING, "PENDING订单");
                break;
            default:
                // 其他状态均视为支付失败，告知用户支付失败
                LogUtil.i(TAG + "<handlePurchase> Google purchase UNSPECIFIED_STATE");
                orderInfo.setStatus("2");
                paymentResult.status = "2";
                onPayFailed(PaymentStatusCode.PAYMENT_FAILED, "Purchase state error ：" + purchase.getPurchaseState());
                break;
        }
        // Every path through the switch ends here, so the order row and the stored status are
        // updated once for each handled purchase. The early returns above for a mismatched or null
        // purchase skip this step.
        orderInfo.save2db();
        updateStatusByDb();
    }

    /**
     * 消耗订单
     */
    private void consumePurchase(final Purchase purchase, final String skuType, final IExcuteAfterConsume excuteAfterConsume) {
        // Finishes an owned purchase: an unacknowledged subscription is acknowledged, and anything
        // else is consumed by its token. The callback receives the failed connection result, or
        // otherwise the acknowledge or consume result.
        LogUtil.d(TAG + "<consumePurchase>");

        startServiceConnection(new IExcuteAfterConnectionTask() {
            @Override
            public void run(BillingResult _billingResult) {

                if (_billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    LogUtil.e(TAG + "<consumePurchase> 消耗失败");
                    if (excuteAfterConsume != null) {
                        excuteAfterConsume.run(_billingResult);
                    }
                    return;
                }
                // The subscription check ignores case, so "SUBS" is treated like "subs".
                if (BillingClient.SkuType.SUBS.equalsIgnoreCase(skuType) && !purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult != null)
                                        LogUtil.i("消耗 " + skuType + " - " + purchase.getSku() + " " + (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? "成功" : "失败"));
                                    if (excuteAfterConsume != null) {
                                        excuteAfterConsume.run(billingResult);
                                    }
                                    return;
                                }
                            });
                } else {
                    ConsumeParams consumming = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    mBillingClient.consumeAsync(consumming, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            if (billingResult != null) {
                                LogUtil.i("消耗 " + skuType + " - " + purchase.getSku() + " " + (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? "成功" : "失败"));
                            }
                            if (excuteAfterConsume != null) {
                                excuteAfterConsume.run(billingResult);
                            }
                        }
                    });
                }
            }

            @Override
            public String actionName() {
                return action_consumePurchase;
            }

        });
    }

    /**
     * 查商品详情
     */
    private void querySkuDetailsAsync(String type, List<String> itemIds, final IExecuteAfterQuerySkuDetails executeAfterQuerySkuTask) {
        // Calls mBillingClient directly without connecting. Each caller in this class runs it
        // inside a connection task, after startServiceConnection has built the client. The type
        // goes through convertProductType, so "2" becomes "subs".
        LogUtil.d(TAG + "<querySkuDetailsAsync>");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(itemIds).setType(convertProductType(type));
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                LogUtil.v(TAG + "<querySkuDetailsAsync> 查询商品详情结束");
                if (executeAfterQuerySkuTask != null)
                    executeAfterQuerySkuTask.run(billingResult, skuDetailsList);
            }
        });
    }

    /**
     * 获取商品id列表中的商品详细信息
     */
    @Override
    public void getProductItemsInfo(Activity activity, List<String> inappItemIds, List<String> subsItemIds, GetProductsCallback callback) {
        super.getProductItemsInfo(activity, inappItemIds, subsItemIds, callback);
        LogUtil.d(TAG + "<getProductItemsInfo> all");
        // The given activity replaces the shared one, which the BillingClient builder in
        // startServiceConnection uses when no client exists yet.
        this.activity = activity;

        try {
            // Errors while logging the id lists are caught and printed, so they do not stop the
            // query.
            LogUtil.print(TAG + "<getProductItemsInfo> inapp: \n" + new JSONArray(inappItemIds).toString(4));
            LogUtil.print(TAG + "<getProductItemsInfo> subs: \n" + new JSONArray(subsItemIds).toString(4));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null and empty ids are removed from the caller's own lists, in place.
        // List.remove(Object) drops only the first match, hence the loops: ["a", null, "", null]
        // becomes ["a"].
        if (inappItemIds != null) {
            while (inappItemIds.contains(null)) {
                inappItemIds.remove(null);
            }
            while (inappItemIds.contains("")) {
                inappItemIds.remove("");
            }
        }
        if (subsItemIds != null) {
            while (subsItemIds.contains(null)) {
                subsItemIds.remove(null);
            }
            while (subsItemIds.contains("")) {
                subsItemIds.remove("");
            }
        }
        // Unlike getProductItems, no init, activity or callback check is made here. GetProduckTask
        // queries both types and merges the results.
        startServiceConnection(new GetProduckTask(activity, inappItemIds, subsItemIds, callback));
    }

    @Override
    public void getProductItems(final Activity activity, final List<String> itemIds, final String itemType, final GetProductsCallback productCallback) {
        super.getProductItems(activity, itemIds, itemType, productCallback);
        LogUtil.d(TAG + "<getProductItems_type> " + itemType);
        if (productCallback == null)
            return;
        // Each early failure calls onFailed on the calling thread, before any connection is
        // attempted.
        if (!isInit()) {
            productCallback.onFailed();
            return;
        }
        if (activity == null) {
            productCallback.onFailed();
            return;
        }
        this.activity = activity;

        try {
            LogUtil.print(TAG + "<getProductItems_type> " + itemType + " : \n" + new JSONArray(itemIds).toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (itemIds != null) {
            while (itemIds.contains(null)) {
                itemIds.remove(null);
            }
            while (itemIds.contains("")) {
                itemIds.remove("");
            }
        }
        // An id list that is null, or empty after cleaning, fails at once instead of querying
        // Play.
        if (itemIds == null || itemIds.isEmpty()) {
            productCallback.onFailed();
            return;
        }

        startServiceConnection(new IExcuteAfterConnectionTask() {
            @Override
            public void run(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    productCallback.onFailed();
                    return;
                }
                querySkuDetailsAsync(convertProductType(itemType), itemIds, new IExecuteAfterQuerySkuDetails() {
                    @Override
                    public void run(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        LogUtil.v(TAG + "<getProductItems_type> BillingResponseCode : " + billingResult.getResponseCode());
                        // Products are keyed by id, so a duplicate id keeps the last entry. On a
                        // failed query the map stays empty and is still delivered through
                        // onProductsInfo, not onFailed.
                        final Map<String, PayProduct> payProductMap = new HashMap<>();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                if (skuDetails == null) {
                                    continue;
                                }
                                PayProduct localItem = new PayProduct();
                                localItem.setProductId(skuDetails.getSku());
                                // The display price is the micros divided as a double, so
                                // 4,990,000 gives "4.99". Play's formatted price string, which
                                // includes the currency symbol, goes into the currency symbol
                                // field.
                                localItem.setPrice(String.valueOf(skuDetails.getPriceAmountMicros() / 1000000.0d));
                                localItem.setCurrency(skuDetails.getPriceCurrencyCode());
                                localItem.setDesc(skuDetails.getDescription());
                                localItem.setTitle(skuDetails.getTitle());
                                localItem.setCurrencySymbol(skuDetails.getPrice());
                                payProductMap.put(localItem.getProductId(), localItem);
                            }
                        } else {
                            ThirdTrackUtil.getInstance().trackFailed("SdkPayProductListResponse", null, "", "google getProductItems is failed : " + billingResult.getResponseCode());
                        }
                        ThirdTrackUtil.getInstance().trackSuccessful("SdkPayProductListResponse", paymentResult);

                        try {
                            // The map is posted to the activity's UI thread, and onFailed is
                            // posted instead only if posting itself throws.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    productCallback.onProductsInfo(payProductMap);
                                }
                            });
                        } catch (Exception e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    productCallback.onFailed();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public String actionName() {
                return action_getProductInfo;
            }
        });
    }

    /**
     * 获取用户订阅账单信息
     */
    @Override
    public void getSubsOrdersInAccount(final Activity activity, final GetSubsOrdersCallbackForUnity callback) {
        super.getSubsOrdersInAccount(activity, callback);
        LogUtil.d(TAG + "<getSubsOrdersInAccount>");
        if (callback == null)
            return;
        if (!isInit()) {
            callback.onFailed("-999");
            return;
        }

        startServiceConnection(new IExcuteAfterConnectionTask() {
            @Override
            public void run(BillingResult billingResult) {
                // A failed connection is reported as onSuccess with an empty string, the same as
                // having no subscriptions, and never through onFailed.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    try {
                        LogUtil.i(" 查询订阅订单信息失败，Google Service 连接不成功");
                        callback.onSuccess("");
                    } catch (Exception e) {
                        LogUtil.e(" 查询订阅订单信息失败，回调后出现异常！");
                        e.printStackTrace();
                    }
                    return;
                }
                // Every listed subscription is included, acknowledged or not. Only the Play order
                // ids are sent, with the platform code as a string, and the HTTP call answers the
                // callback.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (result != null && result.getPurchasesList() != null && !result.getPurchasesList().isEmpty()) {
                    List<String> orderIds = new ArrayList<>();
                    for (Purchase purchase : result.getPurchasesList()) {
                        orderIds.add(purchase.getOrderId());
                    }
                    FTPHttpAgency.getInstance().getSubsOrdersByOrderIds(orderIds, String.valueOf(getPlatformCode()), callback);
                } else {
                    try {
                        LogUtil.i(" 查询订阅订单信息成功，没有查询到相关数据");
                        callback.onSuccess("");
                    } catch (Exception e) {
                        LogUtil.e(" 查询订阅订单信息成功，回调后出现异常！");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public String actionName() {
                return action_querySubsPurchases;
            }

        });
    }

    /**
     * This override, the list overload and onPayFailed below all call super first and then
     * endPurchase, so the caller is told of the failure before the flag is freed.
     */
    @Override
    protected void onVerifyFailed(int errorCode, String errorMsg) {
        super.onVerifyFailed(errorCode, errorMsg);
        endPurchase();
    }

    @Override
    protected void onVerifyFailed(PaymentResult cResult) {
        super.onVerifyFailed(cResult);
        endPurchase();
    }

    /**
     * 第三方确认订单已经发放的回调
     */
    @Override
    protected void thirdPartyOrderFulfillment(final String C_token, final String skuType) {
        // Finishes a delivered purchase by its token alone. A type equal to "subs" is
        // acknowledged, and any other type, including null, is consumed. The match is
        // case-sensitive, unlike the check in consumePurchase.
        LogUtil.d(TAG + "<thirdPartyOrderFulfillment> " + skuType);

        startServiceConnection(new IExcuteAfterConnectionTask() {
            @Override
            public void run(BillingResult billingResult) {

                // A failed connection is only tracked and logged; nothing here retries the
                // acknowledge or consume.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    ThirdTrackUtil.getInstance().trackFailed("SdkPayEndConsume", paymentResult, billingResult.getResponseCode() + "", "google billing consume code is " + billingResult.getResponseCode());

                    LogUtil.i(TAG + "thirdPartyOrderFulfillment consumePurchase is failed : " + billingResult.getResponseCode() + " | " + billingResult.getDebugMessage());
                    return;
                }

                try {
                    if (BillingClient.SkuType.SUBS.equals(skuType)) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(C_token)
                                        .build();
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        // Acknowledge and consume results are only logged and
                                        // tracked; no callback reaches the caller from this
                                        // method.
                                        if (billingResult != null) {
                                            LogUtil.i("消耗 " + skuType + " " + (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? "成功" : "失败"));
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                ThirdTrackUtil.getInstance().trackSuccessful("SdkPayEndConsume", paymentResult);
                                            } else {
                                                ThirdTrackUtil.getInstance().trackFailed("SdkPayEndConsume", paymentResult, billingResult.getResponseCode() + "", "google billing consume subs code is " + billingResult.getResponseCode());
                                            }
                                        }
                                    }
                                });
                    } else {
                        ConsumeParams consumming = ConsumeParams.newBuilder()
                                .setPurchaseToken(C_token)
                                .build();
                        mBillingClient.consumeAsync(consumming, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                if (billingResult != null) {
                                    LogUtil.i("消耗 " + skuType + " " + (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? "成功" : "失败"));
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        ThirdTrackUtil.getInstance().trackSuccessful("SdkPayEndConsume", paymentResult);
                                    } else {
                                        ThirdTrackUtil.getInstance().trackFailed("SdkPayEndConsume", paymentResult, billingResult.getResponseCode() + "", "google billing consume inapp code is " + billingResult.getResponseCode());
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public String actionName() {
                return action_thirdPartyOrderFulfillment;
            }

        });
    }

    @Override
    protected void verifyFailed(ArrayList<PaymentResult> results, String sign, String error, ListVerifyCallback callback) {
        super.verifyFailed(results, sign, error, callback);
        endPurchase();
    }

    @Override
    protected void onPayFailed(int result, String errorMessage) {
        super.onPayFailed(result, errorMessage);
        endPurchase();
    }

    //--------------活动周期方法实现-----------------------------------------------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogUtil.v(TAG + "<Lifecycle> onCreated : " + activity.getLocalClassName());
        // getLocalClassName returns the full name for a class outside the app's package, so this
        // comparison matches the billing library's proxy activity. Its creation sets the busy
        // flag, which pay has also set.
        if ("com.android.billingclient.api.ProxyBillingActivity".equals(activity.getLocalClassName())) {
            startPurchase();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogUtil.v(TAG + "<Lifecycle> onStarted : " + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogUtil.v(TAG + "<Lifecycle> onResumed : " + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogUtil.v(TAG + "<Lifecycle> onPaused : " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogUtil.v(TAG + "<Lifecycle> onStopped : " + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LogUtil.v(TAG + "<Lifecycle> onSaveInstanceState : " + activity.getLocalClassName());
    }

    /**
     * 支付界面被销毁时，直接释放支付流程
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        LogUtil.v(TAG + "<Lifecycle> onDestroyed : " + activity.getLocalClassName());
        // The proxy activity closing ends the flow only while the flag is set. This frees the flag
        // on paths that report a result without calling endPurchase, such as the cancel path,
        // whose onPayCanceled is not overridden here.
        if ("com.android.billingclient.api.ProxyBillingActivity".equals(activity.getLocalClassName()) && inPrecess == true) {
            LogUtil.v(TAG + "<onActivityDestroyed> 结束支付流程");
            endPurchase();
        }
    }

    //--------------内部服务----------------------------------------------------------------------------------------------------------------------

    /**
     * 同时查询消耗类和订阅类商品详情的任务
     */
    class GetProduckTask implements IExcuteAfterConnectionTask {
        /**
         * The lists belong to the caller and have already been cleaned by getProductItemsInfo;
         * either list may be null, and the task handles that case.
         */
        Activity activity;
        List<String> inappItemIds;
        List<String> subsItemIds;
        GetProductsCallback productCallback;

        GetProduckTask(Activity activity, List<String> inappItemIds, List<String> subsItemIds, GetProductsCallback callback) {
            this.activity = activity;
            this.inappItemIds = inappItemIds;
            this.subsItemIds = subsItemIds;
            this.productCallback = callback;
        }

        @Override
        public void run(final BillingResult billingResult) {
            // On a failed connection onFailed runs on the calling thread without being posted to
            // the UI thread, and nothing is queried.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                productCallback.onFailed();
                ThirdTrackUtil.getInstance().trackFailed("PayProductList", paymentResult, "", "google getProductItems is failed : " + billingResult.getResponseCode());
                return;
            }

            // The wait below runs on its own thread, so the connection callback returns at once,
            // and the query results can arrive while this thread blocks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The latch counts one per type. Each branch counts down either in its query
                    // callback or at once when its list is null or empty, so await returns only
                    // after both types are settled.
                    final CountDownLatch countDownLatch = new CountDownLatch(2);
                    // Both query callbacks write into this one map; an id that appears in both
                    // lists keeps whichever result arrives last.
                    final Map<String, PayProduct> payProductMap = new HashMap<>();
                    if (inappItemIds != null && inappItemIds.size() > 0) {
                        querySkuDetailsAsync(BillingClient.SkuType.INAPP, inappItemIds, new IExecuteAfterQuerySkuDetails() {
                            @Override
                            public void run(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                LogUtil.v(TAG + "<GetProduckTask>  inapp result : ");
                                // A failed in-app query adds nothing but still counts down, so the
                                // subscription products are still delivered.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        if (skuDetails == null) {
                                            continue;
                                        }
                                        PayProduct localItem = new PayProduct();
                                        localItem.setProductId(skuDetails.getSku());
                                        localItem.setPrice(String.valueOf(skuDetails.getPriceAmountMicros() / 1000000.0d));
                                        localItem.setCurrency(skuDetails.getPriceCurrencyCode());
                                        localItem.setDesc(skuDetails.getDescription());
                                        localItem.setTitle(skuDetails.getTitle());
                                        localItem.setCurrencySymbol(skuDetails.getPrice());
                                        payProductMap.put(localItem.getProductId(), localItem);
                                    }
                                }
                                countDownLatch.countDown();
                            }
                        });
                    } else {
                        countDownLatch.countDown();
                    }
                    if (subsItemIds != null && subsItemIds.size() > 0) {
                        querySkuDetailsAsync(BillingClient.SkuType.SUBS, subsItemIds, new IExecuteAfterQuerySkuDetails() {
                            @Override
                            public void run(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                LogUtil.v(TAG + "<GetProduckTask>  subs result : " + billingResult.getResponseCode());
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        if (skuDetails == null) {
                                            continue;
                                        }
                                        PayProduct localItem = new PayProduct();
                                        localItem.setProductId(skuDetails.getSku());
                                        localItem.setPrice(String.valueOf(skuDetails.getPriceAmountMicros() / 1000000.0d));
                                        localItem.setCurrency(skuDetails.getPriceCurrencyCode());
                                        localItem.setDesc(skuDetails.getDescription());
                                        localItem.setTitle(skuDetails.getTitle());
                                        localItem.setCurrencySymbol(skuDetails.getPrice());
                                        payProductMap.put(localItem.getProductId(), localItem);
                                    }
                                }
                                countDownLatch.countDown();
                            }
                        });
                    } else {
                        countDownLatch.countDown();
                    }
                    try {
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // An empty map is tracked as a failure but is still delivered through
                    // onProductsInfo rather than onFailed.
                    if (payProductMap.size() == 0) {
                        ThirdTrackUtil.getInstance().trackFailed("PayProductList", paymentResult, "", "google getProductItems is failed : inappItemIds is null or inappItemIds.size() is 0");
                    } else {
                        ThirdTrackUtil.getInstance().trackSuccessful("PayProductList", paymentResult);
                    }

                    try {
                        // The merged map is posted to the activity's UI thread, and onFailed is
                        // posted instead only if posting itself throws.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                productCallback.onProductsInfo(payProductMap);
                            }
                        });
                    } catch (Exception e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                productCallback.onFailed();
                            }
                        });
                    }


                }
            }).start();
        }

        @Override
        public String actionName() {
            return action_GetProduckTask;
        }

    }

    //--------------内部接口-----------------------------------------------------------------------------------------------------------------------
    /**
     * Google服务连接完成后执行的任务
     */
    interface IExcuteAfterConnectionTask {
        /**
         * Receives the connection result: a synthetic OK when the client was already ready,
         * otherwise Play's setup result, which may be a failure.
         */
        void run(BillingResult billingResult);

        String actionName();
    }

    /**
     * 商品详情查询完成后执行的操作
     */
    interface IExecuteAfterQuerySkuDetails {
        /**
         * skuDetailsList comes straight from Play and may be null, which buyProduct checks before
         * reading it.
         */
        void run(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }

    interface IExcuteAfterConsume {
        /**
         * Receives the acknowledge or consume result, or the failed connection result when the
         * client could not connect.
         */
        void run(BillingResult billingResult);
    }

    /**
     * Sets the busy flag; it is called by pay and when the billing proxy activity is created.
     */
    private void startPurchase() {
        inPrecess = true;
    }

    /**
     * True from startPurchase until endPurchase; pay rejects new payments while this holds.
     */
    public boolean inPurchasing() {
        return this.inPrecess;
    }

    /**
     * Clears the busy flag; calling it again when the flag is already clear changes nothing beyond
     * the log line.
     */
    private void endPurchase() {
        LogUtil.d(TAG + "<endPurchase>");
        inPrecess = false;
    }

}
