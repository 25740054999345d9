/*
 * Robolectric tests of the purchase path through GooglePaySDK. They cover init picking up
 * unfinished purchases, product lookup, a signed purchase checked on the client and verified by
 * the server, and refusals before any order. They also cover user cancel, loss of the billing
 * service, bad signatures, direct verifyOrders calls, an owned subscription and the reuse of an
 * unconsumed purchase. Results are checked as Recorder JSON snapshots (status and errorCode), as
 * server order records and as local rows. Purchases set up with payNextWith(sign) succeed; without
 * it the purchase ends cancelled, as userCancelIsStoredAsCancelledAndSynced asserts.
 */
package com.welvimex.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStandIn;
import com.welvimex.www.callbacks.GetProductsCallback;
import com.welvimex.www.callbacks.GetProductsCallbackForUnity;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.logical.PaymentStatusCode;
import com.welvimex.www.models.FtOrder;
import com.welvimex.www.models.PayProduct;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends PaySdkTestSupport {

    private static List<FtOrder> orders() {
        return FTPDBUtil.getInstance().selectOrder();
    }

    private static void assertResult(JSONObject result, String status, int errorCode) throws Exception {
        // The whole JSON is the failure message, so a mismatch shows every field; errorCode is
        // compared as a string.
        assertEquals(result.toString(), status, result.getString("status"));
        assertEquals(result.toString(), String.valueOf(errorCode), result.getString("errorCode"));
    }

    @Test
    public void initStoresUnfinishedPurchasesAndAnswersOnce() throws Exception {
        // An unacknowledged in-app purchase and an acknowledged subscription are owned before init
        // runs.
        BillingStandIn.addOwnedPurchase(BillingClient.SkuType.INAPP, purchase("gem_100", "P7,player-1", false));
        BillingStandIn.addOwnedPurchase(BillingClient.SkuType.SUBS, purchase("vip_month", "P8,player-1", true));

        initResults.clear();
        restartApp();
        // restartApp has already called init; the second call must not answer again, so
        // initResults holds a single "1".
        WELVIMEX.init(activity, initResults::add);
        idle();

        assertEquals(Arrays.asList("1"), initResults);
        // Only the unacknowledged in-app purchase is stored. Its row takes P7 and player-1 from
        // the account id "P7,player-1", status "1" and the purchase token.
        assertEquals(1, orders().size());
        FtOrder missed = orders().get(0);
        assertEquals("P7", missed.getP_order_id());
        assertEquals("player-1", missed.getUser_id());
        assertEquals("1", missed.getStatus());
        assertEquals("token-gem_100", missed.getC_token());
    }

    @Test
    public void productDetailsComeFromTheStoreCatalog() throws Exception {
        final List<Map<String, PayProduct>> both = new ArrayList<>();
        // The empty string and null ids are ignored, so the map has two entries, one per real
        // product.
        sdk.getProductItemsInfo(activity, new ArrayList<>(Arrays.asList("gem_100", "", null)), new ArrayList<>(Arrays.asList("vip_month")),
                new GetProductsCallback() {
                    @Override
                    public void onProductsInfo(Map<String, PayProduct> data) {
                        both.add(data);
                    }

                    @Override
                    public void onFailed() {
                    }
                });
        final List<String> unity = new ArrayList<>();
        // With type "subs", only vip_month is returned, even though gem_100 is also requested.
        sdk.getProductItems(activity, "[\"vip_month\",\"gem_100\"]", "subs", new GetProductsCallbackForUnity() {
            @Override
            public void onProductsInfo(String productsJson) {
                unity.add(productsJson);
            }

            @Override
            public void onFailed() {
                unity.add("failed");
            }
        });
        await(() -> both.size() == 1 && unity.size() == 1);

        assertEquals(2, both.get(0).size());
        JSONObject gem = both.get(0).get("gem_100").getJSONObject();
        // The price comes from the micros: 990000 / 1000000 = 0.99. currencySymbol holds the
        // store's formatted price string.
        assertEquals("0.99", gem.getString("price"));
        assertEquals("$0.99", gem.getString("currencySymbol"));
        assertEquals("4.99", both.get(0).get("vip_month").getJSONObject().getString("price"));
        JSONObject subs = new JSONObject(unity.get(0));
        assertEquals("[\"vip_month\"]", subs.getJSONArray("keys").toString());
        assertEquals("VIP", subs.getJSONArray("values").getJSONObject(0).getString("title"));
    }

    @Test
    public void paidPurchaseIsCheckedAndVerifiedByTheServer() throws Exception {
        sdk.updateUserId("player-1");
        BillingStandIn.payNextWith(PaySdkTestSupport::sign);

        Recorder recorder = pay("gem_100", "1", "note");

        // Payment success has status "1" and verification success has status "0".
        assertResult(recorder.payments.get(0), "1", PaymentStatusCode.PAYMENT_SUCCESS);
        assertResult(recorder.verifications.get(0), "0", PaymentStatusCode.ORDER_VERIFY_SUCCESS);
        JSONObject verified = recorder.verifications.get(0);
        assertEquals("gem_100", verified.getString("productID"));
        assertEquals("note", verified.getString("ext"));
        // 99 is the price passed by the pay helper, and "note" is the ext passed here.
        assertEquals(99, verified.getInt("price"));
        assertEquals("0", verified.getString("shipped"));
        String preOrderId = verified.getString("id");
        assertEquals("verified", server.order(preOrderId).state);
        // The server keeps the same purchase token the client reported, and the local row stores
        // the store order id as its c_order_id.
        assertEquals(verified.getString("googlePurchaseToken"), server.order(preOrderId).token);
        FtOrder local = FTPDBUtil.getInstance().selectOrderByPOrderId(preOrderId);
        assertEquals("0", local.getStatus());
        assertEquals(verified.getString("orderID"), local.getC_order_id());
    }

    @Test
    public void payChecksRefuseBeforeAnyOrder() throws Exception {
        Recorder noUser = new Recorder();
        sdk.pay(activity, "gem_100", "1", 99, "", noUser);
        // Without a user id both callbacks come at once, with no await, and no order is made.
        assertResult(noUser.payments.get(0), "2", PaymentStatusCode.ERROR_USERID);
        assertResult(noUser.verifications.get(0), "3", PaymentStatusCode.ERROR_USERID);

        sdk.updateUserId("player-1");
        Recorder first = new Recorder();
        sdk.pay(activity, "gem_100", "1", 99, "", first);
        Recorder second = new Recorder();
        sdk.pay(activity, "gem_100", "1", 99, "", second);
        // A second pay while the first is running is refused at once. The first was given no
        // payNextWith, so the server ends up with it marked "cancel".
        assertResult(second.payments.get(0), "2", PaymentStatusCode.INAPP_INPROGRESS_ERROR);
        await(() -> server.orders().values().stream().anyMatch(order -> "cancel".equals(order.state)));

        Recorder longExt = new Recorder();
        // An ext of 65 "x" characters is refused with ERROR_EXT, and no pay is left in progress.
        sdk.pay(activity, "vip_month", "2", 499, new String(new char[65]).replace('\0', 'x'), longExt);
        assertResult(longExt.payments.get(0), "2", PaymentStatusCode.ERROR_EXT);
        assertEquals("vip_month", longExt.payments.get(0).getString("productID"));
        assertTrue(!sdk.inPurchasing());
        // The count stays at 1, the first order, so the ext check makes no server order.
        assertEquals(1, server.orders().size());

        Recorder notInStore = pay("not_in_store", "1", "");
        assertResult(notInStore.payments.get(0), "2", PaymentStatusCode.INVENTORY_SKU_NOTFOUND);
        // An unknown product fails with INVENTORY_SKU_NOTFOUND and adds no server order.
        assertEquals(1, server.orders().size());

        setNotInit();
        Recorder notInit = new Recorder();
        sdk.pay(activity, "gem_100", "1", 99, "", notInit);
        // With isInit cleared through reflection, pay fails with INIT_ERROR.
        assertResult(notInit.payments.get(0), "2", PaymentStatusCode.INIT_ERROR);
    }

    private void setNotInit() throws Exception {
        java.lang.reflect.Field isInit = com.welvimex.www.logical.AFtPaySDK.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(sdk, false);
    }

    @Test
    public void userCancelIsStoredAsCancelledAndSynced() throws Exception {
        sdk.updateUserId("player-1");

        Recorder recorder = pay("gem_100", "1", "");

        // Without payNextWith the purchase ends cancelled, with status "9" in both callbacks.
        assertResult(recorder.payments.get(0), "9", PaymentStatusCode.PAYMENT_CANCEL);
        assertResult(recorder.verifications.get(0), "9", PaymentStatusCode.PAYMENT_CANCEL);
        String preOrderId = recorder.payments.get(0).getString("id");
        await(() -> "cancel".equals(server.order(preOrderId).state));
        // The cancel is synced to the server and the local row is then deleted.
        await(() -> orders().isEmpty());
        assertTrue(!sdk.inPurchasing());
    }

    @Test
    public void billingServiceLostBeforeTheLaunchFailsAndEndsThePay() throws Exception {
        sdk.updateUserId("player-1");
        Recorder lost = new Recorder();
        sdk.pay(activity, "gem_100", "1", 99, "", lost);
        // the product is already found; the service goes before the purchase screen opens
        BillingStandIn.setServiceDown(true);
        await(() -> !lost.verifications.isEmpty());

        assertResult(lost.payments.get(0), "2", PaymentStatusCode.PAYMENT_FAILED);
        // The order was already registered, so one server order exists even though the pay failed.
        assertEquals(1, server.orders().size());
        assertTrue(!sdk.inPurchasing());
    }

    @Test
    public void badSignatureFailsThePayment() throws Exception {
        sdk.updateUserId("player-1");
        // The signature covers altered data, so the client check fails with the purchase JSON
        // unchanged.
        BillingStandIn.payNextWith(json -> sign(json + "tampered"));

        Recorder recorder = pay("gem_100", "1", "");

        assertResult(recorder.payments.get(0), "2", PaymentStatusCode.ORDER_VERIFY_SIGNATURE_ERROR);
        assertTrue(!sdk.inPurchasing());
        String preOrderId = recorder.payments.get(0).getString("id");
        await(() -> "fail".equals(server.order(preOrderId).state) && orders().isEmpty());
        // The server marks the order "fail" and has an empty token, so the rejected token was
        // never sent.
        assertEquals("", server.order(preOrderId).token);
    }

    @Test
    public void serverVerificationAnswersSetTheStatus() throws Exception {
        sdk.updateUserId("player-1");
        BillingStandIn.payNextWith(PaySdkTestSupport::sign);
        String paidId = pay("gem_100", "1", "").verifications.get(0).getString("id");
        String token = server.order(paidId).token;

        // Hand-built receipts for verifyOrders, with an unknown id and a known id without a token.
        PaymentResult unknown = receipt("P404", "player-1", "t-1");
        PaymentResult noToken = receipt(paidId, "player-1", "");
        // Both receipts come back in one list, with statuses "3" and "4" and their error codes,
        // and the verified local row stays at "0".
        assertEquals(2, verify(unknown, noToken).size());
        assertEquals("3", unknown.status);
        assertEquals("100001", unknown.errorCode);
        assertEquals("4", noToken.status);
        assertEquals("100002", noToken.errorCode);
        assertEquals("0", FTPDBUtil.getInstance().selectOrderByPOrderId(paidId).getStatus());

        PaymentResult shipped = receipt(paidId, "player-1", token);
        verify(shipped);
        // A receipt with the matching token gets status "22", and its row is deleted. The purchase
        // is then consumed, so the store no longer lists it.
        assertEquals("22", shipped.status);
        assertNull(FTPDBUtil.getInstance().selectOrderByPOrderId(paidId));
        await(() -> sdkOwns(BillingClient.SkuType.INAPP) == 0);

        PaymentResult noUser = receipt(paidId, "", token);
        verify(noUser);
        // An empty user id fails with status "3" and its own error code, even for a known id and
        // token.
        assertEquals("3", noUser.status);
        assertEquals("200001", noUser.errorCode);
    }

    private int sdkOwns(String skuType) {
        // Counts the purchases the store still lists as owned for that product type.
        return BillingClient.newBuilder(activity).build().queryPurchases(skuType).getPurchasesList().size();
    }

    private static PaymentResult receipt(String preOrderId, String userId, String token) {
        PaymentResult result = new PaymentResult();
        result.setId(preOrderId);
        result.setUserID(userId);
        result.setGooglePurchaseToken(token);
        // Status "1" marks each hand-built receipt as paid before verification.
        result.setStatus("1");
        return result;
    }

    private List<PaymentResult> verify(PaymentResult... receipts) throws Exception {
        final List<List<PaymentResult>> answers = new ArrayList<>();
        // The third argument is false, and answers::add collects the single list each call
        // returns.
        sdk.verifyOrders(new ArrayList<>(Arrays.asList(receipts)), answers::add, false);
        await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void ownedSubscriptionIsNotBoughtAgain() throws Exception {
        sdk.updateUserId("player-1");
        BillingStandIn.addOwnedPurchase(BillingClient.SkuType.SUBS, purchase("vip_month", "P1,player-1", true));

        Recorder recorder = pay("vip_month", "2", "");

        // An owned subscription is refused before registration, so the server has no orders.
        assertResult(recorder.payments.get(0), "2", PaymentStatusCode.PAYMENT_EXIST_SUBS);
        assertTrue(server.orders().isEmpty());
        assertTrue(!sdk.inPurchasing());
    }

    @Test
    public void unconsumedPurchaseIsCompletedWithoutANewFlow() throws Exception {
        sdk.updateUserId("player-1");
        BillingStandIn.payNextWith(PaySdkTestSupport::sign);
        // The first purchase is verified but never finished, so it stays unconsumed in the store.
        String firstId = pay("gem_100", "1", "").verifications.get(0).getString("id");
        // A new process with the same store state; updateUserId is called again after the restart.
        restartApp();
        sdk.updateUserId("player-1");

        // No payNextWith here, yet the pay succeeds, because the SDK completes the unconsumed
        // purchase and starts no new flow.
        Recorder recorder = pay("gem_100", "1", "");

        assertResult(recorder.payments.get(0), "1", PaymentStatusCode.PAYMENT_SUCCESS);
        assertEquals(firstId, recorder.verifications.get(0).getString("id"));
        // The answer reuses the first order's id with status "22", the server keeps one order, and
        // the local row is deleted.
        assertEquals("22", recorder.verifications.get(0).getString("status"));
        assertEquals(1, server.orders().size());
        assertNull(FTPDBUtil.getInstance().selectOrderByPOrderId(firstId));
    }
}
