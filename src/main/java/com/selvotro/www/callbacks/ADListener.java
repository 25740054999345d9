package com.selvotro.www.callbacks;

/**
 * What the game hears about an ad it showed.
 */
public interface ADListener {
    void onDisplay();

    void onClick();

    void onClosed();

    void onDisplayFailed(String message);

    void onUserEarnedReward();

    void onVastClick();
}
