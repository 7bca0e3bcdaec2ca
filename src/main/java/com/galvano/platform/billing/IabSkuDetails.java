/*
 * Describes one store product, built either from separate fields or from a details JSON string.
 * The field form has an empty description, no JSON and its own validity. The JSON form reads type,
 * title, description and price from the JSON, takes the item type from its caller and sets
 * validity to 0.
 */
package com.galvano.platform.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product: its SKU, name, price and kind. Google Play products also keep the store's JSON
 * (with "price_currency_code"); OneStore products keep their validity.
 */
public class IabSkuDetails {

    private final String mType;
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mItemType;
    private final String mPrice;
    private final int mValidity;
    private final String mJson;

    /**
     * A OneStore product.
     */
    public IabSkuDetails(String type, String id, String name, String kind, String price, int validity) {
        // Here type and item type come from separate arguments; in the JSON form the type is read
        // from the JSON.
        mType = type;
        mSku = id;
        mTitle = name;
        mDescription = "";
        mItemType = kind;
        mPrice = price;
        mValidity = validity;
        mJson = null;
    }

    /**
     * A Google Play product from the store's details JSON.
     */
    public IabSkuDetails(String itemType, String json) throws JSONException {
        // Only productId is required: a missing one throws JSONException to the caller. Other
        // missing keys become empty strings.
        JSONObject details = new JSONObject(json);
        mType = details.optString("type");
        mSku = details.getString("productId");
        mTitle = details.optString("title");
        mDescription = details.optString("description");
        mItemType = itemType;
        mPrice = details.optString("price");
        mValidity = 0;
        mJson = json;
    }

    public String getType() {
        return mType;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getPrice() {
        return mPrice;
    }

    public int getmValidity() {
        return mValidity;
    }

    public String getJson() {
        return mJson;
    }
}
