/*
 * Runs a purchase as a web payment. launchPurchaseFlow splits the payload into payment key and
 * auth code, keeps them with the SKU and listener, and opens MyCardPaymentActivity on the web
 * client URL with auth_code added. handleActivityResult then reports cancelled, fail, or success
 * with a purchase built from the kept fields and the returned trade number. Start, inventory query
 * and consume succeed at once without any store call.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvano.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The MyCard backend: a web payment. The payment page at GalvanoIabService's web client URL gets
 * the auth code the billing server issued with the payment key; MyCardPaymentActivity shows it
 * and its outcome comes back through handleActivityResult (request code MYCARD_PAYMENT_RC_CODE).
 * MyCard has no store inventory to query or consume.
 */
class MyCardIabService implements IIabService {

    private static final String TAG = "[MyCardIabService]";

    private final Activity mActivity;
    private IIabCallback.OnPurchaseListener mPurchaseListener;
    /**
     * These three fields hold the state of the one pending payment, and a new launch overwrites
     * them.
     */
    private String mSku;
    private String mPaymentKey;
    private String mAuthCode;

    public MyCardIabService(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void startIabService(IIabCallback.OnInitListener initListener) {
        initListener.success(new IabResult(0, "", mActivity));
    }

    @Override
    public void stopIabService(IIabCallback.OnInitListener initListener) {
        mPurchaseListener = null;
    }

    @Override
    public boolean isIabServiceInitialized() {
        return true;
    }

    /**
     * developerPayload is "paymentKey,authCode".
     */
    @Override
    public void launchPurchaseFlow(Activity act, String productId, int requestCode, String itemType,
            IIabCallback.OnPurchaseListener purChasesListener, String developerPayload) {
        // A limit of 2 keeps any further commas inside the auth code. With no comma the whole
        // payload is the payment key and the auth code is empty. For example, payload K1,AB,C
        // gives key K1 and code AB,C.
        String[] keys = developerPayload.split(",", 2);
        mSku = productId;
        mPaymentKey = keys[0];
        mAuthCode = keys.length > 1 ? keys[1] : "";
        mPurchaseListener = purChasesListener;
        // appendQueryParameter encodes the auth code and keeps any query the URL already has.
        String url = Uri.parse(GalvanoIabService.getInstance().getWebClientURL()).buildUpon()
                .appendQueryParameter("auth_code", mAuthCode).build().toString();
        Logger.d(TAG + " launchPurchaseFlow : " + url);
        act.startActivityForResult(new Intent(act, MyCardPaymentActivity.class).putExtra(MyCardPaymentActivity.EXTRA_URL, url),
                GalvanoIabService.MYCARD_PAYMENT_RC_CODE);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != GalvanoIabService.MYCARD_PAYMENT_RC_CODE || mPurchaseListener == null) {
            return false;
        }
        IIabCallback.OnPurchaseListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Leaving the page without a result, or any result other than OK, counts as a cancel.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.cancelled(null);
            return true;
        }
        String code = data.getStringExtra(MyCardPaymentActivity.RESULT_CODE);
        String tradeNo = data.getStringExtra(MyCardPaymentActivity.TRADE_NO);
        Logger.d(TAG + " handleActivityResult : result_code : " + code + " trade_no : " + tradeNo);
        if ("0".equals(code)) {
            // The trade number serves as both order id and receipt, the auth code as token, and
            // the payment key as developer payload, which getPaymentKey then returns.
            listener.success(new IabPurchase(mSku, tradeNo, mAuthCode, tradeNo, mPaymentKey));
        } else {
            // Any code other than "0" fails with code 6 and names the page's code in the message.
            listener.fail(new IabResult(6, "MYCARD_PAYMENT_FAILED(" + code + ")", mActivity));
        }
        return true;
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            IIabCallback.OnQueryInventoryListener queryInventoryListener) {
        queryInventoryListener.success(new IabInventory());
    }

    @Override
    public void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener purChasesListener) {
        List<IabResult> results = new ArrayList<IabResult>();
        // One success per purchase keeps the one-result-per-purchase order that the consume
        // listener expects.
        for (int i = 0; i < purchases.size(); i++) {
            results.add(new IabResult(0, "", mActivity));
        }
        purChasesListener.OnConsumeFinishedListener(purchases, results);
    }

    @Override
    public void callThirdpartyAPI(Activity activity) {
    }
}
