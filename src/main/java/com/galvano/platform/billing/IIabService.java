/*
 * Defines the contract every market backend meets: start and stop, launch a purchase whose result
 * arrives later through handleActivityResult, query owned purchases and product details, and
 * consume purchases. requestCode is passed along, but the Google and MyCard backends start their
 * pages with their own fixed codes.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * A market's billing backend. GalvanoIabService picks one per market (OneStoreIabService,
 * GoogleIabService, MyCardIabService) and reports its answers to the game.
 */
interface IIabService {

    /**
     * The Google and MyCard backends answer initListener before returning.
     */
    void startIabService(IIabCallback.OnInitListener initListener);

    void stopIabService(IIabCallback.OnInitListener initListener);

    /**
     * Starts the store's purchase of productId. developerPayload is the payment key the billing
     * server issued for it (on MyCard "paymentKey,authCode").
     */
    void launchPurchaseFlow(Activity act, String productId, int requestCode, String itemType,
            IIabCallback.OnPurchaseListener purChasesListener, String developerPayload);

    void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            IIabCallback.OnQueryInventoryListener queryInventoryListener);

    void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener purChasesListener);

    /** True when the result answers this backend's own request. */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * The MyCard backend always answers true; the Google one answers whether it currently holds a
     * service instance.
     */
    boolean isIabServiceInitialized();

    void callThirdpartyAPI(Activity activity);
}
