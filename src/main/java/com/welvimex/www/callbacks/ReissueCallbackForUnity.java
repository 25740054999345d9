/*
 * Receives the reissue results as a single string for Unity.
 */
package com.welvimex.www.callbacks;

public interface ReissueCallbackForUnity {
    void onReissueVerifyResult(String paymentResults);
}
