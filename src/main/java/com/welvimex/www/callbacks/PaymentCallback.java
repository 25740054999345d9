/*
 * Hears one payment's outcome and, in a separate call, its verification result.
 */
package com.welvimex.www.callbacks;

import com.welvimex.www.logical.PaymentResult;

public interface PaymentCallback {
    void onPaymentResult(PaymentResult paymentResult);

    void onOrderVerifyResult(PaymentResult receiptData);
}
