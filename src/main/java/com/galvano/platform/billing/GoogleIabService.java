/*
 * Implements the billing backend over PlayBillingService, which service() fetches lazily and which
 * is dropped on stop or on a failed start. A purchase stores its listener and opens the buy page;
 * handleActivityResult later takes that listener once and maps the store's response to cancelled,
 * fail, alreadyOwned or success. Every purchase, whether from the buy page or from the owned list,
 * passes through toPurchase, which checks the RSA signature with the public key and parses the
 * purchase JSON. Inventory and consume calls run synchronously and answer their listener before
 * returning.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.galvano.android.utils.Logger;
import com.google.android.play.billing.PlayBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Google Play backend. Purchases go through the Play billing service's purchase page, whose
 * answer comes back through handleActivityResult (request code GOOGLE_PAYMENT_RC_CODE); every
 * purchase the store reports must be signed with the key whose public half the billing server
 * handed out. A stopped service connects again on its next call.
 */
class GoogleIabService implements IIabService {

    private static final String TAG = "[GoogleIabService]";
    private static final String ITEM_TYPE_INAPP = PlayBillingService.ITEM_TYPE_INAPP;

    private final Activity mActivity;
    private final String mPublicKey;
    private PlayBillingService mService;
    /**
     * Listener of the one outstanding purchase. A second launch before the first result replaces
     * it, and it is cleared once a result is delivered.
     */
    private IIabCallback.OnPurchaseListener mPurchaseListener;

    public GoogleIabService(Activity activity, String publicKey) {
        mActivity = activity;
        mPublicKey = publicKey;
    }

    private PlayBillingService service() {
        if (mService == null) {
            mService = PlayBillingService.getInstance();
        }
        return mService;
    }

