/*
 * A horizontal progress bar driven by AbstractCustomCountDownTimer, with progress counted in
 * thousandths of the duration. setDuration restarts the count from zero. onPause and onResume
 * pause and resume the timer, so time between them does not count. finish ends the count, whether
 * early or on time, and fires the listener at most once.
 */
package com.selvotro.www.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.selvotro.www.utils.AbstractCustomCountDownTimer;

/**
 * A bar that fills up over a given time, then calls its listener once.
 */
public class CountDownProgressBar extends ProgressBar {
    public interface OnFinishListener {
        void onFinish();
    }

    private AbstractCustomCountDownTimer timer;
    private OnFinishListener listener;

    public CountDownProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        // A range of 0 to 1000 lets each 100 ms tick move the bar in steps finer than a percent.
        setMax(1000);
    }

    public void setDuration(final int millis, OnFinishListener onFinishListener) {
        // The earlier timer is cancelled so that two timers never drive the bar at once.
        if (timer != null) {
            timer.cancel();
        }
        listener = onFinishListener;
        setProgress(0);
        timer = new AbstractCustomCountDownTimer(millis, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed share times 1000. For example, millis 5000 with 3000 left gives 1000 *
                // 2000 / 5000 = 400; the product is a long because millisUntilFinished is.
                setProgress((int) (getMax() * (millis - millisUntilFinished) / millis));
            }

            @Override
            public void onFinish() {
                finish();
            }
        }.start();
    }

    public void onPause() {
        if (timer != null) {
            timer.pause();
        }
    }

    public void onResume() {
        if (timer != null) {
            timer.resume();
        }
    }

    /**
     * Ends the countdown now: the bar is full and the listener is called, if it was not yet.
     */
    public void finish() {
        if (timer != null) {
            timer.cancel();
        }
        setProgress(getMax());
        OnFinishListener finished = listener;
        // The listener is cleared before it is called, so a second finish does not call it again.
        // That holds whether the second call comes from the timer, a caller or onFinish itself.
        listener = null;
        if (finished != null) {
            finished.onFinish();
        }
    }
}
