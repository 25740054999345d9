/*
 * Every text field starts as "" and the track id starts as a new random UUID, so a fresh result is
 * never null. The setters accept null, which is why secondCheck exists. toJSONObject writes each
 * field under its own name for the game.
 */
package com.welvimex.www.logical;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * One payment as the game sees it. status: "1" paid, "2" failed, "6" pending, "9" cancelled,
 * "0" verified, "3" verification failed, "4" verification error, "22" already shipped.
 */
public class PaymentResult {
    public String id = "";              // pre-order id
    public String orderID = "";         // store order id
    public String productID = "";
    public String productType = "";
    public String userID = "";
    public String amazonUserId = "";
    public String ext = "";
    public String status = "";
    public String errorCode = "";
    public String errorDesc = "";
    public String shipped = "";
    public String paymentType = "";
    public String expiryTime = "";
    public String isTrialPeriod = "";
    public String googlePurchaseToken = "";
    public String currency = "";
    /**
     * Ints default to 0; only price has a setter, so base_price is set by direct assignment.
     */
    public int base_price;
    public int price;
    /**
     * Each instance gets its own id at construction; secondCheck leaves it alone, so a null passed
     * to the setter stays null.
     */
    private String sdk_payment_track_id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setAmazonUserId(String amazonUserId) {
        this.amazonUserId = amazonUserId;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getGooglePurchaseToken() {
        return googlePurchaseToken;
    }

    public void setGooglePurchaseToken(String googlePurchaseToken) {
        this.googlePurchaseToken = googlePurchaseToken;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getSdk_payment_track_id() {
        return sdk_payment_track_id;
    }

    public void setSdk_payment_track_id(String sdk_payment_track_id) {
        this.sdk_payment_track_id = sdk_payment_track_id;
    }

    /**
     * Checked again before the result goes to the game: no text field reaches it as null.
     */
    public void secondCheck() {
        // Each text field that is null becomes "", and any other value is kept; the two int fields
        // cannot be null and are skipped.
        id = id == null ? "" : id;
        orderID = orderID == null ? "" : orderID;
        productID = productID == null ? "" : productID;
        productType = productType == null ? "" : productType;
        userID = userID == null ? "" : userID;
        amazonUserId = amazonUserId == null ? "" : amazonUserId;
        ext = ext == null ? "" : ext;
        status = status == null ? "" : status;
        errorCode = errorCode == null ? "" : errorCode;
        errorDesc = errorDesc == null ? "" : errorDesc;
        shipped = shipped == null ? "" : shipped;
        paymentType = paymentType == null ? "" : paymentType;
        expiryTime = expiryTime == null ? "" : expiryTime;
        isTrialPeriod = isTrialPeriod == null ? "" : isTrialPeriod;
        googlePurchaseToken = googlePurchaseToken == null ? "" : googlePurchaseToken;
        currency = currency == null ? "" : currency;
    }

    /**
     * JSONObject.put removes a key whose value is null, so calling secondCheck first keeps every
     * text key present in the output.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("orderID", orderID);
            json.put("productID", productID);
            json.put("productType", productType);
            json.put("userID", userID);
            json.put("amazonUserId", amazonUserId);
            json.put("ext", ext);
            json.put("status", status);
            json.put("errorCode", errorCode);
            json.put("errorDesc", errorDesc);
            json.put("shipped", shipped);
            json.put("paymentType", paymentType);
            json.put("expiryTime", expiryTime);
            json.put("isTrialPeriod", isTrialPeriod);
            json.put("googlePurchaseToken", googlePurchaseToken);
            json.put("currency", currency);
            // Ints are written as numbers, not strings, so a price that was never set appears as
            // 0.
            json.put("base_price", base_price);
            json.put("price", price);
            json.put("sdk_payment_track_id", sdk_payment_track_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
