/*
 * Receives the products as one JSON string, or a failure without detail.
 */
package com.welvimex.www.callbacks;

/**
 * Products as {"keys":[...],"values":[...]}.
 */
public interface GetProductsCallbackForUnity {
    void onProductsInfo(String productsJson);

    void onFailed();
}
