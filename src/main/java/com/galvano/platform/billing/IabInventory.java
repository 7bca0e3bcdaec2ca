/*
 * Collects an inventory query's results in two maps keyed by SKU that keep insertion order, so
 * lists come out in the order the backend added entries. Adding a second entry for the same SKU
 * replaces the first but keeps its original position.
 */
package com.galvano.platform.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the details of the queried products and the purchases the user
 * owns, each by SKU.
 */
public class IabInventory {

    private final Map<String, IabSkuDetails> mSkuDetails = new LinkedHashMap<String, IabSkuDetails>();
    private final Map<String, IabPurchase> mPurchases = new LinkedHashMap<String, IabPurchase>();

    void addSkuDetails(IabSkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }

    void addPurchase(IabPurchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    public IabSkuDetails getSkuDetails(String sku) {
        // Null when no details were added for that SKU.
        return mSkuDetails.get(sku);
    }

    /**
     * Returns a fresh list, so callers can change it without touching the inventory.
     */
    public List<IabPurchase> getAllPurchases() {
        return new ArrayList<IabPurchase>(mPurchases.values());
    }

    /**
     * The SKUs the query reported on: with querySkuDetails those it has details of, otherwise
     * those the user owns.
     */
    public List<String> getAllQueriedSkus(boolean querySkuDetails) {
        return new ArrayList<String>(querySkuDetails ? mSkuDetails.keySet() : mPurchases.keySet());
    }
}
