/*
 * Holds a purchase's store fields, fixed at construction, plus two optional overrides that setters
 * can add later: payment key and custom order id. The order id and payment key getters prefer the
 * override while it is non-null, and setting an override back to null restores the store value.
 */
package com.galvano.platform.billing;

/**
 * A store purchase, as its receipt goes to the billing server. The payment key is the one the
 * server issued for the purchase: the developer payload the store carried, unless it was set
 * (promotions); a custom order id, once set, is the order id the server gets.
 */
public class IabPurchase {

    private final String mSku;
    private final String mOrderId;
    private final String mToken;
    private final String mReceipt;
    private final String mDeveloperPayload;
    /**
     * Stays null unless set; once set it wins over the developer payload in getPaymentKey.
     */
    private String mPaymentKey;
    private String mCustomOrderId;

    public IabPurchase(String sku, String orderId, String token, String receipt, String developerPayload) {
        mSku = sku;
        mOrderId = orderId;
        mToken = token;
        mReceipt = receipt;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        // For example, with store order id A and custom order id B set, B is returned.
        return mCustomOrderId != null ? mCustomOrderId : mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getPaymentKey() {
        return mPaymentKey != null ? mPaymentKey : mDeveloperPayload;
    }

    public void setPaymentKey(String paymentKey) {
        mPaymentKey = paymentKey;
    }

    public void setCustomOrderId(String customOrderId) {
        mCustomOrderId = customOrderId;
    }
}
