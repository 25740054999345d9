/*
 * Receives the server's subscription answer as raw text, or an error code.
 */
package com.welvimex.www.callbacks;

public interface GetSubsOrdersCallbackForUnity {
    void onSuccess(String result);

    void onFailed(String errorCode);
}
