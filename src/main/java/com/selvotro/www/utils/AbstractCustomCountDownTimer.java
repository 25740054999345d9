/*
 * Counts down on the main looper by reposting one Runnable. That Runnable computes the time left
 * from a fixed stop time on SystemClock.elapsedRealtime, so a slow queue does not stretch the
 * total. pause stores the time left and removes the Runnable, and resume sets a new stop time from
 * what was stored. start resets all state, while cancel stops the count without calling onFinish.
 */
package com.selvotro.www.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown on the main thread, like android.os.CountDownTimer, that can also be paused and
 * resumed.
 */
public abstract class AbstractCustomCountDownTimer {
    private final long millisInFuture;
    private final long countDownInterval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long stopTime;
    private long pausedLeft;
    private boolean running;
    private boolean paused;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The time left is computed afresh on every run rather than counted down by the
            // interval, so late runs never add up to extra time.
            long left = stopTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                // running is cleared first, so pause or resume called from onFinish does nothing.
                running = false;
                onFinish();
            } else {
                onTick(left);
                // For example, with a 100 ms interval and 30 ms left, the next run comes 30 ms
                // later and finishes.
                handler.postDelayed(this, Math.min(countDownInterval, left));
            }
        }
    };

    public AbstractCustomCountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final AbstractCustomCountDownTimer start() {
        // A pending tick is removed first, so a restart leaves only one chain of ticks.
        handler.removeCallbacks(tick);
        stopTime = SystemClock.elapsedRealtime() + millisInFuture;
        running = true;
        paused = false;
        // The tick is posted rather than run here, so the first onTick comes on a later pass of
        // the main loop.
        handler.post(tick);
        return this;
    }

    public final void pause() {
        if (running && !paused) {
            handler.removeCallbacks(tick);
            // If pausedLeft is 0 or less, resume posts a tick that finishes at once.
            pausedLeft = stopTime - SystemClock.elapsedRealtime();
            paused = true;
        }
    }

    public final void resume() {
        if (running && paused) {
            stopTime = SystemClock.elapsedRealtime() + pausedLeft;
            paused = false;
            handler.post(tick);
        }
    }

    public final void cancel() {
        handler.removeCallbacks(tick);
        running = false;
    }
}
