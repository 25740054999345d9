/*
 * A base class that starts the payment SDK in a fresh state before each Robolectric test. It
 * resets the BillingStandIn catalog, starts a PaymentServer, points FTPConfig at it with the
 * test's public key, clears the static user id and reissue lock, and runs init again. It stops the
 * server after each test. Tests drive async work through idle, which runs the main looper and
 * completes billing screens, and through await, which polls a condition. sign produces signatures
 * that match the configured public key, so purchases built with it pass the SDK's signature check.
 */
package com.welvimex.www;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.welvimex.www.callbacks.PaymentCallback;
import com.welvimex.www.googlepay.GooglePaySDK;
import com.welvimex.www.logical.AFtPaySDK;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.models.FTPConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import payserver.PaymentServer;

/**
 * Starts the payment SDK as a game would, against the payment server replacement and the billing
 * stand-in, with a key pair of the test's own.
 */
public abstract class PaySdkTestSupport {
    protected Activity activity;
    protected PaymentServer server;
    protected GooglePaySDK sdk;
    /**
     * Collects every init answer; restartApp adds one each time it calls init.
     */
    protected final List<String> initResults = new ArrayList<>();
    /**
     * Static, so the 1024-bit RSA key is generated once and reused by all later tests in the
     * process.
     */
    private static KeyPair keyPair;

    @Before
    public void startSdk() throws Exception {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        }
        // Reset before the products are added, so that owned purchases and payment behaviour from
        // an earlier test do not carry over.
        BillingStandIn.reset();
        BillingStandIn.addProduct(new SkuDetails("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"100 Gems\",\"description\":\"gems\"}"));
        BillingStandIn.addProduct(new SkuDetails("{\"productId\":\"vip_month\",\"type\":\"subs\",\"price\":\"$4.99\","
                + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"title\":\"VIP\",\"description\":\"vip\"}"));
        server = new PaymentServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FTPConfig.FTP config = FTPConfig.getInstance(activity).getFTP();
        config.setServerUrl(server.url());
        // The public key goes in as Base64 of its X.509 encoding, with NO_WRAP so the string has
        // no line breaks.
        config.setGooglePublicKey(Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
        // Static fields outlive a single test, so the user id and the reissue lock are cleared
        // here.
        WELVIMEX.USER_ID = "";
        setStatic(AFtPaySDK.class, "reissueIsLock", false);
        restartApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A new process: the SDK's singletons start over and the game calls init again.
     */
    protected void restartApp() throws Exception {
        // Clearing instance makes getInstance build a new SDK object; isCallback is cleared along
        // with it before init is called again.
        setStatic(GooglePaySDK.class, "instance", null);
        setStatic(AFtPaySDK.class, "isCallback", false);
        WELVIMEX.init(activity, initResults::add);
        sdk = GooglePaySDK.getInstance();
        // Lets init's queued work finish before the test continues.
        idle();
    }

    /**
     * Writes a private static field through reflection; the receiver is null because the field is
     * static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper and, as the system would, shows and closes the purchase screens that
     * the billing stand-in opened.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Every started intent is drained, so later getNextStartedActivity checks see only newer
        // ones. Only ProxyBillingActivity intents are run through a full lifecycle; others are
        // dropped.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (ProxyBillingActivity.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildActivity(ProxyBillingActivity.class, next).setup().pause().stop().destroy();
            }
        }
    }

    protected static void await(Callable<Boolean> done) throws Exception {
        // Polls every 5 ms for up to 10 s and runs idle before each check. After the deadline a
        // final check either passes or fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            if (done.call()) {
                return;
            }
        }
        assertTrue("timed out", done.call());
    }

    protected static String sign(String data) {
        try {
            // SHA1withRSA over the UTF-8 bytes, Base64 with NO_WRAP; checked exceptions are
            // wrapped so sign can serve as a lambda.
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keyPair.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Purchase purchase(String productId, String account, boolean acknowledged) throws Exception {
        // The order id and token are derived from the product id, for example "token-gem_100". The
        // account id packs a pre-order id and a user, such as "P7,player-1", which PayTest shows
        // the SDK splitting at the comma.
        String json = new JSONObject().put("orderId", "GPA.9-" + productId).put("productId", productId)
                .put("purchaseToken", "token-" + productId).put("purchaseState", Purchase.PurchaseState.PURCHASED)
                .put("acknowledged", acknowledged).put("obfuscatedAccountId", account).toString();
        // Signed with the test key, so the purchase passes the SDK's signature check.
        return new Purchase(json, sign(json));
    }

    /**
     * Keeps each callback's result as it was when it came (the SDK reuses the result object).
     */
    protected static class Recorder implements PaymentCallback {
        public final List<JSONObject> payments = new ArrayList<>();
        public final List<JSONObject> verifications = new ArrayList<>();

        @Override
        public void onPaymentResult(PaymentResult paymentResult) {
            // Stores a JSON snapshot of each result at the moment its callback arrives.
            payments.add(paymentResult.toJSONObject());
        }

        @Override
        public void onOrderVerifyResult(PaymentResult receiptData) {
            verifications.add(receiptData.toJSONObject());
        }
    }

    protected Recorder pay(String productId, String type, String ext) throws Exception {
        final Recorder recorder = new Recorder();
        // The price is always 99. The helper returns once the first verification callback has
        // come, with any earlier payment callback already recorded.
        sdk.pay(activity, productId, type, 99, ext, recorder);
        await(() -> !recorder.verifications.isEmpty());
        return recorder;
    }
}