    @Override
    public void startIabService(IIabCallback.OnInitListener initListener) {
        // 0 means supported. Any other store code fails the start and drops the service, so
        // isIabServiceInitialized reports false until some call fetches it again.
        int response = service().isBillingSupported(ITEM_TYPE_INAPP);
        Logger.d(TAG + " startIabService : isBillingSupported : " + response);
        if (response == 0) {
            initListener.success(new IabResult(0, "", mActivity));
        } else {
            mService = null;
            initListener.fail(new IabResult(response, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", mActivity));
        }
    }

    @Override
    public void stopIabService(IIabCallback.OnInitListener initListener) {
        // The listener argument is never called. A later call reaches service() and fetches the
        // instance again.
        mService = null;
        mPurchaseListener = null;
    }

    @Override
    public boolean isIabServiceInitialized() {
        // True after any call that went through service(), not only after a successful start.
        return mService != null;
    }

    @Override
    public void launchPurchaseFlow(Activity act, String productId, int requestCode, String itemType,
            IIabCallback.OnPurchaseListener purChasesListener, String developerPayload) {
        // The price that GalvanoIabService passes as requestCode does not fit as one; the answer
        // is recognised by the backend's own code.
        mPurchaseListener = purChasesListener;
        act.startActivityForResult(service().getBuyIntent(act, productId, itemType, developerPayload),
                GalvanoIabService.GOOGLE_PAYMENT_RC_CODE);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or arriving when no purchase is pending, are left for
        // other handlers by returning false.
        if (requestCode != GalvanoIabService.GOOGLE_PAYMENT_RC_CODE || mPurchaseListener == null) {
            return false;
        }
        // The listener is cleared before any callback, so a repeated result cannot report the same
        // purchase twice.
        IIabCallback.OnPurchaseListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // A missing intent counts as response 1, which reports cancelled. A missing extra in a
        // present intent counts as 0.
        int response = data == null ? 1 : data.getIntExtra(PlayBillingService.RESPONSE_CODE, 0);
        Logger.d(TAG + " handleActivityResult : resultCode : " + resultCode + " response : " + response);
        // For example, RESULT_CANCELED with response 0 still reports cancelled, while RESULT_OK
        // with response 3 reports fail with code 3.
        if (resultCode != Activity.RESULT_OK || response == 1) {
            listener.cancelled(null);
        } else if (response != 0 && response != 7) {
            listener.fail(new IabResult(response, "BILLING_RESPONSE_RESULT_ERROR", mActivity));
        } else {
            // Responses 0 and 7 both carry purchase data, which must verify before either success
            // or alreadyOwned is reported.
            IabPurchase purchase = toPurchase(data.getStringExtra(PlayBillingService.PURCHASE_DATA),
                    data.getStringExtra(PlayBillingService.DATA_SIGNATURE));
            if (purchase == null) {
                listener.fail(new IabResult(6, "SIGNATURE_VERIFICATION_FAILED", mActivity));
            } else if (response == 7) {
                listener.alreadyOwned(purchase);
            } else {
                listener.success(purchase);
            }
        }
        return true;
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            IIabCallback.OnQueryInventoryListener queryInventoryListener) {
        IabInventory inventory = new IabInventory();
        List<String> skus = new ArrayList<String>();
        // Each owned entry maps purchase JSON to its signature. One purchase that does not verify
        // fails the whole query, and no inventory is reported.
        for (Map.Entry<String, String> owned : service().getPurchases(ITEM_TYPE_INAPP).entrySet()) {
            IabPurchase purchase = toPurchase(owned.getKey(), owned.getValue());
            if (purchase == null) {
                queryInventoryListener.fail(new IabResult(6, "SIGNATURE_VERIFICATION_FAILED", mActivity));
                return;
            }
            inventory.addPurchase(purchase);
            skus.add(purchase.getSku());
        }
        // Detail lookup covers the owned SKUs plus moreSkus. Duplicates can occur, and
        // addSkuDetails keeps the last details for each SKU.
        if (querySkuDetails) {
            if (moreSkus != null) {
                skus.addAll(moreSkus);
            }
            try {
                for (String details : service().getSkuDetails(ITEM_TYPE_INAPP, skus)) {
                    inventory.addSkuDetails(new IabSkuDetails(ITEM_TYPE_INAPP, details));
                }
            } catch (JSONException e) {
                // A malformed details JSON fails the query with code 6 and drops the purchases
                // already gathered.
                queryInventoryListener.fail(new IabResult(6, "BILLING_RESPONSE_RESULT_ERROR", mActivity));
                return;
            }
        }
        queryInventoryListener.success(inventory);
    }

    @Override
    public void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener purChasesListener) {
        List<IabResult> results = new ArrayList<IabResult>();
        // Consumes one purchase at a time by its token. A failing code is recorded for that
        // purchase instead of stopping the loop, so the results line up with the purchases.
        for (IabPurchase purchase : purchases) {
            int response = service().consumePurchase(purchase.getToken());
            Logger.d(TAG + " consume : " + purchase.getSku() + " : " + response);
            results.add(new IabResult(response, response == 0 ? "" : "BILLING_RESPONSE_RESULT_ERROR", mActivity));
        }
        purChasesListener.OnConsumeFinishedListener(purchases, results);
    }

    @Override
    public void callThirdpartyAPI(Activity activity) {
    }

    /**
     * The purchase the store reported, or null when its signature does not verify with the public
     * key or its data is not a purchase.
     */
    private IabPurchase toPurchase(String purchaseData, String signature) {
        try {
            // The key is rebuilt from its Base64 X.509 form on every call. A bad key, signature or
            // encoding throws into the catch, which yields null.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Logger.d(TAG + " purchase signature does not verify : " + purchaseData);
                return null;
            }
            // Only productId is required: JSON without it makes getString throw, so the purchase
            // is treated as invalid. Missing optional fields become empty strings.
            JSONObject data = new JSONObject(purchaseData);
            return new IabPurchase(data.getString("productId"), data.optString("orderId"),
                    data.optString("purchaseToken"), purchaseData, data.optString("developerPayload"));
        } catch (Exception e) {
            Logger.d(TAG + " purchase : " + e);
            return null;
        }
    }
}
