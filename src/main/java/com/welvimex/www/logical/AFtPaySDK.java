/*
 * Implements the shared payment logic that channel subclasses extend: registering a pre-order with
 * the server, handing the purchase to the subclass through startPayFlow, verifying receipts with
 * the server and reporting results through callbacks. Per-purchase state lives in the activity,
 * payCallback, orderInfo and paymentResult fields, which later steps read back; the static
 * initCallback, isCallback and reissueIsLock flags are shared by every instance. The expected
 * order is init, then pay, then orderRegist, startPayFlow and the subclass reporting through
 * onPayResult or verifyPurchase. verifyOrders updates the local order database by deleting or
 * re-marking rows, and reissuePurchase, finishProduct and updateStatusByDb use those rows to
 * recover, consume and sync orders. Overloads that take string callbacks wrap the object callbacks
 * and turn their results into JSON text.
 */
package com.welvimex.www.logical;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.ftcomm.www.http.FtHttpUtil;
import com.welvimex.www.WELVIMEX;
import com.welvimex.www.api.IFTPSdkApi;
import com.welvimex.www.callbacks.GetProductsCallback;
import com.welvimex.www.callbacks.GetProductsCallbackForUnity;
import com.welvimex.www.callbacks.GetSubsOrdersCallbackForUnity;
import com.welvimex.www.callbacks.InitCallback;
import com.welvimex.www.callbacks.ListVerifyCallback;
import com.welvimex.www.callbacks.PaymentCallback;
import com.welvimex.www.callbacks.PaymentCallbackForUnity;
import com.welvimex.www.callbacks.ReissueCallback;
import com.welvimex.www.callbacks.ReissueCallbackForUnity;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.http.FTPHttpAgency;
import com.welvimex.www.httpcenter.FtRequest;
import com.welvimex.www.httpcenter.FtResponse;
import com.welvimex.www.httpcenter.IFtHttpCallBack;
import com.welvimex.www.models.FtOrder;
import com.welvimex.www.models.PayProduct;
import com.welvimex.www.utils.JSONUtil;
import com.welvimex.www.utils.LogUtil;
import com.welvimex.www.utils.ThirdTrackUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * function:支付功能逻辑类
 *
 * 在渠道SDK控制类中继承此类，编写此类时只要记住调用callBackInitResult()和onPayResult()
 */
public abstract class AFtPaySDK implements IFTPSdkApi {
	
	/**
	 * Static, so it is shared by every subclass instance. callBackInitResult sets it true after
	 * the first delivered result, and nothing here resets it, so only one init result reaches the
	 * game per process.
	 */
	private static boolean isCallback = false;
	/**
	 * Copied from WELVIMEX.initCallback in init; while it is null, callBackInitResult logs and
	 * returns without setting isCallback.
	 */
	private static InitCallback initCallback;    // 初始化回调
	/**
	 * Guards updateStatusByDb so only one status upload per instance is in flight. It is set
	 * before the request and cleared when there is nothing to send or when the HTTP response
	 * arrives.
	 */
	private boolean isConnect = false; // 同步状态是否在请求服务器

    /**
     * Single-method hook that takes an FtOrder and returns an FtOrder.
     */
    public static interface IMakeMissOrder
	{
		FtOrder makeOrder(FtOrder orderInfo);
	}

	/**
	 * Stores the activity and captures the global init callback. It does not set isInit; if init
	 * runs after callBackInitResult, that earlier result was dropped.
	 */
	public void init(Activity act) {
	    this.activity = act;
		initCallback = WELVIMEX.initCallback;
	}

	/**
	 * Gate used by pay, reissuePurchase, getSubsOrders and finishProduct; when the flag is false
	 * it logs with the platform name before returning.
	 */
	public boolean isInit() {
		if (!this.isInit)
        {
            Log.e(LogUtil.TAG, ">>>>>>>>>" + getPlatform() + " not init！<<<<<<<<<");
        }
		return this.isInit;
	}

    /**
     * The pay overload that takes IabCallBack. It only records the activity and the callback that
     * onPayResult, onVerifyFailed and verifyPurchase later report to. The public PaymentCallback
     * overload calls it on the UI thread with an adapter, so payCallback normally holds that
     * adapter.
     */
    public void pay(Activity activity, String productID, String productType, int price, String ext, IabCallBack payCallback) {
        this.activity = activity;
        this.payCallback = payCallback;
    }
	
	/**
	 * Verifies the current paymentResult on its own, so paymentResult must be set before this is
	 * called. Only status "1" goes to the server; any other status is reported at once as a verify
	 * failure with status "3".
	 */
	protected void verifyPurchase()
    {
        if (!"1".equals(paymentResult.getStatus()))
        {
            onVerifyFailed(PaymentStatusCode.ORDER_VERIFY_EXCEPTION, "不是支付成功的订单");
            return;
        }
        // Wraps the single receipt so it can use the batch verifier in normal (non-reissue) mode.
        ArrayList<PaymentResult> arrayList = new ArrayList<>();
        arrayList.add(paymentResult);
		verifyOrders(arrayList, new ListVerifyCallback() {
			@Override
			public void onOrderVerifyResult(ArrayList<PaymentResult> receiptArrays)
			{
                // In normal mode verifyOrders returns every input receipt, so the list is empty
                // only if nothing reached the callback.
                if (receiptArrays == null || receiptArrays.isEmpty())
                {
                    onVerifyFailed(PaymentStatusCode.ORDER_VERIFY_EXCEPTION, "无数据");
                    return ;
                }
				// verifyOrders mutates receipts in place and returns the same objects, so element
				// 0 is paymentResult itself, now carrying the server's status and error fields.
				payCallback.onOrderVerifyResult(receiptArrays.get(0));
			}
		}, false);
	}

