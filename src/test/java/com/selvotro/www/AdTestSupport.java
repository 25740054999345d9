/*
 * Base for ad tests. Before each test it starts a local ad server over example/media, points
 * SELVOTROLogical at it and builds a plain Activity to play the game. show hands an ad's JSON to
 * showAd, records each listener callback as a short string in events, waits for the started intent
 * and builds TransparentActivity from it. The view helpers and playVideo then drive that screen,
 * so every test must call show first.
 */
package com.selvotro.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.selvotro.www.callbacks.ADListener;
import com.selvotro.www.logical.SELVOTROLogical;
import com.selvotro.www.ui.TransparentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;

/**
 * Shows ads as a game would, against the ad server replacement, and plays the device's media
 * player for them.
 */
public abstract class AdTestSupport {
    protected AdServer server;
    protected Activity game;
    /**
     * Callback names in firing order; tests compare whole lists, and nothing clears it between
     * shows unless a test does.
     */
    protected final List<String> events = new ArrayList<>();
    protected ActivityController<TransparentActivity> screen;
    protected MediaPlayer player;

    @Before
    public void startServer() throws Exception {
        server = new AdServer(new File("example/media"));
        // Set before any ad is shown so the SDK's requests reach this test's server.
        SELVOTROLogical.AD_SERVER_URL = server.url();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * An ad as the ad server sends it, with the given fields changed.
     */
    protected JSONObject ad(String type) throws Exception {
        // Defaults: the close button after 2 s with close_type and close_area_type 1, three
        // slides, and a video and icon served locally. Tests change fields with put, which
        // replaces a value.
        return new JSONObject().put("id", "ad-" + type).put("adid", "unit-1").put("bid", "bid-1").put("ad_type", type)
                .put("title", "Install").put("name", "Star Farm").put("icon", server.url() + "/media/icon.png").put("score", "4.5")
                .put("video", new JSONObject().put("url", server.url() + "/media/ad.mp4"))
                .put("img_slides", new org.json.JSONArray().put(server.url() + "/media/slide1.png").put(server.url() + "/media/slide2.png").put(server.url() + "/media/slide3.png"))
                .put("click_url", "https://play.example/star-farm").put("close_type", 1).put("close_area_type", 1).put("show_close_second", 2);
    }

    /**
     * A VAST ad: 20 s, skippable after skipOffset ("" for never), with a companion of 300x250.
     */
    protected JSONObject vastAd(String skipOffset) throws Exception {
        // An empty skipOffset omits the attribute, so the linear creative has no skip offset.
        String linear = skipOffset.isEmpty() ? "<Linear>" : "<Linear skipoffset=\"" + skipOffset + "\">";
        String adm = "<VAST version=\"3.0\"><Ad id=\"v1\"><InLine><AdSystem>demo</AdSystem><AdTitle>Rocket Run</AdTitle><Creatives>"
                + "<Creative>" + linear + "<Duration>00:00:20</Duration>"
                + "<VideoClicks><ClickThrough>https://play.example/rocket-run</ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">" + server.url() + "/media/rocket.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative><Creative><CompanionAds><Companion width=\"300\" height=\"250\">"
                + "<StaticResource creativeType=\"image/png\">" + server.url() + "/media/slide1.png</StaticResource></Companion></CompanionAds></Creative>"
                + "</Creatives></InLine></Ad></VAST>";
        return ad("vast").put("adm", adm).put("is_full_screen_click", true);
    }

    protected void show(JSONObject ad) throws Exception {
        SELVOTROLogical.showAd(game, ad.toString(), new ADListener() {
            @Override
            public void onDisplay() {
                events.add("display");
            }

            @Override
            public void onClick() {
                events.add("click");
            }

            @Override
            public void onClosed() {
                events.add("closed");
            }

            @Override
            public void onDisplayFailed(String message) {
                events.add("failed");
            }

            @Override
            public void onUserEarnedReward() {
                events.add("reward");
            }

            @Override
            public void onVastClick() {
                events.add("vast click");
            }
        });
        // The one-element array lets the lambda hand back the intent; polling runs the main looper
        // until showAd has started an activity.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // the device's decoder gives each cached file a first frame
        for (File file : new File(SELVOTROLogical.FILE_CACHE_PATH).listFiles()) {
            Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 1, frame);
        }
        screen = Robolectric.buildActivity(TransparentActivity.class, started[0]).setup();
        // An always-true condition runs the main looper once, so work posted during setup
        // completes before the test goes on.
        await(() -> true);
    }

    protected <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }

    /**
     * The screen's video view: its own, or the one in the VAST player.
     */
    protected VideoView videoView() {
        View own = view(R.id.vv_videoview);
        return own != null ? (VideoView) own : (VideoView) ((ViewGroup) view(R.id.videoPlayerWithAdPlayback)).getChildAt(0);
    }

    protected ShadowVideoView video() {
        return shadowOf(videoView());
    }

    /**
     * The device's media player has the video ready and starts rendering it.
     */
    protected void playVideo(int durationMs) throws Exception {
        // Registers the screen's own video URI with the shadow player for the given duration so
        // prepare succeeds, hands the prepared player to the screen's listener, then signals that
        // rendering has started.
        String url = video().getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        player = new MediaPlayer();
        player.setDataSource(url);
        player.prepare();
        video().setDuration(durationMs);
        video().getOnPreparedListener().onPrepared(player);
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
    }

    protected static void idleFor(long millis) {
        // Uses simulated time: the looper clock moves forward and tasks due within it run, with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void await(Callable<Boolean> done) throws Exception {
        // Real-time polling for up to 10 s in 5 ms steps, so work on other threads such as the
        // server can progress; each pass drains the main looper first.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
