package com.google.android.play.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play billing service (the Play Store's in-app billing), which is not
 * part of this project. It sells only the products a test or the example put in (addProduct) and
 * owns only what was bought or granted. Its purchase page (PurchaseActivity, started for a result
 * with the intent getBuyIntent gives) answers "cancelled" unless a test's own call
 * (payNextPurchase) made the next purchase pay, and "unavailable" for a product it does not sell.
 * Purchase data is signed with the store's key pair, whose public key (getPublicKey) the game's
 * billing server hands to the app.
 */
public class PlayBillingService {

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static PlayBillingService instance;

    /**
     * The Play Store signs with the app's fixed key from the developer console; this pair is new
     * in each process, so signatures made earlier fail against a later public key.
     */
    private final KeyPair keyPair;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private boolean payNext;
    private int orders;

    private PlayBillingService() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    public static synchronized PlayBillingService getInstance() {
        if (instance == null) {
            try {
                instance = new PlayBillingService();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** The Base64 X.509 public key that purchase signatures verify with. */
    public String getPublicKey() {
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Puts a product on sale, e.g. ("gem", "$0.99", "USD", "Gems", "A pile of gems"). */
    public synchronized void addProduct(String sku, String price, String currencyCode, String title, String description) {
        try {
            products.put(sku, new JSONObject().put("productId", sku).put("type", ITEM_TYPE_INAPP).put("price", price)
                    .put("price_currency_code", currencyCode).put("title", title).put("description", description));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the user a product without an order, as a redeemed promotion code does. */
    public synchronized void grant(String sku) {
        own(sku, "", "");
    }

    /** Makes the next purchase pay. */
    public synchronized void payNextPurchase() {
        payNext = true;
    }

    public int isBillingSupported(String type) {
        // Play can also support the "subs" type; this stub answers 3 for it, as it does for any
        // type but "inapp".
        return ITEM_TYPE_INAPP.equals(type) ? 0 : 3;
    }

    /** The details JSON of each of the SKUs that is on sale. */
    public synchronized List<String> getSkuDetails(String type, List<String> skus) {
        // The type is ignored here, as in getPurchases, so every sold or owned product is answered
        // whatever type is asked, where Play answers only products of that type.
        List<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku).toString());
            }
        }
        return details;
    }

    /** The owned purchases: purchase data JSON and its signature. */
    public synchronized Map<String, String> getPurchases(String type) {
        Map<String, String> purchases = new LinkedHashMap<String, String>();
        for (JSONObject purchase : owned.values()) {
            purchases.put(purchase.toString(), sign(purchase.toString()));
        }
        return purchases;
    }

    /** The intent of the purchase page, to start for a result. */
    public Intent getBuyIntent(Context context, String sku, String type, String developerPayload) {
        return new Intent(context, PurchaseActivity.class).putExtra("sku", sku).putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
    }

    /** 0 when the purchase with this token was owned and is now used up, 8 (not owned) otherwise. */
    public synchronized int consumePurchase(String purchaseToken) {
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return 0;
            }
        }
        return 8;
    }

    private JSONObject own(String sku, String orderId, String developerPayload) {
        try {
            // Unlike Play's purchase data, this JSON carries no packageName.
            JSONObject purchase = new JSONObject().put("orderId", orderId).put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", "token." + sku + "." + (++orders));
            owned.put(sku, purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The result of the purchase page: already owned (7), paid (0), cancelled (1), or unavailable
     * (4) for a product it does not sell.
     */
    private synchronized Intent purchase(Intent request) {
        String sku = request.getStringExtra("sku");
        JSONObject purchase = owned.get(sku);
        int response = 7;
        if (purchase == null && products.containsKey(sku) && payNext) {
            payNext = false;
            purchase = own(sku, "GPA." + (orders + 1), request.getStringExtra("developerPayload"));
            response = 0;
        } else if (purchase == null) {
            return new Intent().putExtra(RESPONSE_CODE, products.containsKey(sku) ? 1 : 4);
        }
        return new Intent().putExtra(RESPONSE_CODE, response).putExtra(PURCHASE_DATA, purchase.toString())
                .putExtra(DATA_SIGNATURE, sign(purchase.toString()));
    }

    /** The Play Store's purchase page: it answers at once and closes. */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent result = getInstance().purchase(getIntent());
            setResult(result.getIntExtra(RESPONSE_CODE, 1) == 1 ? RESULT_CANCELED : RESULT_OK, result);
            finish();
        }
    }
}
