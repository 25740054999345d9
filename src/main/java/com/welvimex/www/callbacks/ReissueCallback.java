/*
 * Receives the verification results of reissued orders together in one list.
 */
package com.welvimex.www.callbacks;

import com.welvimex.www.logical.PaymentResult;

import java.util.ArrayList;

public interface ReissueCallback {
    void onReissueVerifyResult(ArrayList<PaymentResult> paymentResults);
}
