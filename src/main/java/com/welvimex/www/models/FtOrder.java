/*
 * Holds one order as plain fields with getters and setters; the only derived value is the
 * product-type code. save2db passes the whole object to the database helper, so whatever fields
 * were set beforehand is what gets written. Prices are whole ints, and the status is a string
 * rather than one of the int codes.
 */
package com.welvimex.www.models;

import com.welvimex.www.db.FTPDBUtil;

/**
 * A local order, one row of the orders table, keyed by its pre-order id. Statuses as in
 * PaymentResult, plus "21" consumed.
 */
public class FtOrder {
    private String p_order_id;
    private String user_id;
    private String product_id;
    private String type;
    private int base_price;
    private int price;
    private String currency_code;
    private String payload;
    private String channel;
    /**
     * Kept as a string, so compare it with equals against values such as "21", not with ==.
     */
    private String status;
    private String c_order_id;
    private String c_original_json;
    private String c_token;
    private String amazonUserId;

    public String getP_order_id() {
        return p_order_id;
    }

    public void setP_order_id(String p_order_id) {
        this.p_order_id = p_order_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    /**
     * The store's product type: "inapp" or "subs".
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The type as a code: 2 for a subscription, 1 for a consumable.
     */
    public int getProductType() {
        // Any value other than exactly "subs" maps to 1, including null, "SUBS" or "inapp";
        // calling equals on the literal means an unset type cannot throw NullPointerException.
        return "subs".equals(type) ? 2 : 1;
    }

    public int getBase_price() {
        return base_price;
    }

    public void setBase_price(int base_price) {
        this.base_price = base_price;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getCurrency_code() {
        return currency_code;
    }

    public void setCurrency_code(String currency_code) {
        this.currency_code = currency_code;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getC_order_id() {
        return c_order_id;
    }

    public void setC_order_id(String c_order_id) {
        this.c_order_id = c_order_id;
    }

    public String getC_original_json() {
        return c_original_json;
    }

    public void setC_original_json(String c_original_json) {
        this.c_original_json = c_original_json;
    }

    public String getC_token() {
        return c_token;
    }

    public void setC_token(String c_token) {
        this.c_token = c_token;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public void setAmazonUserId(String amazonUserId) {
        this.amazonUserId = amazonUserId;
    }

    /**
     * Inserts the order, or replaces the row with the same pre-order id.
     */
    public void save2db() {
        // Setters change only this object, so call this again after each change, such as a new
        // status, for the stored row to follow.
        FTPDBUtil.getInstance().saveOrder(this);
    }
}
