/*
 * Holds one product's store details as strings and renders them as a JSON object with fixed keys,
 * which toString also uses. The price stays as the store's text, not a number. Only productId has
 * a getter, so the other fields can be read back only through the JSON.
 */
package com.welvimex.www.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store gives them.
 */
public class PayProduct {
    private String productId;
    private String price;
    private String currency;
    private String currencySymbol;
    private String title;
    private String desc;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * org.json's put removes the key when the value is null, so unset fields are missing from the
     * result rather than present as null.
     */
    public JSONObject getJSONObject() throws JSONException {
        return new JSONObject()
                .put("productId", productId)
                .put("price", price)
                .put("currency", currency)
                .put("currencySymbol", currencySymbol)
                .put("title", title)
                .put("desc", desc);
    }

    @Override
    public String toString() {
        try {
            return getJSONObject().toString();
        } catch (JSONException e) {
            // Falls back to the bare id so that toString never throws.
            return productId;
        }
    }
}
