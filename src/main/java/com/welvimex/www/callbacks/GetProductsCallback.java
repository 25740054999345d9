/*
 * Receives a map of products, or a failure that carries no detail.
 */
package com.welvimex.www.callbacks;

import com.welvimex.www.models.PayProduct;

import java.util.Map;

public interface GetProductsCallback {
    void onProductsInfo(Map<String, PayProduct> data);

    void onFailed();
}
