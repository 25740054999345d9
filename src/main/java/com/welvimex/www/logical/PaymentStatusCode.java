/*
 * Integer status codes for payment outcomes, grouped by range: single digits are successes
 * (payment, order verification), 1xxx setup and user errors, 2xxx purchase outcomes, 3xxx product
 * lookup failures, 4xxx pre-order request errors and 5xxx order verification errors. The class
 * holds only constants and has no logic, so callers compare these values directly.
 */
package com.welvimex.www.logical;

/**
 * Error codes in PaymentResult. PAYMENT_SUCCESS is 1: "1" picks the success track.
 */
public class PaymentStatusCode {
    public static final int PAYMENT_SUCCESS = 1;
    public static final int ORDER_VERIFY_SUCCESS = 2;

    public static final int INIT_ERROR = 1001;
    public static final int ERROR_USERID = 1002;
    public static final int ERROR_EXT = 1003;
    public static final int INAPP_INPROGRESS_ERROR = 1004;

    public static final int PAYMENT_CANCEL = 2001;
    public static final int PAYMENT_FAILED = 2002;
    public static final int PAYMENT_PENDING = 2003;
    public static final int PAYMENT_EXIST_SUBS = 2004;
    public static final int PAYMENT_PURCHASE_ISNULL = 2005;

    public static final int INVENTORY_FAILED = 3001;
    public static final int INVENTORY_SKU_NOTFOUND = 3002;

    public static final int CLIENT_REQUEST_ERROR = 4001;
    public static final int CLIENT_ORDERREGIST_ERROR = 4002;
    public static final int PRE_ORDER_SERVER_ERROR = 4003;
    public static final int PRE_ORDER_EXCEPTION = 4004;

    public static final int ORDER_VERIFY_EXCEPTION = 5001;
    public static final int ORDER_VERIFY_SERVER_ERROR = 5002;
    public static final int ORDER_VERIFY_SIGNATURE_ERROR = 5003;
    public static final int TEST_MISSORDER = 5004;
}
