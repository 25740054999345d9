/*
 * Robolectric tests of how the payment SDK keeps orders after payment. They cover reissuing paid
 * but unverified orders, finishing products with or without telling the server, syncing local
 * order rows to the server, subscription order queries and user id updates. The helpers build
 * orders in known states: paid and verified, paid with a verification that fails because the
 * server URL breaks mid-purchase, or registered straight on the server and saved locally with a
 * chosen status. Most tests call updateUserId first, because pay refuses an empty user id.
 * Outcomes are read from local rows through FTPDBUtil and from the server's own record of each
 * order.
 */
package com.welvimex.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStandIn;
import com.welvimex.www.callbacks.GetSubsOrdersCallbackForUnity;
import com.welvimex.www.callbacks.ReissueCallback;
import com.welvimex.www.callbacks.ReissueCallbackForUnity;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.http.FTPHttpAgency;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.logical.PaymentStatusCode;
import com.welvimex.www.models.FTPConfig;
import com.welvimex.www.models.FtOrder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends PaySdkTestSupport {

    /**
     * Returns the local row for a pre-order id; the tests treat null as "the SDK has deleted the
     * row".
     */
    private static FtOrder local(String preOrderId) {
        return FTPDBUtil.getInstance().selectOrderByPOrderId(preOrderId);
    }

    /**
     * payNextWith(sign) gives the next purchase a valid signature from the test key, so the client
     * check passes and the server verifies the order. The pre-order id is taken from the first
     * verification result.
     */
    private String paidAndVerified(String productId, String type) throws Exception {
        BillingStandIn.payNextWith(PaySdkTestSupport::sign);
        return pay(productId, type, "").verifications.get(0).getString("id");
    }

    /**
     * The network drops while the user pays: the purchase is made, its verification fails on the
     * client and the order stays paid ("1") for reissue.
     */
    private String paidButNotVerified() throws Exception {
        // The URL is switched inside the billing callback, after the order has been registered
        // with the server but before verification. Only the verification request fails, yielding
        // status "4" with CLIENT_REQUEST_ERROR.
        final FTPConfig.FTP config = FTPConfig.getInstance(activity).getFTP();
        BillingStandIn.payNextWith(json -> {
            config.setServerUrl("http://127.0.0.1:1");
            return sign(json);
        });
        JSONObject verification = pay("gem_100", "1", "").verifications.get(0);
        assertEquals("4", verification.getString("status"));
        assertEquals(String.valueOf(PaymentStatusCode.CLIENT_REQUEST_ERROR), verification.getString("errorCode"));
        // The real server URL is restored so that later calls in the test reach the server again.
        config.setServerUrl(server.url());
        return verification.getString("id");
    }

    /**
     * Collects the list from the first reissue callback; the tests read a null entry as "nothing
     * was reissued".
     */
    private List<ArrayList<PaymentResult>> reissue() throws Exception {
        final List<ArrayList<PaymentResult>> answers = new ArrayList<>();
        sdk.reissuePurchase(activity, (ReissueCallback) answers::add);
        await(() -> !answers.isEmpty());
        return answers;
    }

    @Test
    public void reissueVerifiesMissedOrdersAndHoldsBackShippedOnes() throws Exception {
        sdk.updateUserId("player-1");
        String missedId = paidButNotVerified();
        // Before reissue the missed order's local row holds status "1".
        assertEquals("1", local(missedId).getStatus());

        final List<String> unity = new ArrayList<>();
        // The string callback variant answers with JSON whose "target" array holds the reissued
        // orders.
        sdk.reissuePurchase(activity, (ReissueCallbackForUnity) unity::add);
        await(() -> !unity.isEmpty());

        JSONObject reissued = new JSONObject(unity.get(0)).getJSONArray("target").getJSONObject(0);
        assertEquals(missedId, reissued.getString("id"));
        // After reissue the order counts as verified: status "0" in the answer and in the local
        // row, with shipped "0".
        assertEquals("0", reissued.getString("status"));
        assertEquals("0", reissued.getString("shipped"));
        assertEquals("0", local(missedId).getStatus());

        // A second reissue answers null, and after it the row is gone.
        assertNull(reissue().get(0));
        assertNull(local(missedId));
    }

    @Test
    public void reissueRunsOneAtATime() throws Exception {
        sdk.updateUserId("player-1");
        paidButNotVerified();
        final List<ArrayList<PaymentResult>> first = new ArrayList<>();
        final List<ArrayList<PaymentResult>> second = new ArrayList<>();

        sdk.reissuePurchase(activity, (ReissueCallback) first::add);
        sdk.reissuePurchase(activity, (ReissueCallback) second::add);

        // The second call is answered at once with null, before any idle; it does not wait for the
        // first reissue to end.
        assertEquals(1, second.size());
        assertNull(second.get(0));
        await(() -> !first.isEmpty());
        // The first reissue returns the one missed order.
        assertEquals(1, first.get(0).size());
        // a new missed order, so that a reissue that is let in answers a list
        sdk.finishProduct("gem_100", false);
        // The wait lasts until the store lists no owned in-app purchase. Otherwise the next pay
        // would pick up the unconsumed gem purchase and would create no new missed order.
        await(() -> BillingClient.newBuilder(activity).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
        paidButNotVerified();
        // A non-null answer shows that the lock was released after the first reissue ended.
        assertNotNull(reissue().get(0));
    }

    @Test
    public void finishWithServerNoticeConsumesAndSyncs() throws Exception {
        sdk.updateUserId("player-1");
        String preOrderId = paidAndVerified("gem_100", "1");

        sdk.finishProduct("gem_100", true);

        // Status "21" is set at once, before any server answer.
        assertEquals("21", local(preOrderId).getStatus());
        // The row is deleted only after the server has recorded "finish". The purchase is
        // consumed, so the store lists no owned in-app item.
        await(() -> "finish".equals(server.order(preOrderId).state) && local(preOrderId) == null);
        assertTrue(BillingClient.newBuilder(activity).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }

    @Test
    public void finishWithoutServerNoticeDropsTheRowAtOnce() throws Exception {
        sdk.updateUserId("player-1");
        String preOrderId = paidAndVerified("vip_month", "2");

        sdk.finishProduct("vip_month", false);

        // Without a server notice the row is deleted synchronously. The subscription is only
        // acknowledged, not consumed, so it stays listed.
        assertNull(local(preOrderId));
        await(() -> BillingClient.newBuilder(activity).build().queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList().get(0).isAcknowledged());
        // The extra idle runs any queued work, so the "verified" check shows that no finish notice
        // was sent.
        idle();
        assertEquals("verified", server.order(preOrderId).state);
    }

    /**
     * Registers an order on the server and saves a local row under the server's id with the given
     * status. The user id comes from WELVIMEX, so updateUserId must run first; an unparsable body
     * yields the id "?".
     */
    private String registered(String status) throws Exception {
        final FtOrder order = new FtOrder();
        order.setUser_id(WELVIMEX.getUserId());
        order.setProduct_id("gem_100");
        order.setType("inapp");
        final List<String> ids = new ArrayList<>();
        FTPHttpAgency.getInstance().payOrderRegist(order, (code, request, response, body) -> {
            try {
                ids.add(new JSONObject(body).getString("id"));
            } catch (Exception e) {
                ids.add("?");
            }
        });
        await(() -> !ids.isEmpty());
        order.setP_order_id(ids.get(0));
        order.setStatus(status);
        order.save2db();
        return ids.get(0);
    }

    @Test
    public void syncReportsConsumedFailedAndCancelledOrders() throws Exception {
        sdk.updateUserId("player-1");
        String consumed = registered("21");
        String failed = registered("2");
        String cancelled = registered("9");
        String pending = registered("6");
        String paid = registered("1");

        // Statuses "21", "2" and "9" map to the server states finish, fail and cancel, and those
        // rows are deleted once the server answers.
        sdk.updateStatusByDb();

        // The status "6" row is deleted at once, without waiting, and the server keeps it as
        // "created".
        assertNull(local(pending));
        await(() -> local(consumed) == null && local(failed) == null && local(cancelled) == null);
        assertEquals("finish", server.order(consumed).state);
        assertEquals("fail", server.order(failed).state);
        assertEquals("cancel", server.order(cancelled).state);
        assertEquals("created", server.order(pending).state);
        // A status "1" row is not synced and keeps its status.
        assertEquals("1", local(paid).getStatus());
    }

    /**
     * About 300 ms of idle and sleep, for checks that have no condition to await because the
     * expected result is that nothing changed.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void syncKeepsRowsWhenTheServerRefusesOrCannotBeReached() throws Exception {
        sdk.updateUserId("player-1");
        String failed = registered("2");
        FTPConfig.getInstance(activity).getFTP().setServerUrl("http://127.0.0.1:1");

        sdk.updateStatusByDb();
        settle();

        // With the server unreachable, the failed row is kept with its status for a later sync.
        assertEquals("2", local(failed).getStatus());
        FTPConfig.getInstance(activity).getFTP().setServerUrl(server.url());
        // a sync runs again once the failed one has answered
        await(() -> {
            sdk.updateStatusByDb();
            return local(failed) == null && "fail".equals(server.order(failed).state);
        });

        // A new status "9" row is saved under the same id with an empty user id, and the global
        // user id is cleared too. The sync then leaves the row and the server state as they were.
        FtOrder noUser = new FtOrder();
        noUser.setP_order_id(failed);
        noUser.setUser_id("");
        noUser.setStatus("9");
        noUser.save2db();
        WELVIMEX.USER_ID = "";
        sdk.updateStatusByDb();
        settle();
        assertEquals("9", local(failed).getStatus());
        assertEquals("fail", server.order(failed).state);
    }

    /**
     * Puts successes and failures into one list, with failures as "failed " plus the code, so one
     * size check covers both outcomes.
     */
    private static class SubsAnswer implements GetSubsOrdersCallbackForUnity {
        final List<String> answers = new ArrayList<>();

        @Override
        public void onSuccess(String result) {
            answers.add(result);
        }

        @Override
        public void onFailed(String errorCode) {
            answers.add("failed " + errorCode);
        }
    }

    @Test
    public void subscriptionOrdersComeFromTheServerAndTheAccount() throws Exception {
        sdk.updateUserId("player-1");
        String preOrderId = paidAndVerified("vip_month", "2");
        SubsAnswer byUser = new SubsAnswer();
        SubsAnswer inAccount = new SubsAnswer();

        sdk.getSubsOrders(activity, byUser);
        sdk.getSubsOrdersInAccount(activity, inAccount);
        await(() -> byUser.answers.size() == 1 && inAccount.answers.size() == 1);

        // The server's subscription list holds the verified order, and the account-based query
        // gives the same JSON string.
        assertEquals(preOrderId, new JSONObject(byUser.answers.get(0)).getJSONArray("data").getJSONObject(0).getString("id"));
        assertEquals(byUser.answers.get(0), inAccount.answers.get(0));

        server.stop();
        SubsAnswer down = new SubsAnswer();
        sdk.getSubsOrders(activity, down);
        await(() -> !down.answers.isEmpty());
        // With the server stopped, the query fails with code -101.
        assertEquals("failed -101", down.answers.get(0));
    }

    @Test
    public void updatedUserIdIsUsedByLaterCalls() throws Exception {
        sdk.updateUserId("player-1");
        // The empty id given last does not clear the user id; later payments still carry player-2,
        // on the client and on the server.
        sdk.updateUserId("player-2");
        sdk.updateUserId("");

        Recorder recorder = pay("gem_100", "1", "");

        assertEquals("player-2", recorder.payments.get(0).getString("userID"));
        assertEquals("player-2", server.order(recorder.payments.get(0).getString("id")).userId);
    }
}
