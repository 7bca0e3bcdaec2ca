/*
 * Declares the listeners a billing backend calls back on: one for start, one for purchases, one
 * for inventory queries and one for consumption. In the Google and MyCard backends each call
 * answers exactly one method of its listener.
 */
package com.galvano.platform.billing;

import java.util.List;

/**
 * The answers of a billing backend (IIabService) to GalvanoIabService.
 */
public interface IIabCallback {

    interface OnInitListener {
        void success(IabResult result);

        void fail(IabResult result);
    }

    interface OnPurchaseListener {
        void alreadyOwned(IabPurchase purchase);

        /**
         * Both backends here pass null, as no purchase exists when the user backs out.
         */
        void cancelled(IabPurchase purchase);

        void fail(IabResult result);

        void success(IabPurchase purchase);
    }

    interface OnQueryInventoryListener {
        void fail(IabResult result);

        void success(IabInventory inventory);
    }

    interface OnConsumeListener {
        /** One result per purchase, in the order of the purchases. */
        void OnConsumeFinishedListener(List<IabPurchase> purchases, List<IabResult> results);
    }
}
