/*
 * Carries the same two results as PaymentCallback, each passed as a string.
 */
package com.welvimex.www.callbacks;

public interface PaymentCallbackForUnity {
    void onPaymentResult(String paymentResult);

    void onOrderVerifyResult(String receiptData);
}
