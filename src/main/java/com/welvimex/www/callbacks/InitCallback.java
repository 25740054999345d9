package com.welvimex.www.callbacks;

/**
 * Receives "1" when the SDK started and "0" when it did not.
 */
public interface InitCallback {
    void onInitResult(String result);
}
