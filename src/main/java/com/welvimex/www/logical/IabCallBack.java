package com.welvimex.www.logical;

/**
 * What a store SDK reports back to AFtPaySDK during one payment.
 */
public interface IabCallBack {
    void onPaymentResult(PaymentResult paymentResult);

    void onOrderVerifyResult(PaymentResult paymentResult);
}
