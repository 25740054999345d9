/*
 * Plays ads through AdTestSupport and checks the video screen: video caching, close button timing
 * and placement, clicks, rewards, errors, pause and resume, and rotation. Timed steps run on
 * simulated looper time, so idle pairs that straddle a threshold, such as 4900 ms and then 200 ms
 * more, pin down when a step fires. The events lists fix the callback order.
 */
package com.selvotro.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.ftcomm.www.http.CacheFileUtil;
import com.selvotro.www.logical.SELVOTROLogical;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdVideoTest extends AdTestSupport {

    private View content() {
        // The parent of rl_videocontent is the view that takes the first-frame background and the
        // full-screen click.
        return (View) view(R.id.rl_videocontent).getParent();
    }

    @Test
    public void interstitialPlaysThenCloses() throws Exception {
        String videoUrl = server.url() + "/media/star-farm.mp4";
        show(ad("interstitial").put("video", new JSONObject().put("url", videoUrl)));
        // The cache name is derived from the URL, and matching bytes show the whole video was
        // downloaded before the screen opened.
        File cached = CacheFileUtil.getCacheFile(SELVOTROLogical.FILE_CACHE_PATH, CacheFileUtil.getCacheFileNameFromUrl(videoUrl));
        assertArrayEquals(Files.readAllBytes(Paths.get("example/media/star-farm.mp4")), Files.readAllBytes(cached.toPath()));
        assertTrue(content().getBackground() instanceof BitmapDrawable);
        await(() -> ((ImageView) view(R.id.ic_buttom_portrait).findViewById(R.id.iv_appicon)).getDrawable() != null);
        playVideo(15000);

        assertEquals(Arrays.asList("display"), events);
        assertEquals(View.GONE, view(R.id.iv_close).getVisibility());
        // The default show_close_second is 2, so the real close is hidden at first and, after 2100
        // ms, shown together with iv_close_mock.
        idleFor(2100);
        assertEquals(View.VISIBLE, view(R.id.iv_close_mock).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv_close).getVisibility());

        view(R.id.iv_close).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("display", "closed"), events);
        assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
    }

    @Test
    public void rewardedVideoRewardsThenShowsItsLandingPage() throws Exception {
        show(ad("rewarded"));
        await(() -> ((ImageView) view(R.id.ftiv_getWH)).getDrawable() != null);
        playVideo(20000);

        // With no reward_time, completion alone grants the reward and switches to the landing
        // page: three slides, video and sound switch hidden, and one video_complete event with the
        // ad's bid, id and adid.
        video().getOnCompletionListener().onCompletion(player);

        assertEquals(Arrays.asList("display", "reward"), events);
        assertEquals(View.VISIBLE, view(R.id.fl_landingpage).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_videocontent).getVisibility());
        assertEquals(View.GONE, view(R.id.sound_switch).getVisibility());
        assertEquals(3, ((ViewPager) view(R.id.viewpager)).getAdapter().getCount());
        await(() -> server.received().size() == 1);
        assertEquals("/event/video_complete {\"bid\":\"bid-1\",\"id\":\"ad-rewarded\",\"adid\":\"unit-1\"}", server.received().get(0));
    }

    private void assertShiftedBy(int shift) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view(R.id.iv_close).getLayoutParams();
        // Each margin is 0 or plus or minus the shift, and at least one is nonzero, so the button
        // moved by exactly that amount in some direction.
        assertTrue(Arrays.asList(0, shift, -shift).contains(params.topMargin));
        assertTrue(Arrays.asList(0, shift, -shift).contains(params.rightMargin));
        assertTrue(params.topMargin != 0 || params.rightMargin != 0);
    }

    @Test
    public void realCloseWaitsByCloseTypeAndMovesByCloseAreaType() throws Exception {
        // close_type 3 with no video: the real close appears between 4900 and 5100 ms.
        // close_area_type 3 shifts it by half the mock's width, so an 80 px mock gives 40.
        show(ad("interstitial").put("show_close_second", 0).put("close_type", 3).put("close_area_type", 3));
        int mockSize = view(R.id.iv_close_mock).getLayoutParams().width;

        assertEquals(View.VISIBLE, view(R.id.iv_close_mock).getVisibility());
        idleFor(4900);
        assertEquals(View.GONE, view(R.id.iv_close).getVisibility());
        idleFor(200);
        assertEquals(View.VISIBLE, view(R.id.iv_close).getVisibility());
        assertShiftedBy(mockSize / 2);
        screen.pause().stop().destroy();

        // close_type 2 on a rewarded ad: iv_close_mock shows within 1100 ms, and the real close is
        // still hidden at 4000 ms. close_area_type 2 shifts by 30% of the mock's width, truncated,
        // so 80 px gives 24.
        show(ad("rewarded").put("close_type", 2).put("close_area_type", 2));
        playVideo(1500);
        idleFor(1100);
        assertEquals(View.VISIBLE, view(R.id.iv_close_mock).getVisibility());
        idleFor(2900);
        assertEquals(View.GONE, view(R.id.iv_close).getVisibility());
        idleFor(200);
        assertShiftedBy((int) (mockSize * 0.3));
    }

    @Test
    public void adThatNeedsAClickTakesTheFirstCloseTapAsAClick() throws Exception {
        // With is_click, the first close tap opens click_url through ACTION_VIEW and reports only
        // "click" without finishing; the second tap closes.
        show(ad("interstitial").put("is_click", true).put("show_close_second", 0));
        idleFor(10);

        view(R.id.iv_close).performClick();

        assertEquals(Arrays.asList("click"), events);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.example/star-farm", opened.getDataString());
        assertFalse(screen.get().isFinishing());
        view(R.id.iv_close).performClick();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void fullScreenClickFollowsTheAd() throws Exception {
        show(ad("interstitial"));
        assertFalse(content().isClickable());
        screen.pause().stop().destroy();
        events.clear();

        show(ad("rewarded").put("is_full_screen_click", true));
        assertTrue(content().isClickable());
        content().performClick();
        assertEquals(Arrays.asList("click"), events);
    }

    @Test
    public void rewardComesOnceAtTheRewardTime() throws Exception {
        // reward_time 5 means 5 s of play: at 4900 ms no reward comes, at 5000 ms it does, and
        // completion afterwards adds no second one.
        show(ad("rewarded").put("reward_time", 5));
        playVideo(30000);

        ((android.widget.VideoView) view(R.id.vv_videoview)).seekTo(4900);
        idleFor(600);
        assertEquals(Arrays.asList("display"), events);
        ((android.widget.VideoView) view(R.id.vv_videoview)).seekTo(5000);
        idleFor(600);
        assertEquals(Arrays.asList("display", "reward"), events);

        video().getOnCompletionListener().onCompletion(player);
        idleFor(600);
        assertEquals(Arrays.asList("display", "reward"), events);
    }

    @Test
    public void videoErrorShowsTheLandingPageOrEndsTheInterstitial() throws Exception {
        // the first slide has not loaded (here it never does) when the video fails
        show(ad("rewarded").put("reward_time", 5).put("img_slides", new JSONArray().put(server.url() + "/media/missing.png")));
        playVideo(20000);
        // An I/O error on a rewarded video shows the landing page with no reward or close. The
        // single page still gets a positive size below the screen height, although its image never
        // loads.
        video().getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(View.VISIBLE, view(R.id.fl_landingpage).getVisibility());
        ViewPager pager = view(R.id.viewpager);
        await(() -> pager.getChildCount() == 1);
        ViewGroup.LayoutParams page = ((ViewGroup) pager.getChildAt(0)).getChildAt(0).getLayoutParams();
        DisplayMetrics screenSize = screen.get().getResources().getDisplayMetrics();
        assertTrue(page.width > 0 && page.height > 0 && page.height < screenSize.heightPixels);
        assertEquals(Arrays.asList("display"), events);
        screen.pause().stop().destroy();
        // nothing of the screen runs on after it is gone (the device's player ends at 20 s)
        idleFor(21000);
        // Duration.ZERO means nothing is queued, so no timer outlived the destroyed screen.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        show(ad("interstitial"));
        // events is not cleared, so the leading "display" belongs to the rewarded ad; the
        // interstitial's error reports "closed" then "failed" and finishes.
        video().getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(Arrays.asList("display", "closed", "failed"), events);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void pauseAndResumeKeepThePosition() throws Exception {
        show(ad("interstitial"));
        playVideo(15000);
        ((android.widget.VideoView) view(R.id.vv_videoview)).seekTo(4000);

        // Pause and resume map onto the video's state. When the screen is prepared again it seeks
        // the fresh player to the saved 4000 ms and plays, so 10 ms later the position is 4010.
        screen.pause();
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        screen.resume();
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());

        MediaPlayer again = new MediaPlayer();
        again.setDataSource(video().getVideoURIString());
        again.prepare();
        video().getOnPreparedListener().onPrepared(again);
        idleFor(10);
        assertEquals(4010, again.getCurrentPosition());
        assertTrue(again.isPlaying());
        assertEquals(Arrays.asList("display"), events);
    }

    @Test
    public void rotationResizesTheVideo() throws Exception {
        show(ad("interstitial"));

        // "+land" switches to landscape and configurationChange delivers it to the live activity,
        // after which the video content must exactly fill the new screen size.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();

        ViewGroup.LayoutParams params = view(R.id.rl_videocontent).getLayoutParams();
        DisplayMetrics screenSize = screen.get().getResources().getDisplayMetrics();
        assertEquals(screenSize.widthPixels, params.width);
        assertEquals(screenSize.heightPixels, params.height);
        assertTrue(params.width > params.height);
    }
}
