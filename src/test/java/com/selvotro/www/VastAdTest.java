/*
 * Robolectric tests of a VAST video ad screen, driven through the AdTestSupport helpers. Each test
 * shows an ad and starts or fails playback through the shadowed VideoView. It then advances time
 * with idleFor and checks the recorded event names, control visibility, server reports and whether
 * the screen is finishing. The events list is shared within a test, so a second show in the same
 * test appends to the names left by the first screen.
 */
package com.selvotro.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VastAdTest extends AdTestSupport {

    @Test
    public void vastAdPlaysToTheEndAndLeavesItsCompanion() throws Exception {
        // The width and height are chained onto the ad object from vastAd; after completion this
        // test expects a companion slot holding exactly one child view.
        show(vastAd("00:00:00").put("width", 300).put("height", 250));
        // 20000 is twenty seconds in milliseconds.
        playVideo(20000);
        // The 600 ms of idle time let the controls update before their visibility is read.
        idleFor(600);

        // Only "display" is recorded before completion; the reward must not appear yet.
        assertEquals(Arrays.asList("display"), events);
        assertEquals(View.VISIBLE, view(R.id.learnMoreButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.sound_switch).getVisibility());
        assertEquals(View.GONE, view(R.id.loading_bar).getVisibility());
        // The click starts an activity whose data string is the ad's click-through target, and it
        // is logged later as "vast click".
        view(R.id.learnMoreButton).performClick();
        assertEquals("https://play.example/rocket-run", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Robolectric plays no media, so completion is fired directly through the listener the
        // shadow captured from the video view.
        video().getOnCompletionListener().onCompletion(player);
        idleFor(10);

        // The reward comes last and only after completion, behind the click that happened during
        // playback.
        assertEquals(Arrays.asList("display", "vast click", "reward"), events);
        // The report is awaited because it arrives off the main looper; exactly one request is
        // expected, and it names the ad id.
        await(() -> server.received().size() == 1);
        assertTrue(server.received().get(0).contains("\"id\":\"ad-vast\""));
        // Completion swaps the player for the companion: the slot becomes visible and the video
        // container is gone.
        assertEquals(View.VISIBLE, view(R.id.companionAdSlot).getVisibility());
        assertEquals(1, ((ViewGroup) view(R.id.companionAdSlot)).getChildCount());
        assertEquals(View.GONE, view(R.id.videoPlayerWithAdPlayback).getVisibility());
        assertFalse(screen.get().isFinishing());
        // A pause and resume after completion must not bring back the playback controls; both stay
        // INVISIBLE.
        screen.pause().resume();
        idleFor(600);
        assertEquals(View.INVISIBLE, view(R.id.skipButton).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.learnMoreButton).getVisibility());
        ((View) view(R.id.companionAdSlot).getParent()).performClick();
        // Clicking the companion's parent starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Time moves another twenty seconds before the close button is clicked; finishing is
        // asserted only after that click.
        idleFor(20000);
        view(R.id.iv_close).performClick();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void skipIsOfferedAfterTheOffsetAndEarnsTheRewardWithoutCompleteEvent() throws Exception {
        // A five second offset, so skipping is allowed from 00:00:05 of playback.
        show(vastAd("00:00:05"));
        playVideo(20000);

        // At 3000 ms, before the offset, the skip button is disabled and invisible.
        videoView().seekTo(3000);
        idleFor(600);
        assertFalse(view(R.id.skipButton).isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.skipButton).getVisibility());
        // At 5200 ms, past the offset, it is enabled and shown once the 600 ms idle has let the
        // controls refresh.
        videoView().seekTo(5200);
        idleFor(600);
        assertTrue(view(R.id.skipButton).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.skipButton).getVisibility());

        view(R.id.skipButton).performClick();
        idleFor(10);

        // Skipping still grants the reward, but no completion-side event is recorded.
        assertEquals(Arrays.asList("display", "reward"), events);
        assertTrue(screen.get().isFinishing());
        assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
        // The 200 ms sleep gives any background report time to arrive, so that the empty check
        // means that skipping sends nothing.
        Thread.sleep(200);
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void unusableMarkupOrPlayerErrorEndsTheScreen() throws Exception {
        // The markup has a Linear creative with an empty MediaFiles list, so there is nothing to
        // play; the ad fails within 10 ms and the screen finishes.
        show(vastAd("").put("adm", "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear>"
                + "<Duration>00:00:20</Duration><MediaFiles></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"));
        idleFor(10);
        assertEquals(Arrays.asList("failed"), events);
        assertTrue(screen.get().isFinishing());
        // The first screen is taken through its full lifecycle before the second show. Its
        // "closed" event lands between the two runs in the shared events list.
        screen.pause().stop().destroy();

        show(vastAd(""));
        playVideo(20000);
        // A player error (MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO) during playback adds
        // "failed" after "display" and finishes the screen.
        video().getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(Arrays.asList("failed", "closed", "display", "failed"), events);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void pauseAndResumeKeepThePosition() throws Exception {
        show(vastAd(""));
        playVideo(20000);
        // Seeking to 7000 ms gives pause a position to save.
        videoView().seekTo(7000);

        screen.pause();
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        // Resetting to 0 while paused checks that resume seeks back to the saved 7000 ms and does
        // not keep the player's own position.
        videoView().seekTo(0);
        screen.resume();

        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertEquals(7000, videoView().getCurrentPosition());
        idleFor(600);
        // A pause and resume cycle records no extra events.
        assertEquals(Arrays.asList("display"), events);
    }
}
