/*
 * Drives three SDK areas in turn against one Robolectric Activity, reading a JSON input file: the
 * event filter always runs, then ads and payment run when their keys are present. Where a server
 * is needed, each area starts a local AdServer or PaymentServer, points the SDK's URL setting at
 * it, and stops it in a finally block. Asynchronous results are awaited with waitFor, which idles
 * the main looper and launches any activity the SDKs started. The static adScreen field carries a
 * launched ad screen from startActivities back to ads. Listener calls are collected in lists and
 * printed once each step settles.
 */
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.peldevo.www.db.FTDDBUtil;
import com.peldevo.www.http.SaveEventRequestFilter;
import com.peldevo.www.httpcenter.FtRequest;
import com.peldevo.www.logical.FTDApplication;
import com.peldevo.www.logical.PELDEVOLogical;
import com.peldevo.www.utils.UserIdIniProxy;
import com.selvotro.www.R;
import com.selvotro.www.callbacks.ADListener;
import com.selvotro.www.logical.SELVOTROLogical;
import com.selvotro.www.models.FTAd;
import com.selvotro.www.ui.TransparentActivity;
import com.welvimex.www.WELVIMEX;
import com.welvimex.www.callbacks.GetProductsCallback;
import com.welvimex.www.callbacks.GetProductsCallbackForUnity;
import com.welvimex.www.callbacks.GetSubsOrdersCallbackForUnity;
import com.welvimex.www.callbacks.PaymentCallback;
import com.welvimex.www.callbacks.PaymentCallbackForUnity;
import com.welvimex.www.callbacks.ReissueCallbackForUnity;
import com.welvimex.www.db.FTPDBUtil;
import com.welvimex.www.googlepay.GooglePaySDK;
import com.welvimex.www.logical.PaymentResult;
import com.welvimex.www.models.FTPConfig;
import com.welvimex.www.models.FtOrder;
import com.welvimex.www.models.PayProduct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import adserver.AdServer;
import payserver.PaymentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: runs each SDK part under Robolectric on the input file named by
 * -Dexample.input and prints what comes back. Robolectric plays the host app's Activity; this
 * class plays the device (its ad id service, media player and the screens the system opens) and
 * the user's taps.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The property may be unset, empty, or an unexpanded "${...}" literal; each of these falls
        // back to example/input.json.
        String path = System.getProperty("example.input");
        if (path == null || path.isEmpty() || path.startsWith("${")) {
            path = "example/input.json";
        }
        // The whole file is read as UTF-8, so a missing file or malformed JSON throws here and
        // fails the run before any SDK is touched.
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        // setup() takes the Activity through create, start and resume, so the SDKs always receive
        // a resumed Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The event filter runs even without an "events" key: optJSONArray then gives null, and
        // the loop in events guards against it, so the two tables are still printed.
        events(activity, input.optJSONArray("events"));
        // The ads and payment steps run only when their keys exist, and always in this order,
        // after the events.
        if (input.has("ads")) {
            ads(activity, input.getJSONArray("ads"));
        }
        if (input.has("payment")) {
            payment(activity, input.getJSONObject("payment"));
        }
    }

    /**
     * Runs the main looper until done is true (at most 10 s): network answers and the store's
     * callbacks arrive there. As the system would, it shows the screens the SDKs open.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 5 ms for up to 10000 ms. On timeout it returns without an error, so the
        // caller carries on with whatever state was reached.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            // idle() runs every task that is due now on the main looper, which is where posted
            // network answers and store callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            // Activities are launched after idling so that one started by a task that just ran
            // opens in the same pass. done is checked last so it can see the new screen.
            startActivities();
            if (done.call()) {
                return;
            }
        }
    }

    /**
     * Set by startActivities when a TransparentActivity opens, and reset to null by ads before
     * each ad, so that waiting for a non-null value detects that ad's own screen.
     */
    private static ActivityController<TransparentActivity> adScreen;

    private static void startActivities() {
        // getNextStartedActivity removes each Intent it returns, so this loop drains the queue and
        // handles each started Intent exactly once.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // An Intent with no component, such as a link handed to the system, is only printed
            // with its data string.
            if (next.getComponent() == null) {
                System.out.println("  the system opens " + next.getDataString());
            } else if (ProxyBillingActivity.class.getName().equals(next.getComponent().getClassName())) {
                // The billing proxy screen is taken through its whole lifecycle at once, from
                // setup to destroy, so no billing screen stays open afterward.
                Robolectric.buildActivity(ProxyBillingActivity.class, next).setup().pause().stop().destroy();
            } else if (TransparentActivity.class.getName().equals(next.getComponent().getClassName())) {
                // the device's decoder gives each cached file a first frame
                for (File file : new File(SELVOTROLogical.FILE_CACHE_PATH).listFiles()) {
                    // Each cached file path gets an opaque orange 64x36 bitmap registered as its
                    // frame at time 1, so the ad screen finds a first frame when it builds its
                    // background.
                    Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
                    frame.eraseColor(Color.rgb(255, 160, 0));
                    ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 1, frame);
                }
                // setup() brings the ad screen to resumed before its controller is stored for ads
                // to read.
                adScreen = Robolectric.buildActivity(TransparentActivity.class, next).setup();
            }
        }
    }

    /**
     * Plays each ad in input order on its own screen, drives the video from the "play" settings,
     * and prints the visible state and the listener calls. At the end it prints every event the ad
     * server recorded.
     */
    private static void ads(Activity game, JSONArray ads) throws Exception {
        System.out.println("== Ads ==");
        AdServer server = new AdServer(new File("example/media"));
        try {
            // the setting that points the SDK at the ad server, here the replacement on this machine
            SELVOTROLogical.AD_SERVER_URL = server.url();
            for (int i = 0; i < ads.length(); i++) {
                JSONObject play = ads.getJSONObject(i).getJSONObject("play");
                // The "{ad_server}" placeholder is replaced in the ad's text form, so every nested
                // field that links to media points at the local server.
                final JSONObject ad = new JSONObject(ads.getJSONObject(i).getJSONObject("ad").toString().replace("{ad_server}", server.url()));
                System.out.println("ad " + ad.getString("id") + " (" + ad.getString("ad_type") + ")");
                // A fresh list per ad keeps the listener calls of one ad apart from those of the
                // next.
                final List<String> events = new ArrayList<>();
                // Cleared so that the wait below cannot be satisfied by the previous ad's
                // controller.
                adScreen = null;
                SELVOTROLogical.showAd(game, ad.toString(), new ADListener() {
                    @Override
                    public void onDisplay() {
                        events.add("onDisplay");
                    }

                    @Override
                    public void onClick() {
                        events.add("onClick");
                    }

                    @Override
                    public void onClosed() {
                        events.add("onClosed");
                    }

                    @Override
                    public void onDisplayFailed(String message) {
                        events.add("onDisplayFailed: " + message);
                    }

                    @Override
                    public void onUserEarnedReward() {
                        events.add("onUserEarnedReward");
                    }

                    @Override
                    public void onVastClick() {
                        events.add("onVastClick");
                    }
                });
                waitFor(() -> adScreen != null);
                final TransparentActivity screen = adScreen.get();
                // This count is taken before playback so that the completion report can later be
                // detected as a new entry on the server.
                final int receivedBefore = server.received().size();
                boolean vast = FTAd.TYPE_VAST.equals(ad.getString("ad_type"));
                // A VAST screen that is already finishing is torn down at once and only its
                // listener calls are printed; no playback is simulated for it.
                if (vast && screen.isFinishing()) {
                    adScreen.pause().stop().destroy();
                    System.out.println("  listener: " + events);
                    continue;
                }
                final View bar = screen.findViewById(R.id.ic_buttom_portrait);
                if (!vast) {
                    // Waits until the icon has loaded, when an icon is given, and until the first
                    // slide image has loaded, when img_slides exists. An empty icon string counts
                    // as done.
                    waitFor(() -> (ad.optString("icon").isEmpty() || ((ImageView) bar.findViewById(R.id.iv_appicon)).getDrawable() != null)
                            && (!ad.has("img_slides") || ((ImageView) screen.findViewById(R.id.ftiv_getWH)).getDrawable() != null));
                    System.out.println("  app bar: icon " + (((ImageView) bar.findViewById(R.id.iv_appicon)).getDrawable() == null ? "none" : "shown")
                            + ", name " + ((TextView) bar.findViewById(R.id.tv_appname)).getText()
                            + ", rating " + ((RatingBar) bar.findViewById(R.id.rb_rating)).getRating()
                            + ", score '" + ((TextView) bar.findViewById(R.id.tv_pingfen)).getText() + "'"
                            + ", button '" + ((TextView) bar.findViewById(R.id.btn_download)).getText() + "'");
                    // A BitmapDrawable on the root content view means the frame registered in
                    // startActivities was used; any other background is reported as the grey
                    // fallback.
                    System.out.println("  background: " + (((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).getBackground() instanceof BitmapDrawable
                            ? "the video's blurred first frame" : "grey fallback"));
                }

                // the device's media player: the video is ready and starts rendering
                VideoView videoView = vast ? (VideoView) ((ViewGroup) screen.findViewById(R.id.videoPlayerWithAdPlayback)).getChildAt(0)
                        : screen.findViewById(R.id.vv_videoview);
                // The next steps play the device's media player: the duration is registered for
                // the view's URI so a MediaPlayer on that source can prepare. The prepared player
                // is then handed to the view's own prepared listener, followed by the
                // rendering-start info.
                ShadowVideoView video = shadowOf(videoView);
                int duration = play.getInt("duration_ms");
                // MediaInfo takes the duration and a preparation delay, here 0, so prepare() below
                // finishes at once.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoURIString()), new ShadowMediaPlayer.MediaInfo(duration, 0));
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(video.getVideoURIString());
                player.prepare();
                video.setDuration(duration);
                video.getOnPreparedListener().onPrepared(player);
                // Rendering start must come after onPrepared, so the screen sees the same player
                // that was just prepared.
                shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);

                if (vast) {
                    // Advancing the clock 500 ms lets delayed UI updates posted after rendering
                    // start run before the controls are read.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    System.out.println("  controls: learn more " + visibility(screen.findViewById(R.id.learnMoreButton))
                            + ", sound " + visibility(screen.findViewById(R.id.sound_switch)) + ", skip " + visibility(screen.findViewById(R.id.skipButton)));
                    System.out.println("  tap learn more");
                    screen.findViewById(R.id.learnMoreButton).performClick();
                } else {
                    System.out.println("  tap download");
                    bar.findViewById(R.id.btn_download).performClick();
                }
                // Always true, so this waits for exactly one idle pass; any activity the tap
                // started is launched and printed by startActivities.
                waitFor(() -> true);
                CompoundButton sound = screen.findViewById(R.id.sound_switch);
                // Tapped once; isChecked afterward shows the state the tap produced.
                sound.performClick();
                System.out.println("  tap sound switch: sound " + (sound.isChecked() ? "on" : "off"));

                // seconds_watched becomes milliseconds and is played in 500 ms steps. For example,
                // 5 s gives 10 steps that seek to 500, 1000 and so on up to 5000, idling 500 ms
                // after each seek so timers such as a skip countdown advance.
                int watched = play.getInt("seconds_watched") * 1000;
                for (int ms = 0; ms < watched; ms += 500) {
                    videoView.seekTo(ms + 500);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                }
                View skip = screen.findViewById(R.id.skipButton);
                // Skip is tapped only when end is "skip" and the button exists, is visible and is
                // enabled; otherwise a "skip" ending falls through to normal completion.
                boolean tapSkip = "skip".equals(play.getString("end")) && skip != null && skip.getVisibility() == View.VISIBLE && skip.isEnabled();
                // True for every ending except "error" and a tapped skip, including a "skip"
                // request whose button could not be tapped.
                boolean completes = !"error".equals(play.getString("end")) && !tapSkip;
                if ("error".equals(play.getString("end"))) {
                    System.out.println("  the media player fails");
                    // The view's error listener receives MEDIA_ERROR_UNKNOWN with extra
                    // MEDIA_ERROR_IO, as a failing player would report them. No completion report
                    // is awaited after this.
                    video.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                } else if (tapSkip) {
                    System.out.println("  after " + watched / 1000 + " s: skip shown, enabled; tap skip");
                    skip.performClick();
                } else {
                    if ("skip".equals(play.getString("end")) && skip != null) {
                        System.out.println("  after " + watched / 1000 + " s: skip " + visibility(skip) + (skip.isEnabled() ? ", enabled" : ", disabled") + ": it can't be tapped");
                    }
                    System.out.println("  the video ends");
                    video.getOnCompletionListener().onCompletion(player);
                }
                // the user waits for the close button (at most a minute)
                View close = screen.findViewById(R.id.iv_close);
                // Advances the clock in 500 ms steps, at most 120 of them, stopping early once the
                // close button shows or the screen is finishing.
                for (int ms = 0; ms < 60000 && close.getVisibility() != View.VISIBLE && !screen.isFinishing(); ms += 500) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                }
                if (completes) {
                    // the finished video is reported to the ad server from a background thread
                    waitFor(() -> server.received().size() > receivedBefore);
                }
                // The cast assumes the close button sits in a RelativeLayout; its margins show
                // where the button was moved.
                RelativeLayout.LayoutParams closeAt = (RelativeLayout.LayoutParams) close.getLayoutParams();
                System.out.println("  close buttons: mock " + visibility(screen.findViewById(R.id.iv_close_mock)) + ", real " + visibility(close)
                        + " (moved top " + closeAt.topMargin + "px, right " + closeAt.rightMargin + "px)");
                if (vast) {
                    ViewGroup companion = screen.findViewById(R.id.companionAdSlot);
                    System.out.println("  companion: " + (companion.getChildCount() == 0 ? "none" : visibility(companion))
                            + ", video " + visibility(screen.findViewById(R.id.videoPlayerWithAdPlayback)));
                    if (!screen.isFinishing()) {
                        // Pausing and then resuming plays the user leaving and coming back; the
                        // 500 ms idle lets work posted on resume run before the controls are read.
                        adScreen.pause().resume();
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                        System.out.println("  the user leaves and comes back: learn more " + visibility(screen.findViewById(R.id.learnMoreButton))
                                + ", skip " + visibility(screen.findViewById(R.id.skipButton)));
                    }
                } else {
                    ViewPager pager = screen.findViewById(R.id.viewpager);
                    System.out.println("  landing page: " + visibility(screen.findViewById(R.id.fl_landingpage))
                            + (pager.getChildCount() == 0 ? "" : ", " + pager.getAdapter().getCount() + " pages of "
                            + ((ViewGroup) pager.getChildAt(0)).getChildAt(0).getLayoutParams().width + "x"
                            + ((ViewGroup) pager.getChildAt(0)).getChildAt(0).getLayoutParams().height + "px"));
                }
                // Close is tapped only on a screen that is still open, since skip or an error may
                // already have ended it.
                if (!screen.isFinishing()) {
                    System.out.println("  tap close");
                    close.performClick();
                }
                // Each ad's screen is destroyed before the next ad starts, so only static state
                // carries over between ads.
                adScreen.pause().stop().destroy();
                System.out.println("  listener: " + events);
            }
            System.out.println("ad server received:");
            for (String event : server.received()) {
                System.out.println("  " + event);
            }
        } finally {
            // The server is stopped even if an ad throws, so a failed run does not leave it
            // running.
            server.stop();
        }
    }

    /**
     * Only VISIBLE counts as shown; both INVISIBLE and GONE print as hidden.
     */
    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /**
     * Runs the payment SDK from init through product queries, purchases, reissue, finish and
     * subscription queries. After each step settles it prints the collected callbacks and, where
     * relevant, the local orders table next to the payment server's orders.
     */
    private static void payment(Activity activity, JSONObject payment) throws Exception {
        System.out.println("== Payment ==");
        PaymentServer server = new PaymentServer();
        try {
            // the config's server setting, pointed at the replacement on this machine
            FTPConfig.getInstance(activity).getFTP().setServerUrl(server.url());
            // The store is reset and filled from the catalog, so product queries see only these
            // SkuDetails.
            BillingStandIn.reset();
            JSONArray catalog = payment.getJSONArray("catalog");
            for (int i = 0; i < catalog.length(); i++) {
                BillingStandIn.addProduct(new SkuDetails(catalog.getJSONObject(i).toString()));
            }
            final List<String> calls = new ArrayList<>();
            WELVIMEX.init(activity, result -> calls.add("init: " + result));
            GooglePaySDK sdk = GooglePaySDK.getInstance();
            sdk.updateUserId(payment.getString("user_id"));
            // Waits for the init result before any query is made.
            waitFor(() -> !calls.isEmpty());

            JSONObject products = payment.getJSONObject("products");
            sdk.getProductItemsInfo(activity, list(products.getJSONArray("inapp")), list(products.getJSONArray("subs")), new GetProductsCallback() {
                @Override
                public void onProductsInfo(Map<String, PayProduct> data) {
                    calls.add("getProductItemsInfo: " + data);
                }

                @Override
                public void onFailed() {
                    calls.add("getProductItemsInfo: failed");
                }
            });
            sdk.getProductItemsInfo(activity, products.getJSONArray("inapp").toString(), products.getJSONArray("subs").toString(), new GetProductsCallbackForUnity() {
                @Override
                public void onProductsInfo(String productsJson) {
                    calls.add("getProductItemsInfo (Unity): " + productsJson);
                }

                @Override
                public void onFailed() {
                    calls.add("getProductItemsInfo (Unity): failed");
                }
            });
            waitFor(() -> calls.size() == 3);
            printAndClear(calls);

            JSONArray pays = payment.getJSONArray("pay");
            for (int i = 0; i < pays.length(); i++) {
                JSONObject pay = pays.getJSONObject(i);
                System.out.println("pay " + pay.getString("product_id") + " ext=" + pay.optString("ext") + (pay.optBoolean("unity") ? " (Unity)" : ""));
                final int before = calls.size();
                if (pay.optBoolean("unity")) {
                    sdk.pay(activity, pay.getString("product_id"), pay.getString("type"), pay.getInt("price"), pay.optString("ext"), new PaymentCallbackForUnity() {
                        @Override
                        public void onPaymentResult(String paymentResult) {
                            calls.add("onPaymentResult: " + paymentResult);
                        }

                        @Override
                        public void onOrderVerifyResult(String receiptData) {
                            calls.add("onOrderVerifyResult: " + receiptData);
                        }
                    });
                } else {
                    sdk.pay(activity, pay.getString("product_id"), pay.getString("type"), pay.getInt("price"), pay.optString("ext"), new PaymentCallback() {
                        @Override
                        public void onPaymentResult(PaymentResult paymentResult) {
                            calls.add("onPaymentResult: " + paymentResult.toJSONObject());
                        }

                        @Override
                        public void onOrderVerifyResult(PaymentResult receiptData) {
                            calls.add("onOrderVerifyResult: " + receiptData.toJSONObject());
                        }
                    });
                }
                // Waits until the last recorded call is onOrderVerifyResult. The payment result is
                // expected to arrive first, so at least two entries are required.
                waitFor(() -> calls.size() >= 2 && calls.get(calls.size() - 1).startsWith("onOrderVerifyResult"));
                // the order's state goes to the payment server, which then lets the row go
                waitFor(ExampleRun::synced);
                printAndClear(calls);
                printOrders(server);
            }

            System.out.println("reissuePurchase (Unity)");
            // The cast picks the Unity overload of reissuePurchase for the lambda.
            sdk.reissuePurchase(activity, (ReissueCallbackForUnity) result -> calls.add("onReissueVerifyResult: " + result));
            waitFor(() -> !calls.isEmpty());
            printAndClear(calls);

            System.out.println("finishProduct " + payment.getString("finish") + ", notify the server");
            // true asks the SDK to notify the server when finishing this product; synced then
            // waits until no order row is left waiting.
            sdk.finishProduct(payment.getString("finish"), true);
            System.out.println("updateStatusByDb");
            sdk.updateStatusByDb();
            waitFor(ExampleRun::synced);
            printOrders(server);

            GetSubsOrdersCallbackForUnity subs = new GetSubsOrdersCallbackForUnity() {
                @Override
                public void onSuccess(String result) {
                    calls.add("onSuccess: " + result);
                }

                @Override
                public void onFailed(String errorCode) {
                    calls.add("onFailed: " + errorCode);
                }
            };
            System.out.println("getSubsOrders");
            sdk.getSubsOrders(activity, subs);
            waitFor(() -> !calls.isEmpty());
            printAndClear(calls);
            System.out.println("getSubsOrdersInAccount");
            sdk.getSubsOrdersInAccount(activity, subs);
            waitFor(() -> !calls.isEmpty());
            printAndClear(calls);

            // Changes the user at the end and prints the id WELVIMEX now reports.
            sdk.updateUserId(payment.getString("new_user_id"));
            System.out.println("updateUserId " + payment.getString("new_user_id") + ": user id now " + WELVIMEX.getUserId());
        } finally {
            server.stop();
        }
    }

    /**
     * No row waits for the payment server any more (consumed, failed or cancelled).
     */
    private static boolean synced() {
        // Statuses are compared as strings. An empty orders table counts as synced.
        return FTPDBUtil.getInstance().selectOrder().stream().noneMatch(o -> "21".equals(o.getStatus()) || "2".equals(o.getStatus()) || "9".equals(o.getStatus()));
    }

    /**
     * Copies the array's strings in order into a new list for the Java overload of
     * getProductItemsInfo.
     */
    private static List<String> list(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * Clearing after printing lets the next "not empty" wait detect only new calls.
     */
    private static void printAndClear(List<String> calls) {
        for (String call : calls) {
            System.out.println("  " + call);
        }
        calls.clear();
    }

    private static void printOrders(PaymentServer server) {
        // Rows are printed as the orders table holds them, with the local order id first and the
        // store's order id last.
        List<FtOrder> orders = FTPDBUtil.getInstance().selectOrder();
        System.out.println("  orders table:" + (orders.isEmpty() ? " (empty)" : ""));
        for (FtOrder order : orders) {
            System.out.println("    " + order.getP_order_id() + " " + order.getProduct_id() + " user=" + order.getUser_id()
                    + " status=" + order.getStatus() + " google order=" + order.getC_order_id());
        }
        System.out.println("  payment server:");
        for (PaymentServer.Order order : server.orders().values()) {
            System.out.println("    " + order.id + " " + order.productId + " user=" + order.userId + " state=" + order.state + " shipped=" + order.shipped);
        }
    }

    /**
     * Passes each input event through the save-event filter, after setting the tracking flag and
     * the ad id answer the event describes, and prints whether sending was stopped and the
     * resulting body. At the end it prints both event tables.
     */
    private static void events(Activity activity, JSONArray events) throws Exception {
        System.out.println("== Event filter ==");
        PELDEVOLogical.init(activity);
        // A null array from a missing "events" key skips the loop.
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // A missing "fta" keeps the current value, so a flag set by one event carries over to
            // later events.
            UserIdIniProxy.setFTATrackAvailable(event.optBoolean("fta", UserIdIniProxy.isFTATrackAvailable()));
            JSONObject device = event.optJSONObject("device");
            if (device != null) {
                // the device's ad id service answers
                FTDApplication.onAdIdResult(device.optString("gps_adid"), device.optString("app_set_id"), device.optString("app_set_scope"));
            }
            Map<String, String> headers = new LinkedHashMap<>();
            JSONObject jsonHeaders = event.optJSONObject("headers");
            // Headers are copied in the JSON object's key order into a LinkedHashMap; without a
            // headers object the map stays empty.
            for (Iterator<String> keys = jsonHeaders == null ? null : jsonHeaders.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                headers.put(key, jsonHeaders.getString(key));
            }
            // The body may be any JSON value. String.valueOf turns an object into its JSON text
            // and a missing body into "null".
            Object body = event.opt("body");
            FtRequest request = SaveEventRequestFilter.getInstance().dealWithRequest(new FtRequest(headers, String.valueOf(body)));
            System.out.println("event " + (i + 1) + " (" + event.optString("note") + ")");
            System.out.println("  stopped: " + request.isInterruptHttp());
            System.out.println("  body:    " + request.getBody());
        }
        printRows("event table", FTDDBUtil.TABLE_EVENT);
        printRows("save table", FTDDBUtil.TABLE_EVENT_SAVE);
    }

    private static void printRows(String title, String table) {
        System.out.println(title + ":");
        // selectAll returns every column of every row, so each row is printed in full.
        for (ContentValues row : FTDDBUtil.getInstance().selectAll(table)) {
            System.out.println("  " + row);
        }
    }
}