    /**
     * Batch verifier used by both verifyPurchase (reissuePurchase false) and reissuePurchase
     * (true). Each receipt ends with a status: "0" accepted, "3" rejected, "4" unresolved, and in
     * normal mode "22" already shipped. The flag picks the tracking event names and which receipts
     * reach the callback. The callback runs once per call, either synchronously for empty input or
     * a missing HTTP agency, or from the HTTP response.
     */
    public void verifyOrders(final ArrayList<PaymentResult> receiptArrays, final ListVerifyCallback reissueCallback, final boolean reissuePurchase){
		LogUtil.i("<verifyOrders> " + (reissuePurchase ? "发起补单..." : "发起验单"));

		// Empty or null input sends no request: the callback gets the same list back at once and a
		// failure event is tracked. reissuePurchase relies on this to release its lock when no
		// local orders qualify.
		if (receiptArrays == null || receiptArrays.isEmpty()){
            reissueCallback.onOrderVerifyResult(receiptArrays);
			if (reissuePurchase)
			{
				ThirdTrackUtil.getInstance().trackFailed("PayReissueLocal", paymentResult, "", "无补单数据");
			}
			else
			{
				ThirdTrackUtil.getInstance().trackFailed("PayCheckRequest", paymentResult, "", "无验单数据");
			}
			return;
        }

        // Four parallel lists: index i of each describes receiptArrays.get(i), so each list gets
        // exactly one entry per receipt.
        final ArrayList<String> preOrderIds = new ArrayList<>();
        final ArrayList<String> orderIds = new ArrayList<>();
        final ArrayList<String> cTokens = new ArrayList<>();
        final List<String> userIds = new ArrayList<>();
        for (PaymentResult result : receiptArrays){
            preOrderIds.add(result.id);
            orderIds.add(result.orderID);
			cTokens.add(result.getGooglePurchaseToken());
            // The alternate user id field takes priority when non-empty; otherwise the general
            // user id is sent.
            if (!TextUtils.isEmpty(result.amazonUserId))
            {
                userIds.add(result.amazonUserId);
            }
            else
            {
                userIds.add(result.getUserID());
            }
            // Stamps each receipt with the current purchase's track id so tracked events can be
            // correlated. If paymentResult is null, as can happen during a reissue with no
            // purchase in progress, the id is "".
            if (paymentResult != null)
            {
                result.setSdk_payment_track_id(paymentResult.getSdk_payment_track_id());
            }
            else
            {
                result.setSdk_payment_track_id("");
            }
			if (reissuePurchase)
			{
				ThirdTrackUtil.getInstance().trackSuccessful("PayReissueRequest", result);
			}
			else
			{
				ThirdTrackUtil.getInstance().trackSuccessful("PayCheckRequest", result);
			}
        }
        LogUtil.print("<verifyOrders> 开始验证订单：" + preOrderIds);

        try
        {
            // With no HTTP agency every receipt is marked "3" and the callback runs synchronously.
            if (FTPHttpAgency.getInstance() == null)
            {
                LogUtil.e("<verifyOrders> 网络初始化异常");
				verifyFailed(receiptArrays, "" + PaymentStatusCode.ORDER_VERIFY_EXCEPTION, "网络初始化异常", reissueCallback);
                return ;
            }
            // The platform code is sent as decimal text. Everything below runs inside the
            // asynchronous response callback.
            FTPHttpAgency.getInstance().verifyOrder(preOrderIds, orderIds, cTokens, userIds, getPlatformCode()+"",new IFtHttpCallBack() {
                @Override
                public void onResponse(int code, FtRequest mRequest, FtResponse mResponse, String mResponseString) {
                    LogUtil.v("<verifyOrders> code = " + code + "\nrequest = " + mRequest + "\nresponse = " + mResponse);

                    // 测试补单
                    if (WELVIMEX.debugMissOrder && !reissuePurchase)
                    {
						String errorCode = PaymentStatusCode.TEST_MISSORDER + "";
						verifyResult(receiptArrays, "4", errorCode, "补单测试，模拟验单失败", reissueCallback);
						return ;
                    }

                    // Expected body: {"status": bool, "error_code": ..., "data": [{"id", "result",
                    // "error_code", optional "is_test_order", "expiry_time", "is_trial_period",
                    // "shipped"}]}.
                    if (code == 200)
                    {
                        //要判断是否 已经 验证过是否发货
                        String body = mResponse.getBody();
                        LogUtil.v("<verifyOrders> body = " + body);
                        if (!TextUtils.isEmpty(body))
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(body);
                                boolean status = jsonObject.getBoolean("status");
                                // A batch-level false status marks every receipt "3" with the
                                // server code and makes no database changes.
                                if (!status)
                                {
                                    String errorCode = jsonObject.getString("error_code");
                                    String errorDesc = "Payment verify failed.Server error code:" + errorCode;
									verifyFailed(receiptArrays, errorCode, errorDesc, reissueCallback);
                                    return ;
                                }

                                // Matches each returned item to a receipt by id, ignoring case.
                                // Items with unknown ids are skipped. Receipts that no item names
                                // keep their earlier status and error fields. The break below
                                // means only the first receipt with a given id is updated.
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                for (int index = 0;index < jsonArray.length();index++)
                                {
                                    JSONObject item = jsonArray.getJSONObject(index);
                                    String pOrderId = item.getString("id");
                                    for (PaymentResult result : receiptArrays)
                                    {
                                        if (!result.id.equalsIgnoreCase(pOrderId)) continue;

                                        // 是否测试订单
                                        String paymentType = "";
                                        // Optional fields default to "". getString also turns
                                        // numeric JSON values into text.
                                        if (item.has("is_test_order"))
                                        {
                                            paymentType = item.getString("is_test_order");
                                        }
                                        // 过期时间
                                        String expiryTime = "";
                                        if (item.has("expiry_time"))
                                        {
                                            expiryTime = item.getString("expiry_time");
                                        }
                                        // 试用期
                                        String isTrialPeriod = "";
                                        if (item.has("is_trial_period"))
                                        {
                                            isTrialPeriod = item.getString("is_trial_period");
                                        }
                                        // 是否已发货
										String shipped = "";
                                        // result.shipped is written only when the key is present;
                                        // otherwise it keeps its earlier value, which the filter
                                        // below reads.
                                        if (item.has("shipped"))
										{
										    shipped = item.getString("shipped");
                                            result.shipped = shipped;
                                        }
										
										// 设置到payResult
                                        result.paymentType = paymentType;
                                        result.expiryTime = expiryTime;
                                        result.isTrialPeriod = isTrialPeriod;

                                        String resultStatus = item.getString("result");
                                        // Accepted. If already shipped, the stored channel
                                        // purchase is fulfilled (when a token is stored) and the
                                        // local row is deleted. If not shipped, the row is
                                        // re-marked "0" so finishProduct and later reissues can
                                        // still find it.
                                        if ("0".equalsIgnoreCase(resultStatus))
                                        {
                                            result.status = "0";
											// 已发货
											if ("1".equals(shipped))
										    {
                                                // 验单成功--已发货
                                                FtOrder tmpOrder = FTPDBUtil.getInstance().selectOrderByPOrderId(pOrderId);
                                                if (tmpOrder != null && !TextUtils.isEmpty(tmpOrder.getC_token()))
                                                {
                                                    // 三方订单核销通知
                                                    thirdPartyOrderFulfillment(tmpOrder.getC_token(), tmpOrder.getType());
                                                }
                                                FTPDBUtil.getInstance().deletePOrderById(pOrderId);
											}
                                            else
											{
                                                // 验单成功--未发货
                                                FTPDBUtil.getInstance().updateOrderByPOrderId(pOrderId, "0");
                                            }
                                            result.setErrorCode(PaymentStatusCode.ORDER_VERIFY_SUCCESS + "");
                                            result.setErrorDesc("订单校验成功");
                                        }
                                        else if ("-1".equalsIgnoreCase(resultStatus))
                                        {
                                            result.status = "3";

                                            FtOrder tmpOrder = FTPDBUtil.getInstance().selectOrderByPOrderId(pOrderId);
                                            if (tmpOrder != null && !TextUtils.isEmpty(tmpOrder.getC_token()))
                                            {
                                                // 三方订单核销通知
                                                thirdPartyOrderFulfillment(tmpOrder.getC_token(), tmpOrder.getType());
                                            }

                                            FTPDBUtil.getInstance().deletePOrderById(pOrderId);
                                            // A missing error_code makes getString throw, and the
                                            // catch below then marks the whole batch "3",
                                            // including items already processed; database
                                            // deletions already made stay done.
                                            String errorCode = item.getString("error_code");
                                            result.setErrorCode(errorCode);
                                            result.setErrorDesc("Payment verify failed.Server error code:" + errorCode);
                                        }
                                        else
                                        {
                                            result.status = "4";
                                            String errorCode = item.getString("error_code");
                                            result.setErrorCode(errorCode);
                                            result.setErrorDesc("Payment verify failed.Server error code:" + errorCode);

                                            if ("100003".equalsIgnoreCase(errorCode))
                                            {
                                                FtOrder tmpOrder = FTPDBUtil.getInstance().selectOrderByPOrderId(pOrderId);
                                                if (tmpOrder != null && !TextUtils.isEmpty(tmpOrder.getC_token()))
                                                {
                                                    // 三方订单核销通知
                                                    thirdPartyOrderFulfillment(tmpOrder.getC_token(), tmpOrder.getType());
                                                }

                                                FTPDBUtil.getInstance().deletePOrderById(pOrderId);
                                            }
                                        }
                                        break;
                                    }
                                }

                                //补单时已发货的订单不再回调给游戏
                                ArrayList<PaymentResult> tmpArray = new ArrayList<>();
                                for (PaymentResult result : receiptArrays)
                                {
                                    //补单只返回未发货的数据
                                    if (reissuePurchase && !result.shipped.equals("1"))
                                    {
                                        tmpArray.add(result);
                                        LogUtil.v("<verifyOrders> 添加补单数据：" + result.getId() + " | " + result.getOrderID());
                                    }

                                    // In normal mode every receipt is returned; any already
                                    // shipped has its status rewritten to "22" with a shipped
                                    // description.
                                    if (!reissuePurchase && result.shipped.equals("1") || !reissuePurchase)
                                    {
                                        // 已经发货
                                        if (result.shipped.equals("1"))
                                        {
                                            result.setStatus("22");
                                            result.setErrorDesc("该订单已发货");
                                        }

                                        LogUtil.v("<verifyOrders> 添加验单数据：" + result.getId() + " | " + result.getOrderID());
                                        tmpArray.add(result);
                                    }

                                    // Track ids are copied again and one response event is tracked
                                    // per receipt, whether or not the receipt was returned.
                                    if (paymentResult != null)
                                    {
                                        result.setSdk_payment_track_id(paymentResult.getSdk_payment_track_id());
                                    }
                                    else
                                    {
                                        result.setSdk_payment_track_id("");
                                    }
                                    if (reissuePurchase)
                                    {
                                        ThirdTrackUtil.getInstance().trackSuccessful("PayReissueResponse", result);
                                    }
                                    else
                                    {
                                        ThirdTrackUtil.getInstance().trackSuccessful("PayCheckResponse", result);
                                    }
                                }

                                // The sent event is tracked once, using the first returned
                                // receipt, and only in normal mode.
                                if (!reissuePurchase && tmpArray.size() > 0)
                                {
                                    ThirdTrackUtil.getInstance().trackSuccessful("PayCheckSent", tmpArray.get(0));
                                }

                                // In reissue mode this list can be empty when every order was
                                // already shipped; reissuePurchase then reports null.
                                reissueCallback.onOrderVerifyResult(tmpArray);

                                LogUtil.print("<verifyOrders> 订单验证完成：" + preOrderIds + " | mResponse.getBody() = " + mResponse.getBody());
                            }
                            catch (JSONException e)
                            {
                                // Parse errors mark every receipt "3" with ORDER_VERIFY_EXCEPTION,
                                // overwriting any per-item results set before the error.
                                e.printStackTrace();
                                String errorCode = PaymentStatusCode.ORDER_VERIFY_EXCEPTION + "";
                                verifyFailed(receiptArrays, errorCode, "验证订单Json解析异常", reissueCallback);
                            }
                        }
                        else
                        {
							// A 200 response with an empty body counts as a server-side verify
							// failure, status "3".
							String errorCode = PaymentStatusCode.ORDER_VERIFY_SERVER_ERROR + "";
							verifyFailed(receiptArrays, errorCode, "验证订单Body为空", reissueCallback);
                        }
                    }
                    else
                    {
                        LogUtil.v("<verifyOrders> 订单验证完成：" + preOrderIds + " | httpcode = " + code);

                        String errorDesc = "";
                        String errorCode = "";
                        // -101：客户端请求失败
                        if (FtHttpUtil.CLIENT_ERROR == code)
                        {
                            errorCode = PaymentStatusCode.CLIENT_REQUEST_ERROR + "";
                            errorDesc = "验证订单失败，请检查网络！";
                        }
                        else
                        {
                            errorCode = PaymentStatusCode.PRE_ORDER_SERVER_ERROR + "";
                            errorDesc = "验证订单失败，未知网络错误";
                        }
						if (reissuePurchase)
                        {
                            ThirdTrackUtil.getInstance().trackFailed("PayReissueResponse", paymentResult, errorCode, errorDesc);
                        }
                        else
                        {
                            ThirdTrackUtil.getInstance().trackFailed("PayCheckResponse", paymentResult, errorCode, errorDesc);
                        }
						verifyResult(receiptArrays, "4", errorCode, errorDesc, reissueCallback);
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.e("<verifyOrders> 验证订单失败，网络异常");

            // An exception while sending is also treated as retryable, status "4".
            verifyResult(receiptArrays, "4", "" + PaymentStatusCode.ORDER_VERIFY_EXCEPTION, "验证订单失败，网络异常", reissueCallback);
        }
    }
	
	/**
	 * Marks the whole batch as rejected, status "3".
	 */
	protected void verifyFailed(ArrayList<PaymentResult> pResultData, String errorCode, String errorMsg, ListVerifyCallback reissueCallback)
    {
	    verifyResult(pResultData, "3", errorCode, errorMsg, reissueCallback);
    }
	
	/**
	 * Gives every receipt the same status, code and message; null code or message becomes "". The
	 * callback runs before the sent event is tracked, and that event uses paymentResult in both
	 * normal and reissue mode. pResultData must be non-null.
	 */
	protected void verifyResult(ArrayList<PaymentResult> pResultData, String status, String errorCode, String errorMsg, ListVerifyCallback reissueCallback)
    {
        for (PaymentResult result : pResultData)
        {
            result.status = status;
            if (errorCode == null)
            {
                errorCode = "";
            }
            result.setErrorCode(errorCode);
            if (errorMsg == null)
            {
                errorMsg = "";
            }
            result.setErrorDesc(errorMsg);
        }

		reissueCallback.onOrderVerifyResult(pResultData);

		// 验单回调通知
		ThirdTrackUtil.getInstance().trackSuccessful("PayCheckSent", paymentResult);
    }

    /**
     * Registers the pre-order described by orderInfo. It returns true once the request has been
     * sent; the outcome arrives later through startPayFlow on success or onPayFailed otherwise. It
     * returns false without a request if there is no HTTP agency or if orderInfo or paymentResult
     * is unset, so callers must fill both first.
     */
    protected boolean orderRegist()
    {
        LogUtil.i("<orderRegist>");

        ThirdTrackUtil.getInstance().trackSuccessful("PayOrderRequest", paymentResult);

        if (FTPHttpAgency.getInstance() == null)
        {
            LogUtil.e("<orderRegist> http is null!");
            return false;
        }

        if (orderInfo != null && paymentResult != null)
        {
            FTPHttpAgency.getInstance().payOrderRegist(orderInfo, new IFtHttpCallBack()
            {
                @Override
                public void onResponse(int code, FtRequest mRequest, FtResponse mResponse, String mResponseString)
                {
                    ThirdTrackUtil.getInstance().trackSuccessful("PayOrderResponse", paymentResult);
                    LogUtil.v("<orderRegist> code = " + code + "\nrequest = " + mRequest + "\nresponse = " + mResponse);

                    if (code == 200)
                    {
                        String body = mResponse.getBody();
                        LogUtil.print("body=" + body);
                        if (!TextUtils.isEmpty(body))
                        {
                            try
                            {
                                JSONObject result = new JSONObject(body);

                                // Result "0" means the server accepted the pre-order.
                                String orderState = result.getString("result");
                                if ("0".equalsIgnoreCase(orderState))
                                {
                                    // 设置预订单ID
									String pOrderId = result.getString("id");
									orderInfo.setP_order_id(pOrderId);
									paymentResult.id = pOrderId;
									
									// 保存预订单至数据库
									orderInfo.save2db();
									// 上报埋点
                                    ThirdTrackUtil.getInstance().trackSuccessful("SdkPayOrderResponse", paymentResult);
									// 开始支付流程
                                    startPayFlow(activity, orderInfo.getProduct_id(), orderInfo.getProductType(), orderInfo.getPayload());
                                }
                                else
                                {
                                    String errorCode = result.getString("error_code");
                                    ThirdTrackUtil.getInstance().trackFailed("SdkPayOrderResponse", paymentResult, errorCode, "预订单失败，服务端错误码：" + errorCode);
                                    // The server code is reported as a payment failure, status
                                    // "2".
                                    onPayFailed(Integer.valueOf(errorCode), "预订单失败，服务端错误码：" + errorCode);
                                }
                            }
                            catch (JSONException e)
                            {
                                ThirdTrackUtil.getInstance().trackFailed("SdkPayOrderResponse", paymentResult, "", "预订单Json解析异常");
                                onPayFailed(PaymentStatusCode.PRE_ORDER_EXCEPTION, "预订单错误：Json解析异常");
                            }
                        }
                        else
                        {
                            ThirdTrackUtil.getInstance().trackFailed("SdkPayOrderResponse", paymentResult, "", "预订单错误：body未空");
                            onPayFailed(PaymentStatusCode.PRE_ORDER_SERVER_ERROR, "预订单错误：body未空");
                        }
                    }
                    else
                    {
						// Maps transport failures the same way verifyOrders does: client-side
						// errors become CLIENT_REQUEST_ERROR and anything else becomes
						// PRE_ORDER_SERVER_ERROR.
						String errorDesc = "";
						int errorCode = 0;
                        // -101：客户端请求失败
                        if (FtHttpUtil.CLIENT_ERROR == code)
                        {
                            errorCode = PaymentStatusCode.CLIENT_REQUEST_ERROR;
                            errorDesc = "预订单请求失败，请检查网络";
                        }
                        else
                        {
                            errorCode = PaymentStatusCode.PRE_ORDER_SERVER_ERROR;
                            errorDesc = "预订单请求失败，未知网络错误";
                        }
                        ThirdTrackUtil.getInstance().trackFailed("SdkPayOrderResponse", paymentResult, "", errorDesc);
                        onPayFailed(errorCode, errorDesc);
                    }
                }
            });
        }
        else
        {
            LogUtil.e("<orderRegist> order register no data");
            return false;
        }

        return true;
    }

    /**
     * Payment status "2" is failure and "9" is cancellation; getJsonArrayByFailedAndCancel reads
     * the same codes from stored orders and uploads them as fail and cancel.
     */
    protected void onPayFailed(int errorCode, String errorMsg)
    {
        onPayResult("2", errorCode, errorMsg);
    }

    protected void onPayCanceled(int errorCode, String errorMsg)
    {
        onPayResult("9", errorCode, errorMsg);
    }

    /**
     * Converts the int code to text for the private overload, which does the reporting.
     */
    protected void onPayResult(String status, int errorCode, String errorMsg)
    {
        onPayResult(status, String.valueOf(errorCode), errorMsg);
    }

    /**
     * Reports a pre-flight error to a callback with no shared state. It builds a new result,
     * delivers it as a payment result with status "2", then sets the same object to "3" and
     * delivers it as the verify result, both synchronously on the calling thread. A caller that
     * keeps the first reference will see status "3".
     */
    protected void onPayInitError(final int errorCode, final String errorMsg, String productId, String ext, PaymentCallback payCallback)
    {
        PaymentResult result = new PaymentResult();
        result.setExt(ext);
        result.setProductID(productId);
        result.setUserID(WELVIMEX.USER_ID);
        result.setStatus("2");
        result.setErrorCode("" + errorCode);
        result.setErrorDesc(errorMsg);
        payCallback.onPaymentResult(result);
        result.setStatus("3");
        payCallback.onOrderVerifyResult(result);
    }

    /**
     * Does nothing unless both payCallback and paymentResult are set. Success or failure tracking
     * is chosen by whether errorCode equals "1". When payCallback is the adapter from the public
     * pay, any status other than "1" also produces the caller's verify callback.
     */
    private void onPayResult(String status, String errorCode, String errorMsg)
    {
        LogUtil.i("<onPayResult> status = " + status + " | code=" + errorCode + " | msg = " + errorMsg);

        if (payCallback != null && paymentResult != null)
        {
            if ("1".equals(errorCode))
            {
                ThirdTrackUtil.getInstance().trackSuccessful("PayResultSent", paymentResult);
            }
            else
            {
                ThirdTrackUtil.getInstance().trackFailed("PayResultSent", paymentResult, errorCode, errorMsg);
            }
			
            paymentResult.setStatus(status);
            paymentResult.setErrorCode(errorCode);
            paymentResult.setErrorDesc(errorMsg);
			
            payCallback.onPaymentResult(paymentResult);
        }
    }

    /**
     * Marks the current purchase as a verify failure, status "3", and forwards it; nothing happens
     * when there is no current paymentResult.
     */
    protected void onVerifyFailed(int errorCode, String errorMsg)
    {
        if (paymentResult != null)
        {
            paymentResult.setStatus("3");
            paymentResult.setErrorCode(String.valueOf(errorCode));
            paymentResult.setErrorDesc(errorMsg);

            onVerifyFailed(paymentResult);
        }
    }

    /**
     * The parameter hides the field, so this overload reports whichever result it is given. The
     * log prints "" for null, but the callback is still invoked with the null.
     */
    protected void onVerifyFailed(PaymentResult paymentResult){
        LogUtil.i("<onVerifyFailed>");
        if(payCallback != null){
            LogUtil.i("<onVerifyFailed> PaymentResult = " + (paymentResult == null ? "" : paymentResult.toJSONObject().toString()));
            payCallback.onOrderVerifyResult(paymentResult);
        }
    }
	
    /**
     * Launches the channel's own purchase UI. orderRegist calls it only after the pre-order id is
     * set and the row is saved.
     */
    protected abstract void startPayFlow(Activity activity, String productId, int productType, String payload);

    /**
     * Tells the channel that a stored purchase is settled. It is called with the stored token and
     * type when the server reports an order shipped, rejected or in code 100003, and for each
     * order finishProduct consumes.
     */
    protected abstract void thirdPartyOrderFulfillment(String purchaseToken, String productType);

    /**
     * Synchronized so concurrent channel callbacks cannot both pass the isCallback check. It
     * delivers "1" or "0" once and tracks init with a short channel label taken from the runtime
     * subclass's simple name; any other subclass name gives "". Returning early while initCallback
     * is null leaves isCallback false, so a later call can still deliver.
     */
    public synchronized void callBackInitResult(boolean success, String extend)
    {
        if (initCallback == null)
        {
            LogUtil.e("<callBackInitResult> InitCallbackForUnity is null");
            return;
        }

        // 已经回调过
        if (isCallback)
        {
            LogUtil.v("<callBackInitResult> InitCallbackForUnity already callback , now is " + extend);
            return;
        }

        if (initCallback != null)
        {
            initCallback.onInitResult(success ? "1" : "0");

            isCallback = true;

            String sdkName = "";
            if (getClass().getSimpleName().equals("GooglePaySDK"))
            {
                sdkName = "google";
            }
            else if (getClass().getSimpleName().equals("HuaweiSDK"))
            {
                sdkName = "huawei";
            }
            else if (getClass().getSimpleName().equals("AmazonPaySDK"))
            {
                sdkName = "amazon";
            }

            ThirdTrackUtil.getInstance().trackInit(success, "", extend, sdkName);
        }
    }

    /**
     * Syncs only stored orders, uploading failed, cancelled and consumed ones.
     */
    public void updateStatusByDb()
    {
        updateStatusByDb(false, null);
    }

    /**
     * Uploads order statuses and deletes the rows the server acknowledges. isFinished true sends
     * the given orders as finished plus stored failed or cancelled orders; false uses
     * getJsonArrayByFailedAndCancel. It returns early without a context or while another upload is
     * in flight. WELVIMEX.appContext is set by the public pay.
     */
    public void updateStatusByDb(boolean isFinished, ArrayList<FtOrder> foFromVerify)
    {
        LogUtil.i("<updateStatusByDb>");
        if (WELVIMEX.appContext == null)
        {
            LogUtil.e("<updateStatusByDb> Context is null!");
            return;
        }

        if(isConnect)
        {
            return ;
        }

        isConnect = true;

        JSONArray updateOrders = null;
        if (isFinished)
        {
            updateOrders = getJsonArrayAll(foFromVerify);
        }
        else
        {
            updateOrders = getJsonArrayByFailedAndCancel();
        }

        // 没有订单信息可同步
        if (updateOrders.length() == 0)
        {
            isConnect = false;
            LogUtil.v("<updateStatusByDb> 没有订单信息可同步状态");
            return;
        }

        try
        {
            ThirdTrackUtil.getInstance().track("SdkPayBuyUpdateOrder",true, "", "", paymentResult, new JSONObject().put("updateOrder",updateOrders).toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The guard is cleared on any response code. Only a 200 response leads to deletions; other
        // codes leave the rows for the next sync.
        FTPHttpAgency.getInstance().updateStatus(updateOrders, new IFtHttpCallBack() {
            @Override
            public void onResponse(int code, FtRequest request, FtResponse response, String responseString) {
                isConnect = false;
                LogUtil.v("<updateStatusByDb> code = " + code + "\nrequest = " + request + "\nresponse = " + response);
                if (code == 200)
                {
                    deleteOrder(response.getBody());
                }
                else
                {
                    ThirdTrackUtil.getInstance().trackFailed("SdkPayBuyUpdateOrder", paymentResult, code + "", "");
                }
            }
        });
    }

    /**
     * Each entry is {"status", "order_id" (the pre-order id), "user_id" ("" when empty)}. Finished
     * orders from the caller come first, then stored orders for the current user with status "2"
     * (fail) or "9" (cancel). A JSON error stops building and returns what has been built so far.
     */
    private JSONArray getJsonArrayAll(ArrayList<FtOrder> tmpFoFromVerify)
    {
        String userId = WELVIMEX.USER_ID;
        ArrayList<FtOrder> orderData = FTPDBUtil.getInstance().selectOrderByUserId(userId);
        JSONArray updateOrders = new JSONArray();
        try
        {
            // 正常验证成功
            if (tmpFoFromVerify != null && tmpFoFromVerify.size() > 0)
            {
                for (FtOrder order : tmpFoFromVerify)
                {
                    JSONObject updateJson = new JSONObject();
                    updateJson.put("status", FTPConstant.PayStatus.finish.name());
                    updateJson.put("order_id", order.getP_order_id());
                    updateJson.put("user_id", TextUtils.isEmpty(order.getUser_id())?"":order.getUser_id());
                    updateOrders.put(updateJson);
                }
            }

            // 失败和取消的订单
            for (FtOrder order : orderData)
            {
                if ("2".equalsIgnoreCase(order.getStatus()) || "9".equalsIgnoreCase(order.getStatus()))
                {
                    JSONObject updateJson = new JSONObject();
                    if ("2".equalsIgnoreCase(order.getStatus()))
                    {
                        updateJson.put("status", FTPConstant.PayStatus.fail.name());
                    }
                    else if ("9".equalsIgnoreCase(order.getStatus()))
                    {
                        updateJson.put("status", FTPConstant.PayStatus.cancel.name());
                    }
                    updateJson.put("order_id", order.getP_order_id());
                    updateJson.put("user_id", TextUtils.isEmpty(order.getUser_id())?"":order.getUser_id());
                    updateOrders.put(updateJson);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return updateOrders;
    }

    /**
     * Scans the current user's stored orders. Status "6" rows are deleted at once without upload;
     * "21" is sent as finish, "2" as fail and "9" as cancel; all others are skipped. Example: rows
     * with statuses 6, 21 and 1 give one deletion, one finish entry and nothing for the third.
     */
    private JSONArray getJsonArrayByFailedAndCancel()
    {
        String userId = WELVIMEX.USER_ID;
        ArrayList<FtOrder> orderData = FTPDBUtil.getInstance().selectOrderByUserId(userId);
        JSONArray updateOrders = new JSONArray();

        try
        {
            for (FtOrder order : orderData)
            {
                // 状态为6的订单直接删除，不用上传
                if ("6".equalsIgnoreCase(order.getStatus()))
                {
                    FTPDBUtil.getInstance().deletePOrderById(order.getP_order_id());
                    continue;
                }

                if ("2".equalsIgnoreCase(order.getStatus()) || "9".equalsIgnoreCase(order.getStatus()) ||
                        "21".equalsIgnoreCase(order.getStatus()))
                {
                    JSONObject jRechargeOrder = new JSONObject();

                    // 已消耗的订单
                    if ("21".equalsIgnoreCase(order.getStatus()))
                    {
                        jRechargeOrder.put("status",FTPConstant.PayStatus.finish.name());
                    }
                    else if ("2".equalsIgnoreCase(order.getStatus()))
                    {
                        jRechargeOrder.put("status",FTPConstant.PayStatus.fail.name());
                    }
                    else if ("9".equalsIgnoreCase(order.getStatus()))
                    {
                        jRechargeOrder.put("status",FTPConstant.PayStatus.cancel.name());
                    }
                    else if ("21".equalsIgnoreCase(order.getStatus()))
                    {
                        jRechargeOrder.put("status",FTPConstant.PayStatus.finish.name());
                    }
                    jRechargeOrder.put("order_id",order.getP_order_id());
                    jRechargeOrder.put("user_id", TextUtils.isEmpty(order.getUser_id())?"":order.getUser_id());
                    updateOrders.put(jRechargeOrder);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return updateOrders;
    }

    /**
     * Expects {"status": true, "orders": [...]}. getString returns the array's JSON text, which is
     * parsed again, and each element is parsed again to read its order_id. Only rows the server
     * lists are deleted. Any exception is swallowed, so rows not yet deleted wait for the next
     * sync.
     */
    private void deleteOrder(String body)
    {
        try
        {
            JSONObject resultJson = new JSONObject(body);
            boolean status = resultJson.getBoolean("status");
            if (status)
            {
                String orders = resultJson.getString("orders");
                JSONArray orderArray = new JSONArray(orders);

                try
                {
                    ThirdTrackUtil.getInstance().track("SdkPayBuyUpdateOrder", true, "", "", paymentResult, new JSONObject().put("deleLocalOrder", orderArray).toString());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                for (int i = 0;i < orderArray.length();i++)
                {
                    JSONObject orderJson = new JSONObject(orderArray.getString(i));
                    String p_order_id = orderJson.getString("order_id");
                    //将在数据库中删除该订单
                    FTPDBUtil.getInstance().deletePOrderById(p_order_id);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Public entry point for a purchase. Checks run in this order: a null callback returns
     * silently; no init and a null activity give INIT_ERROR; an empty user id gives ERROR_USERID.
     * Each error produces two synchronous callbacks through onPayInitError. Otherwise the
     * IabCallBack overload runs on the UI thread with an adapter that sends results back on the UI
     * thread.
     */
    @Override
    public void pay(final Activity activity, final String productId, final String productType, final int price, final String ext, final PaymentCallback payCallback)
    {
        LogUtil.i("<pay>"
                + "\nActivity:" + (activity == null ? "null" : activity.getLocalClassName())
                + "\n用户ID:" + WELVIMEX.getUserId()
                + "\n商品ID:" + productId
                + "\n商品类型:" + productType
                + "\n商品定价:" + price
                + "\n透传数据:" + ext
                + "\nPaymentCallback:" + payCallback);

        //判断payCallback是否为null
        if (payCallback == null)
        {
            return;
        }

        //检查初始化是否完成
        if (!isInit())
        {
            LogUtil.sendMessageReceiver("<pay>: 必须先进行初始化");
            onPayInitError(PaymentStatusCode.INIT_ERROR, "WELVIMEX not init." ,productId, ext, payCallback);
            return;
        }

        //检查调用支付方法传入的Activity是否为null
        if (activity == null)
        {
            onPayInitError(PaymentStatusCode.INIT_ERROR, "WELVIMEX pay param activity is null." ,productId, ext, payCallback);
            return;
        }

        //检查是否设置了用户id
        if (TextUtils.isEmpty(WELVIMEX.getUserId()))
        {
            onPayInitError(PaymentStatusCode.ERROR_USERID, "userId is null" ,productId, ext, payCallback);
            return;
        }

        // Every pay call replaces the global context with its activity; updateStatusByDb refuses
        // to run while that context is null.
        WELVIMEX.appContext = activity;


        // 调用支付流程
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 调用AFTSDK的支付，实现IabCallBack接口，收到AFTSDK的结果后回调给游戏层
                pay(activity, productId, productType, price, ext, new IabCallBack()
                {
                    @Override
                    public void onPaymentResult(final PaymentResult paymentResult)
                    {
                        // A null result is dropped. A non-null result goes to the caller on the UI
                        // thread, and any status other than "1" is also sent as the final verify
                        // result right away, because only status "1" proceeds to server
                        // verification.
                        if (paymentResult == null)
                        {
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
								// 回调
								if (payCallback != null)
                                {
                                    payCallback.onPaymentResult(paymentResult);
                                }
                            }
                        });

                        if (!"1".equalsIgnoreCase(paymentResult.getStatus()))
                        {
                            onOrderVerifyResult(paymentResult);
                        }
                    }

                    @Override
                    public void onOrderVerifyResult(final PaymentResult payResult)
                    {
                        if (payResult == null)
                        {
                            return;
                        }

                        // Runs on the calling thread before the UI-thread dispatch, so the caller
                        // receives the object after this call has run on it.
                        payResult.secondCheck();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
								// 回调
								if (payCallback != null)
                                {
                                    payCallback.onOrderVerifyResult(payResult);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * String-callback variant: each result is sent as its JSON text. The wrapper passed inward is
     * never null, so the inner null check does not apply to payCallback.
     */
    @Override
    public void pay(final Activity activity, final String productId, final String productType, final int price, String ext, final PaymentCallbackForUnity payCallback)
    {
        LogUtil.i("<pay><unity>");
        pay(activity, productId, productType, price, ext, new PaymentCallback()
        {
            @Override
            public void onPaymentResult(PaymentResult paymentResult)
            {
                payCallback.onPaymentResult(paymentResult.toJSONObject().toString());
            }

            @Override
            public void onOrderVerifyResult(PaymentResult receiptData)
            {
                payCallback.onOrderVerifyResult(receiptData.toJSONObject().toString());
            }
        });
    }

    @Override
    public void getProductItemsInfo(Activity activity, List<String> productIds, List<String> productTypes, GetProductsCallback callback) {

    }

    /**
     * Parses the two JSON list strings into lists and delegates to the list-based overload, with
     * an adapter that turns the product map back into JSON text on the UI thread.
     */
    @Override
    public void getProductItemsInfo(final Activity activity, String productsJson, String productTypeJson, GetProductsCallbackForUnity unity)
    {
        LogUtil.i("<getProductItemsInfo><unity>");

        getProductItemsInfo(activity, JSONUtil.convertUnityJsonList(productsJson),
                JSONUtil.convertUnityJsonList(productTypeJson), new UnityConvertGetProductsCallback(activity, unity, "获取所有商品"));
    }

    @Override
    public void getProductItems(Activity activity, List<String> productIds, String type, GetProductsCallback callback) {

    }

    @Override
    public void getProductItems(final Activity activity, String itemSkuJson, String type, GetProductsCallbackForUnity unity)
    {
        LogUtil.i("<getProductItems><unity>");

        // The label passed in includes the product type and is used only in log lines.
        getProductItems(activity, JSONUtil.convertUnityJsonList(itemSkuJson), type, new UnityConvertGetProductsCallback(activity, unity,"获取" + type + "商品"));
    }

    @Override
    public void getSubsOrdersInAccount(Activity activity, GetSubsOrdersCallbackForUnity unity) {

    }

    /**
     * Adapter that turns a product map into {"keys": [...], "values": [...]}, where index i of
     * keys names the product at index i of values. Every outcome reaches the string callback on
     * the stored activity's UI thread; a null map or any exception while building gives onFailed.
     */
    class UnityConvertGetProductsCallback implements GetProductsCallback
    {
        private Activity activity;
        private GetProductsCallbackForUnity productCallback;

        public UnityConvertGetProductsCallback(Activity activity, GetProductsCallbackForUnity callback)
        {
            this.activity = activity;
            this.productCallback = callback;
        }

        public UnityConvertGetProductsCallback(Activity activity, GetProductsCallbackForUnity callback, String name)
        {
            this.activity = activity;
            this.productCallback = callback;
            this.name = name;
        }

        /**
         * A field initializer runs before any constructor body, so the three-argument
         * constructor's assignment replaces this default; the two-argument one keeps "".
         */
        private String name = "";

        @Override
        public void onProductsInfo(Map<String, PayProduct> data)
        {
            try
            {
                if (data == null)
                {
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run()
                        {
                            productCallback.onFailed();
                        }
                    });
                    return ;
                }
                final JSONObject jsonObject = new JSONObject();
                final JSONArray keyJsonArray = new JSONArray();
                final JSONArray dataJsonArray = new JSONArray();
                for (Map.Entry<String, PayProduct> entry : data.entrySet())
                {
                    // Entries with an empty key or a null product are skipped in both arrays,
                    // which keeps them aligned. Example: {"a": p1, "": p2} gives keys ["a"] and
                    // values [p1's JSON].
                    if (TextUtils.isEmpty(entry.getKey()) || entry.getValue() == null) continue;

                    keyJsonArray.put(entry.getKey());
                    dataJsonArray.put(entry.getValue().getJSONObject());
                }
                jsonObject.put("keys", keyJsonArray);
                jsonObject.put("values", dataJsonArray);

                LogUtil.print(name + "成功" + jsonObject.toString());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        productCallback.onProductsInfo(jsonObject.toString());
                    }
                });
            }
            catch (Exception ex)
            {
                LogUtil.e(name + " onProductsInfo 回调后出现异常！");
                ex.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        productCallback.onFailed();
                    }
                });
            }
        }

        @Override
        public void onFailed()
        {
            try
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        productCallback.onFailed();
                    }
                });
            }
            catch (Exception e)
            {
                LogUtil.e(name + " onFailed 回调后出现异常！");
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-verifies stored purchases that were never confirmed shipped. Every failed precheck
     * reports null: no init, a null activity, a reissue already running, or an empty user id; a
     * null callback returns silently. Only receipts the server did not mark shipped are delivered,
     * on the UI thread.
     */
    @Override
    public void reissuePurchase(final Activity activity, final ReissueCallback reissueCallback)
    {
        LogUtil.i("<reissuePurchase>");
        ThirdTrackUtil.getInstance().trackSuccessful("PayReissueBegin", null);

        if (reissueCallback == null)
        {
            return;
        }

        if (!isInit())
        {
            LogUtil.sendMessageReceiver("<reissuePurchase> 必须先进行初始化");
            reissueCallback.onReissueVerifyResult(null);
            return;
        }

        if (activity == null)
        {
            reissueCallback.onReissueVerifyResult(null);
            return;
        }

        // The lock is static, so one reissue runs at a time across all instances. It is cleared
        // only inside the verifyOrders callback.
        if (reissueIsLock)
        {
            LogUtil.sendMessageReceiver("<reissuePurchase> 补单进行中，不能重复进行补单");
            reissueCallback.onReissueVerifyResult(null);
            return;
        }

        //如果用户id为空不进行补单
        if (TextUtils.isEmpty(WELVIMEX.USER_ID))
        {
            LogUtil.sendMessageReceiver("<reissuePurchase> userId is null" );
            reissueCallback.onReissueVerifyResult(null);
            return;
        }

        reissueIsLock = true;

        // 先查询是否有补单数据
        ThirdTrackUtil.getInstance().trackSuccessful("PayReissueLocal", null);
        // The filter below does not compare each row's user id with the current user.
        ArrayList<FtOrder> dbOrderItems = FTPDBUtil.getInstance().selectOrder();
        final ArrayList<PaymentResult> missReceipts = new ArrayList<>();

        PaymentResult pData = null;
        for (FtOrder foItem : dbOrderItems)
        {
            // Rows qualify with status "1" or "0" and non-empty channel order id and token. On
            // platform code 3 the alternate user id must also be present. Example: on code 3, a
            // row with status "0", order id and token but no alternate user id is skipped.
            if (("1".equalsIgnoreCase(foItem.getStatus())
                    || "0".equalsIgnoreCase(foItem.getStatus()))
                    && !TextUtils.isEmpty(foItem.getC_order_id())
                    && !TextUtils.isEmpty(foItem.getC_token())
					&& ((3 == getPlatformCode() && !TextUtils.isEmpty(foItem.getAmazonUserId())) || 3 != getPlatformCode()))
            {
                pData = new PaymentResult();
                pData.setId(foItem.getP_order_id());
                pData.setExt(foItem.getPayload());
                pData.setProductID(foItem.getProduct_id());
                pData.setPrice(foItem.getPrice());
                pData.setStatus(foItem.getStatus());
                pData.setUserID(foItem.getUser_id());
                pData.setOrderID(foItem.getC_order_id());
                pData.setCurrency(foItem.getCurrency_code());
                pData.setGooglePurchaseToken(foItem.getC_token());
                pData.setAmazonUserId(foItem.getAmazonUserId() == null ? "" : foItem.getAmazonUserId());
                pData.setProductType(foItem.getType());
                missReceipts.add(pData);
            }
        }

        // With no qualifying rows, verifyOrders calls back synchronously with the empty list,
        // which releases the lock and reports null before this method returns.
        verifyOrders(missReceipts, new ListVerifyCallback()
        {
            @Override
            public void onOrderVerifyResult(final ArrayList<PaymentResult> receiptArrays)
            {
                reissueIsLock = false;
                if (receiptArrays == null || receiptArrays.isEmpty())
                {
                    LogUtil.sendMessageReceiver("<reissuePurchase> 沒有漏单需要验证.");
                    reissueCallback.onReissueVerifyResult(null);
                    return ;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            reissueCallback.onReissueVerifyResult(receiptArrays);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, true);

    }

    @Override
    public void reissuePurchase(Activity activity, final ReissueCallbackForUnity reissueCallback)
    {
        LogUtil.i("<reissuePurchase><unity>");
        // The list is sent as {"target": [...]} and delivered on whatever thread the inner
        // callback uses; for successful results that is the UI thread.
        reissuePurchase(activity, new ReissueCallback() {
            @Override
            public void onReissueVerifyResult(ArrayList<PaymentResult> paymentResults) {
                JSONArray jsonArray = JSONUtil.list2JSONArray(paymentResults);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("target", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                reissueCallback.onReissueVerifyResult(jsonObject.toString());
            }
        });
    }

    /**
     * Fetches subscription orders for the current user. A missing init reports "-999" and an empty
     * user id reports ERROR_USERID. The HTTP agency then reports to subsCallback directly, with
     * the platform code sent as text.
     */
    @Override
    public void getSubsOrders(final Activity activity, final GetSubsOrdersCallbackForUnity subsCallback)
    {
        LogUtil.i("<getSubsOrders>");

        if (subsCallback == null)
        {
            return;
        }

        // 初始化是否正常
        if (!isInit())
        {
            LogUtil.e("<getSubsOrders> 渠道SDK未初始化！");
            subsCallback.onFailed("-999");
            return;
        }

        // 用户id是否正常
        if (TextUtils.isEmpty(WELVIMEX.USER_ID))
        {
            LogUtil.e("<getSubsOrders> 用户id不能为空！");
            subsCallback.onFailed(PaymentStatusCode.ERROR_USERID + "");
            return;
        }

        FTPHttpAgency.getInstance().getSubsOrders(getPlatformCode()+"",subsCallback);
    }

	/**
	 * An empty id is ignored. The tracker gets the new id before the event below is sent, and the
	 * global id changes last.
	 */
	@Override
    public void updateUserId(String userId){
		LogUtil.i("<updateUserId> userId = " + userId);
		
		if (TextUtils.isEmpty(userId))
        {
            return;
        }

        ThirdTrackUtil.getInstance().updateUserId(userId);
        // This event records WELVIMEX.USER_ID before it is replaced, which means the previous user
        // id. An empty userId changes nothing.
        ThirdTrackUtil.getInstance().track("SdkPayUpdateUserId", true, "", "", null, WELVIMEX.USER_ID);

        WELVIMEX.USER_ID = userId;
		
    }

    /**
     * Consumes stored orders for productId that have status "1" or "0". Each is set to "21",
     * tracked, and fulfilled with the channel. Without server notice each row is deleted at once.
     * With server notice the rows stay "21" and updateStatusByDb(true, ...) uploads them as
     * finished, deleting whatever the server acknowledges; rows left "21" are picked up later by
     * the no-argument sync.
     */
    @Override
    public void finishProduct(String productId, boolean isNotifyServer)
    {
        LogUtil.i("<finishProduct> productId = " + productId +" | isNotifyServer = " + isNotifyServer);

        // 初始化是否正常
        if (!isInit())
        {
            LogUtil.e("<getSubsOrders> 渠道SDK未初始化！");
            return;
        }

        //检查输入的商品productId是否为空
        if (TextUtils.isEmpty(productId)){
            LogUtil.e("<finishProduct> finishProduct error because productId is null");
            return;
        }

        //发送埋点统计
        ThirdTrackUtil.getInstance().trackSuccessful("SdkPayClientFinish", paymentResult);

        //通过商品productId查询订单
        ArrayList<FtOrder> dbOrderItems = FTPDBUtil.getInstance().selectOrderByProductId(productId);
        ArrayList<FtOrder> finishedOrders = new ArrayList<>();
        if (dbOrderItems == null || dbOrderItems.size() == 0) {
            LogUtil.i("<finishProduct> 没有可消耗的订单");
            return;
        }

        for (FtOrder item : dbOrderItems) {
            // 如果不是支付成功或验证成功的订单，则不做处理
            if (!item.getStatus().equals("1")
                    && !item.getStatus().equals("0")) {
                continue;
            }

            LogUtil.i("<finishProduct> 查找到用户id'" + item.getUser_id() + "'的'支付成功'和'验证成功'的订单 : 预订单号 = " + item.getP_order_id() + " | 三方订单号 = " + item.getC_order_id() + " | 商品类型 = " + item.getType());

            // 更新到已消耗状态
            FTPDBUtil.getInstance().updateOrderByPOrderId(item.getP_order_id(), "21");

            finishedOrders.add(item);

            ThirdTrackUtil.getInstance().trackSuccessful("PayEnd", paymentResult);

            // 三方订单核销通知
            thirdPartyOrderFulfillment(item.getC_token(), item.getType());

            if (!isNotifyServer)
            {
                FTPDBUtil.getInstance().deletePOrderById(item.getP_order_id());
            }
        }

        // 上报服务器
        if (isNotifyServer)
        {
            // 上报系列订单发货状态到FTP服务器，同步服务端状态
            updateStatusByDb(isNotifyServer, finishedOrders);
        }
    }


	/**
	 * The platform name appears only in log lines here.
	 */
	public abstract String getPlatform(); 

	/**
	 * Sent to the server as decimal text for verification and subscription queries; the value 3
	 * also tightens the reissue filter.
	 */
	public abstract int getPlatformCode();

    /**
     * Read by isInit(); nothing in this class assigns it, so it stays false until a subclass sets
     * it.
     */
    protected boolean isInit;
    /**
     * Set by init and by the IabCallBack pay overload; orderRegist passes it to startPayFlow.
     */
    protected Activity activity;
    /**
     * Receives payment and verify results from onPayResult, onVerifyFailed and verifyPurchase;
     * after a public pay it holds that call's adapter.
     */
    protected IabCallBack payCallback;
    /**
     * The pre-order being registered; orderRegist writes its pre-order id and saves it, and
     * startPayFlow takes its product fields.
     */
    protected FtOrder orderInfo;
    /**
     * The current purchase's result. A new purchase replaces it, and verifyOrders, verifyResult,
     * tracking and onPayResult all read it, including during reissues.
     */
    protected PaymentResult paymentResult;
    /**
     * Static reissue lock set by reissuePurchase and cleared in its verify callback.
     */
    private static boolean reissueIsLock = false;
}
