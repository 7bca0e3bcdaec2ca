/*
 * Runs in-app billing for the host app. startService stores the activity and user key and, for
 * Market.ONESTORE, checks the SMS and phone-state permissions. It then fetches per-market
 * credentials from the server through requestPaymentMarketInfo, and initializeIabService builds
 * the market-specific IIabService kept in a static field. buyItem asks the server for a payment
 * key, launchPurchaseFlow runs the store purchase with that key, and a successful purchase is
 * reported with requestSaveReceipt and then consumed. Every server call goes through
 * JSONRequestRunner with a GalvanoResponseHandler given a success and failure event pair, and
 * later calls depend on the activity, user key and service that startService sets up.
 */
package com.galvano.platform.billing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.utils.CryptUtil;
import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.Logger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.GameInfoManager.Market;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GalvanoResponseHandler;
import com.galvano.platform.GalvanoService;
import com.galvano.platform.billing.IIabCallback.OnConsumeListener;
import com.galvano.platform.billing.IIabCallback.OnInitListener;
import com.galvano.platform.billing.IIabCallback.OnPurchaseListener;
import com.galvano.platform.billing.IIabCallback.OnQueryInventoryListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance, a holder singleton, although the public constructor also allows
 * other instances; because mBillingService is static, every instance shares one market service.
 */
public class GalvanoIabService implements GalvanoService {

    public static final int GOOGLE_PAYMENT_RC_CODE = 9998;
    public static final int MYCARD_PAYMENT_RC_CODE = 9999;
    /**
     * Only REQUEST_CODE_PERMISSION_RECEIVE_SMS is used in this class: it tags the permission
     * request in startService and buyItem, and onRequestPermissionsResult matches it.
     */
    public static final int REQUEST_CODE_PERMISSION_RECEIVE_SMS = 224;


    /**
     * Null until initializeIabService picks a market, and only that method assigns it here.
     * startService treats any non-null value as ready, and stopService leaves it set, so a later
     * startService reports success at once without calling startIabService again.
     */
    private static IIabService mBillingService;


    /**
     * Set by startService. It is the context for every IabResult, the permission checks, the
     * market services and runOnUiThread, so calls made before startService reach a null activity.
     */
    private Activity mActivity;

    /**
     * Set by startService and again by requestPaymentMarketInfo. buyItem, launchPurchaseFlow,
     * getPromotionItem, restoreItems and retryPurchaseItem send this key instead of taking one as
     * an argument.
     */
    private String mUserKey;

    /**
     * Set true only after the market service reports a successful start, and only once the setup
     * listener has returned.
     */
    private boolean isInitialized;

    /**
     * Credentials from the market-info response, decrypted with the client secret. Only the group
     * for the current market is filled and the rest stay null. If decryption throws, the field
     * keeps the value as the server sent it.
     */
    private String myCardFacID;
    private String myCardServiceID;
    private String myCardRequestURL;
    private String gPublicKey;
    private String tAppId;
    private String tApiVersion;

    /**
     * Created lazily by savePurchaseList, so it stays null until the first save.
     */
    private ArrayList<IabPurchase> billPurchases;
    private static final String TAG = "[GalvanoIabService]";

    private static final String USERKEY_PARAMETER_KEY = "userkey";
    private static final String CLIENT_SECRET_PARAMETER_KEY = "client_secret";

    /**
     * Holder idiom: the JVM creates the instance when GalvanoIabHolder is first loaded, on the
     * first call, which makes creation thread-safe without locking.
     */
    public static GalvanoIabService getInstance() {
        return GalvanoIabHolder.instance;
    }

    private static final class GalvanoIabHolder {
        public static GalvanoIabService instance = new GalvanoIabService();
    }

    public GalvanoIabService() {
        mUserKey = null;
    }

    /**
     * Splits the comma-separated server string and cuts a fixed-width key out of each entry. Each
     * entry must be long enough, 22 characters for the first and 21 for the rest, or substring
     * throws StringIndexOutOfBoundsException. An empty input still splits into one empty entry and
     * throws as well. Example: a first entry of 24 characters yields its characters 2 through 21,
     * dropping the last two.
     */
    private List<String> getPaymentKeys(String rawString) {
        String[] splits = rawString.split(",");
        List<String> paymentKeys = new LinkedList<>();
        for (int i = 0; i < splits.length; i++) {
            // Each key is 20 characters; the first entry has two leading characters, the others one.
            String paymentKey;
            if (i == 0) {
                paymentKey = splits[i].substring(2, 22);
            } else {
                paymentKey = splits[i].substring(1, 21);
            }
            paymentKeys.add(paymentKey);

        }

        return paymentKeys;
    }

    /**
     * Posts the client secret and market code. The wrapping receiver stores the decrypted
     * credentials for the current market before forwarding success, so they are in place when the
     * caller's onSuccessEvent calls initializeIabService. This call also overwrites mUserKey with
     * the given key.
     */
    private void requestPaymentMarketInfo(final String paramUserKey, final GalvanoEventReceiver receiver) {
        mUserKey = paramUserKey;
        GalvanoEventReceiver galvanoEventReceiver = new GalvanoEventReceiver() {
            @Override
            public void onFailedEvent(GalvanoEvent event, int responseCode, String response) {
                Logger.d("[GalvanoIabService]requestPaymentMarketInfo onFailedEvent = %s, response = %s", event.name(), response);
                receiver.onFailedEvent(event, responseCode, response);
            }

            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject object) {
                Logger.d(TAG + " receiveEvent: event: " + event + " data: " + object);
                // A missing market_info object skips all credential parsing but still reports
                // success, leaving the fields null.
                JSONObject server = object.optJSONObject("market_info");
                // The market decides which fields are read: GOOGLE and GOOGLE_BETA give the public
                // key, ONESTORE the app ID and API version, and MYCARD the factory IDs and web
                // URL.
                Market marketCode = Galvano.getMarket();
                if(server!=null) {
                    String clientSecret = Galvano.getClientSecret();
                    if ((marketCode == Market.GOOGLE) ||
                            (marketCode == Market.GOOGLE_BETA)) {
                        gPublicKey = server.optString("public_key");
                        try {
                            // On an exception the still-encrypted value stays in gPublicKey and
                            // the error is only logged.
                            gPublicKey = CryptUtil.deCrypt(gPublicKey, clientSecret);
                        } catch (Exception e) {
                            Logger.d(TAG + "exception: " + e);
                        }
                    } else if (marketCode == Market.ONESTORE) {
                        tAppId = server.optString("appid");
                        tApiVersion = server.optString("api_version");
                        Logger.d(TAG + " receiveEvent: XORtAppId: " + tAppId + " XORtAppVersion: " + tApiVersion);
                        try {
                            // If the first decrypt throws, the second is skipped, so both fields
                            // keep their server values.
                            tAppId = CryptUtil.deCrypt(tAppId, clientSecret);
                            tApiVersion = CryptUtil.deCrypt(tApiVersion, clientSecret);
                        } catch (Exception e) {
                            Logger.d(TAG + "exception: " + e);
                        }
                        Logger.d(TAG + " receiveEvent: decryptTAppId: " + tAppId + " decryptAppVersion:" + tApiVersion);
                    } else if (marketCode == Market.MYCARD) {
                        myCardFacID = server.optString("factoryId");
                        myCardServiceID = server.optString("factoryServiceId");
                        try {
                            myCardFacID = CryptUtil.deCrypt(myCardFacID, clientSecret);
                            myCardServiceID = CryptUtil.deCrypt(myCardServiceID, clientSecret);
                        } catch (Exception e) {
                            Logger.d(TAG + "exception: " + e);
                        }
                        // The web URL is stored as sent, without decryption, and is returned by
                        // getWebClientURL.
                        myCardRequestURL = server.optString("weburl");
                    }
                }
                // Forwarded even when parsing or decryption failed, so a success here does not
                // mean the credentials are usable.
                receiver.onSuccessEvent(event, object);
            }
        };

        AbstractRequest.Builder builder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_MARKETINFO_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
                .addParameters("market_code", Galvano.getMarketCode());

        new JSONRequestRunner(builder).call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.MARKET_INFO_IAB, GalvanoEvent.MARKET_INFO_IAB_FAILED}, galvanoEventReceiver));
    }


    /**
     * Chooses the market implementation from the credentials stored by requestPaymentMarketInfo,
     * so it must run after that call. For any other market nothing is assigned and the listener
     * gets result code 9, unless an earlier call already set the static field. mBillingService is
     * assigned before startIabService runs and is kept even if the start fails, so startService
     * later treats it as ready.
     */
    void initializeIabService(Market paramMarketCode, final OnIabSetupFinishedListener listener) {

        if (paramMarketCode == Market.ONESTORE) {
            mBillingService = new OneStoreIabService(mActivity, gettAppId());
        } else if ((paramMarketCode == Market.GOOGLE) || (paramMarketCode == Market.GOOGLE_BETA)) {
            mBillingService = new GoogleIabService(mActivity, getgPublicKey());
        } else if (paramMarketCode == Market.MYCARD) {
            mBillingService = new MyCardIabService(mActivity);
        }

        if (mBillingService == null) {
            listener.onIabSetupFinished(new IabResult(9, "Not Supported Market. Please, Check your market code", mActivity));
        } else {
            mBillingService.startIabService(new OnInitListener() {
                @Override
                public void fail(IabResult result) {
                    Logger.d(TAG+"billingService startIabService fail!!!");
                    listener.onIabSetupFinished(result);
                }

                @Override
                public void success(IabResult result) {
                    Logger.d(TAG+"billingService startIabService Start!!!");
                    listener.onIabSetupFinished(result);
                    // The flag is set after the listener returns, so the listener itself still
                    // sees it false.
                    isInitialized = true;
                }
            });
        }
    }

    /**
     * Sends the market code under the parameter name marketCode, while the other endpoints use
     * market_code. The response events go straight to the caller's receiver with no wrapper.
     */
    public void requestPaymentFailRestore(String paramUserKey, GalvanoEventReceiver receiver) {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_RESTORE_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, paramUserKey)
                .addParameters("marketCode", Galvano.getMarketCode());

        new JSONRequestRunner(builder).call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.PAYMENT_FAIL_RESTORE_IAB, GalvanoEvent.PAYMENT_FAIL_RESTORE_IAB_FAILED}, receiver));
    }

    /**
     * Asks the server to issue a payment key. to_userkey and extra_data pass through unchanged
     * (buyItem sends MYCARD product JSON or an empty string), together with the device's local IP.
     * The wrapper only logs and forwards both outcomes.
     */
    public void requestPaymentIabToken(String paramUserKey, String paramToUserKey, String paramExtraData, final GalvanoEventReceiver receiver) {
        GalvanoEventReceiver galvanoEventReceiver = new GalvanoEventReceiver() {
            @Override
            public void onFailedEvent(GalvanoEvent event, int responseCode, String response) {
                Logger.d(TAG+"requestPaymentIabToken onFailedEvent = %s, response = %s", event.name(), response);
                receiver.onFailedEvent(event, responseCode, response);
            }

            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject object) {
                Logger.d(TAG+"requestPaymentIabToken onSuccessEvent = %s, response = %s", event.name(), object);
                receiver.onSuccessEvent(event, object);
            }
        };

        AbstractRequest.Builder builder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_TOKEN_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, paramUserKey)
                .addParameters("market_code", Galvano.getMarketCode())
                .addParameters("to_userkey", paramToUserKey)
                .addParameters("extra_data", paramExtraData)
                .addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress());

        new JSONRequestRunner(builder).call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.PAYMENT_IAB_TOKEN, GalvanoEvent.PAYMENT_IAB_TOKEN_FAILED}, galvanoEventReceiver));
    }


    /**
     * Empties the list in place; a list that was never created stays null.
     */
    public void clearPurchaseList() {
        if (billPurchases != null && billPurchases.size() > 0) {
            billPurchases.clear();
        }
    }

    /**
     * Returns the live list rather than a copy, so the caller's changes affect it. It is null if
     * savePurchaseList was never called.
     */
    public ArrayList<IabPurchase> getPurchaseList() {
        return billPurchases != null ?  billPurchases : null;
    }

    /**
     * Filled only for MYCARD after market info arrives; otherwise null.
     */
    public String getWebClientURL() { return myCardRequestURL; }

    String getgPublicKey() {
        return gPublicKey;
    }

    String gettApiVersion() {
        return tApiVersion;
    }

    String gettAppId() {
        return tAppId;
    }

    /**
     * Appends without checking for duplicates.
     */
    public void savePurchaseList(IabPurchase purchase) {
        if (billPurchases == null) {
            billPurchases = new ArrayList<>();
        }
        billPurchases.add(purchase);
    }

    /**
     * Reports a completed store purchase to the server. The purchase's token is sent as receipt,
     * its receipt as transaction, and its payment key, SKU and order ID under their own names.
     * iabPurchase must be non-null. Both outcomes are forwarded unchanged after the failure is
     * logged.
     */
    public void requestSaveReceipt(String userKey, IabPurchase iabPurchase, final GalvanoEventReceiver receiver) {
        GalvanoEventReceiver galvanoEventReceiver = new GalvanoEventReceiver() {
            @Override
            public void onFailedEvent(GalvanoEvent event, int responseCode, String response) {
                Logger.d(TAG+"requestSaveReceipt onFailedEvent = %s, response = %s", event.name(), response);
                receiver.onFailedEvent(event, responseCode, response);
            }

            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject object) {
                receiver.onSuccessEvent(event, object);
            }
        };
        AbstractRequest.Builder builder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_RECEIPT_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, userKey)
                .addParameters("market_code", Galvano.getMarketCode())
                .addParameters("payment_key", iabPurchase.getPaymentKey())
                .addParameters("product_id", iabPurchase.getSku())
                .addParameters("order_id", iabPurchase.getOrderId())
                .addParameters("receipt", iabPurchase.getToken())
                .addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress())
                .addParameters("transaction", iabPurchase.getReceipt());

        new JSONRequestRunner(builder).call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.SAVE_RECEIPT_IAB, GalvanoEvent.SAVE_RECEIPT_IAB_FAILED}, galvanoEventReceiver));
    }

    public void requestGameItemInfo(String paramUserKey, GalvanoEventReceiver receiver) {
        // Sets no HTTP method, so the builder's default is used. The response comes back under the
        // test event pair.
        AbstractRequest.Builder builder = new AbstractRequest.Builder("https://dev-bill.example/item/info")
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, paramUserKey);

        new JSONRequestRunner(builder).call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.GAME_ITEM_INFO_TEST_IAB, GalvanoEvent.GAME_ITEM_INFO_TEST_IAB_FAILED}, receiver));
    }

    public void requestGameItemProvide(String paramUserKey, String pParamKey, GalvanoEventReceiver galvanoEventReceiver) {
        // Posts the payment key to a fixed test endpoint and hands the response to the given
        // receiver under the test event pair.
        AbstractRequest.Builder builder = new AbstractRequest.Builder("https://dev-bill.example/item/provide")
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, paramUserKey)
                .addParameters("payment_key", pParamKey);

        new JSONRequestRunner(builder).call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.GAME_ITEM_PROVIDE_TEST_IAB, GalvanoEvent.GAME_ITEM_PROVIDE_TEST_IAB_FAILED}, galvanoEventReceiver));
    }

    public void callThirdpartyAPI() {
    }

    @Override
    public void receiveEvent(GalvanoEvent event, JSONObject object) {
        // Only logs the event and payload; nothing else happens here.
        Logger.d(TAG+"receiveEvent event = %s, response = %s", event.name(), object);
    }

    /**
     * Reads grantResults[0] and [1] in the order startService and buyItem requested them,
     * RECEIVE_SMS then READ_PHONE_STATE; an array shorter than two throws
     * ArrayIndexOutOfBoundsException. When both are granted nothing happens, so the caller has to
     * call startService or buyItem again. On denial under Market.ONESTORE with no service yet, the
     * listener gets code 14. Every other denial only returns.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, final OnIabSetupFinishedListener onIabSetupFinishedListener) {
        if (requestCode == REQUEST_CODE_PERMISSION_RECEIVE_SMS) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] ==PackageManager.PERMISSION_GRANTED) {

            } else {
                if (Galvano.getMarket() == Market.ONESTORE) {
                    if (mBillingService == null) {
                        if (onIabSetupFinishedListener != null) {
                            onIabSetupFinishedListener.onIabSetupFinished(new IabResult(14, "BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED", activity));
                        }
                    }
                }
            }
        } else {
            Logger.d(TAG+", onRequestPermissionResult else!!!!!");
        }
    }


    /**
     * Runs the store purchase with the server payment key as extra data and maps the outcomes to
     * result codes: 7 if already owned, 1 if cancelled, and the store's own result on failure. On
     * success the receipt is saved to the server first. Only when that save succeeds does the
     * listener get code 0 and the item get consumed, so a purchase whose save failed stays
     * unconsumed for retryPurchaseItem. Requires mBillingService to be set.
     */
    void launchPurchaseFlow(final String paramSKU, int paramPrice, final String paramType, final String paramExtraData, final OnIabPurchaseFinishedListener listener) {

        mBillingService.launchPurchaseFlow(mActivity, paramSKU, paramPrice, paramType, new OnPurchaseListener() {
            @Override
            public void alreadyOwned(IabPurchase purchase) {
                listener.onIabPurchaseFinished(new IabResult(7, "", mActivity), purchase);
            }

            @Override
            public void cancelled(IabPurchase purchase) {
                Logger.d(TAG+"Cancelled!!!");
                listener.onIabPurchaseFinished(new IabResult(1, "", mActivity), purchase);
            }

            @Override
            public void fail(IabResult result) {
                listener.onIabPurchaseFinished(result, null);
            }

            @Override
            public void success(final IabPurchase purchaseInfo) {
                String payload = purchaseInfo.getDeveloperPayload();
                String orderId = purchaseInfo.getOrderId();
                Logger.d(TAG+"For Promo code payload:"+payload+" , orderId:"+orderId);
                // A purchase with neither payload nor order ID gets the server key and a custom
                // order ID of the form key.userKey. For MYCARD the extra data also holds the auth
                // code, so key PK1, code A2 and user U7 give PK1,A2.U7.
                if(ObjectUtils.isEmpty(payload) && ObjectUtils.isEmpty(orderId)) {
                    Logger.d(TAG+"For Promo code");
                    purchaseInfo.setPaymentKey(paramExtraData);
                    purchaseInfo.setCustomOrderId(paramExtraData+"."+mUserKey);
                }
                requestSaveReceipt(mUserKey, purchaseInfo, new GalvanoEventReceiver() {
                    @Override
                    public void onFailedEvent(GalvanoEvent event, int responseCode, String response) {
                        Logger.d(TAG+"requestSaveReceipt onFailedEvent = %s, response = %s", event.name(), response);
                        // The server's response code and body become the IabResult, and the
                        // purchase is still passed so the caller can retry.
                        listener.onIabPurchaseFinished(new IabResult(responseCode, response, mActivity), purchaseInfo);
                    }

                    @Override
                    public void onSuccessEvent(GalvanoEvent event, JSONObject object) {
                        Logger.d(TAG+"requestSaveReceipt onSuccessEvent = %s, response = %s", event.name(), object);
                        // The listener hears of success before consumption starts, and the
                        // consumption results are ignored.
                        listener.onIabPurchaseFinished(new IabResult(0, "", mActivity), purchaseInfo);

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Wraps the single purchase in a list because consume takes a
                                // batch.
                                ArrayList<IabPurchase> purchases = new ArrayList<>();
                                purchases.add(purchaseInfo);
                                consumePurchaseItem(purchases);
                            }
                        });
                    }
                });

                Logger.d(TAG+"launchPurchaseFlow!!!");
            }
        }, paramExtraData);
    }

    public void buyItem(Activity activity, String paramSKU, int paramPrice, String paramType, OnIabPurchaseFinishedListener listener) {
    }

    /**
     * For MYCARD, paramPrice is sent as the price and paramType as the name, packed into JSON
     * extra data. Other markets send an empty string.
     */
    public void buyItem(String paramSKU, int paramPrice, String paramType, String paramToUserKey, OnIabPurchaseFinishedListener onIabPurchaseFinishedListener) {
        String customData = "";
        if(Galvano.getMarket() == Market.MYCARD){
            try {
                JSONObject customDataJSON = new JSONObject();
                customDataJSON.put("product_id", paramSKU);
                customDataJSON.put("product_price", paramPrice);
                customDataJSON.put("product_name", paramType);
                // A JSONException leaves customData empty, and the purchase still goes ahead.
                customData = customDataJSON.toString();
            }catch(JSONException e){}
        }

        if(Galvano.getMarket() == Market.ONESTORE){
            // Either permission missing stops the purchase. Both branches show the same toast and
            // request both permissions, and the method returns without calling the listener. The
            // answer arrives in onRequestPermissionsResult, which does not resume the purchase.
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // 사용자가 RECEIVE_SMS 권한을 거부한 적이 있는지 확인합니다.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.RECEIVE_SMS)) {
                    Toast.makeText(mActivity, "One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PERMISSION_RECEIVE_SMS);
                } else {
                    // RECEIVE_SMS 권한을 요청합니다.
                    Toast.makeText(mActivity, "One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PERMISSION_RECEIVE_SMS);
                }
                return;
            }

        }

        requestPaymentIabToken(mUserKey, paramToUserKey, customData, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
                Logger.d(TAG+"requestPaymentIabToken onSuccessEvent = %s, response = %s", event.name(), data);
                // A missing payment_key gives an empty string. For MYCARD the auth code is
                // appended after a comma, so PK1 and A2 become PK1,A2; other markets use the key
                // alone.
                String paymentKey = data.optString("payment_key");
                StringBuilder paymentKeyBuilder = new StringBuilder(paymentKey);
                if(Galvano.getMarket() == Market.MYCARD) {
                    paymentKeyBuilder.append(",");
                    paymentKeyBuilder.append(data.optString("auth_code"));
                }
                launchPurchaseFlow(paramSKU, paramPrice, paramType, paymentKeyBuilder.toString(), onIabPurchaseFinishedListener);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int responseCode, String response) {
                Logger.d(TAG+"requestPaymentIabToken onFailedEvent = %s, response = %s", event.name(), response);
                // Connectivity is checked through Galvano's static context rather than mActivity.
                final NetworkInfo activeNetworkInfo = ((ConnectivityManager) Galvano.getStaticContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                boolean isAvailableNetwork = (activeNetworkInfo != null) && (activeNetworkInfo.isConnectedOrConnecting());
                // Only PAYMENT_IAB_TOKEN_FAILED reaches the listener, with code 10 when there is
                // no network and 4 otherwise; any other failure event leaves the listener
                // uncalled.
                if (event == GalvanoEvent.PAYMENT_IAB_TOKEN_FAILED) {
                    if (!isAvailableNetwork) {
                        onIabPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(10, "",mActivity), null);
                    } else {
                        onIabPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(4, "", mActivity), null);
                    }
                }
            }
        });
    }



    /**
     * Only the first owned purchase is handled. If the inventory holds none, the listener gets null.
     * The custom order ID uses the userKey argument, while the token and receipt requests use
     * mUserKey.
     */
    public void getPromotionItem(final String userKey, ArrayList<String> skuList, final OnPromotionItemFinishedListener listener) {

        // skuList must be non-null, since it is logged before the query. mBillingService must
        // already exist.
        Logger.d(TAG+"Search List = " + skuList.toString());
        mBillingService.queryInventoryAsync(true, skuList, new OnQueryInventoryListener() {
            @Override
            public void fail(IabResult result) {
                Logger.d("[Promotion]Query failed (Promotion Item)");
                listener.onPromotionItemFinished(null);
            }

            @Override
            public void success(IabInventory inventory) {
                Logger.d(TAG+"success Query Inventory");
                List<IabPurchase> purchases = inventory.getAllPurchases();
                if (purchases.size() > 0) {
                    final IabPurchase purchase = purchases.get(0);
                    if(purchase == null) {
                        listener.onPromotionItemFinished(null);
                    }else{
                        // Requests a new payment key with an empty target user and empty extra
                        // data, then attaches the key and custom order ID before saving the
                        // receipt. The listener gets the purchase only when both server calls
                        // succeed, and null on any failure. The purchase is not consumed here.
                        requestPaymentIabToken(mUserKey, "", "", new GalvanoEventReceiver() {
                            @Override
                            public void onFailedEvent(GalvanoEvent event, int responseCode, String response) {
                                Logger.d("[Promotion]Payment is invalid!!!");
                                listener.onPromotionItemFinished(null);
                            }

                            @Override
                            public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
                                Logger.d("[Promotion]requestPaymentIabToken onSuccessEvent = %s, response = %s", event.name(), data);
                                String paymentKey = data.optString("payment_key");
                                purchase.setPaymentKey(paymentKey);
                                String customOrderId = paymentKey+"."+userKey;
                                purchase.setCustomOrderId(customOrderId);
                                requestSaveReceipt(mUserKey, purchase, new GalvanoEventReceiver() {
                                    @Override
                                    public void onFailedEvent(GalvanoEvent eventSaveReceipt, int responseCode, String response) {
                                        Logger.d("[Promotion]requestSaveReceipt onFailedEvent = %s, response = %s", eventSaveReceipt.name(), response);
                                        listener.onPromotionItemFinished(null);
                                    }

                                    @Override
                                    public void onSuccessEvent(GalvanoEvent eventSaveReceipt, JSONObject data) {
                                        Logger.d("[Promotion]requestSaveReceipt onSuccessEvent = %s, response = %s", eventSaveReceipt.name(), data);
                                        listener.onPromotionItemFinished(purchase);
                                    }
                                });
                            }
                        });
                    }
                } else {
                    listener.onPromotionItemFinished(null);
                }
            }
        });
    }

    /**
     * Hands the purchases to the market service and ignores the per-purchase results. Requires
     * mBillingService to be set.
     */
    public void consumePurchaseItem(ArrayList<IabPurchase> purchases) {
        mBillingService.consume(purchases, new OnConsumeListener() {
            @Override
            public void OnConsumeFinishedListener(List<IabPurchase> purchases, List<IabResult> results) {

            }
        });
    }

    /**
     * Without a market service, reports code 6 and a null inventory instead of querying. On
     * success a new code-0 result is built here; on failure the store's own result is passed
     * through.
     */
    void queryInventoryAsync(boolean querySkuDetails, ArrayList<String> moreSkus, final OnQueryInventoryFinishedListener listener) {
        if (mBillingService == null) {
            IabResult result = new IabResult(6, "Cannot stop Google Service during async process. Will be stopped when async operation is finished.", mActivity);
            listener.onQueryInventoryFinished(result, null);
        }else {
            mBillingService.queryInventoryAsync(querySkuDetails, moreSkus, new OnQueryInventoryListener() {
                @Override
                public void fail(IabResult result) {
                    Logger.d(TAG+"failed Query Inventory");
                    listener.onQueryInventoryFinished(result, null);
                }

                @Override
                public void success(IabInventory inventory) {
                    Logger.d(TAG+"success Query Inventory");
                    IabResult result = new IabResult(0, "success", mActivity);
                    listener.onQueryInventoryFinished(result, inventory);
                }

            });
        }
    }

    public void queryInventoryItems(boolean querySkuDetails, ArrayList<String> moreSkus, OnQueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, moreSkus, listener);
    }

    /**
     * Delegates to the market service, which decides whether the result belongs to it.
     * mBillingService is not checked, so this must follow setup.
     */
    public boolean handleActivityResult(int requstCode, int resultCode, Intent data) {
    return mBillingService.handleActivityResult(requstCode, resultCode, data);
    }

    /**
     * Asks the server for the payment keys it holds for failed purchases, cuts them with
     * getPaymentKeys and hands them over with code 0. On failure the server's code and body become
     * the IabResult and the list is null. If getPaymentKeys throws on a short or empty value, the
     * listener is not called.
     */
    public void restoreItems(final OnRestoreItemsFinishedListener listener) {
        requestPaymentFailRestore(mUserKey, new GalvanoEventReceiver() {
            @Override
            public void onFailedEvent(GalvanoEvent event, int responseCode, String response) {
                Logger.d(TAG + "restoreItems onFailedEvent = %s, response = %s", event.name(), response);
                listener.onRestoreItemsFinished(new IabResult(responseCode, response, mActivity), null);
            }

            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
                Logger.d(TAG + "restoreItems onSuccessEvent = %s, response = %s", event.name(), data);
                String paymentKeys = data.optString("payment_key");

                List<String> paymentKeyList = getPaymentKeys(paymentKeys);
                listener.onRestoreItemsFinished(new IabResult(0, "", mActivity), paymentKeyList);
            }
        });
    }

    /**
     * Re-sends a purchase's receipt, for example after the save in launchPurchaseFlow failed.
     * Unlike that path, it does not consume the item on success.
     */
    public void retryPurchaseItem(final IabPurchase purchase, final OnIabPurchaseFinishedListener listener) {
            requestSaveReceipt(mUserKey, purchase, new GalvanoEventReceiver() {
                @Override
                public void onFailedEvent(GalvanoEvent event, int responseCode, String response) {
                    Logger.d(TAG + "requestSaveReceipt onFailedEvent = %s, response = %s", event.name(), response);
                    listener.onIabPurchaseFinished(new IabResult(responseCode, response, mActivity), purchase);
                }

                @Override
                public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
                    Logger.d(TAG + "requestSaveReceipt onSuccessEvent = %s, response = %s", event.name(), data);
                    listener.onIabPurchaseFinished(new IabResult(0, "", mActivity), purchase);
                }
            });
    }

    /**
     * Must run first, because it stores the activity and user key that later calls use. Under
     * Market.ONESTORE without both permissions it requests them and returns with no listener call.
     * An existing market service gets code 0 at once; otherwise market info is fetched and
     * initialization follows, and a failed fetch passes the server's code and body to the
     * listener.
     */
    public void startService(String paramUserKey, Activity activity, final OnIabSetupFinishedListener listener) {
        mActivity = activity;
        mUserKey = paramUserKey;
        if(Galvano.getMarket() == Market.ONESTORE){
            // SMS 권한
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // 사용자가 RECEIVE_SMS 권한을 거부한 적이 있는지 확인합니다.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.RECEIVE_SMS)) {
                    Toast.makeText(mActivity, "One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PERMISSION_RECEIVE_SMS);
                } else {
                    // RECEIVE_SMS 권한을 요청합니다.
                    Toast.makeText(mActivity, "One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PERMISSION_RECEIVE_SMS);
                }
                return;
            }

        }
        if(mBillingService != null){
            listener.onIabSetupFinished(new IabResult(0, "", mActivity));
        }else{
            requestPaymentMarketInfo(mUserKey, new GalvanoEventReceiver() {
                @Override
                public void onFailedEvent(GalvanoEvent event, int responseCode, String response) {
                    listener.onIabSetupFinished(new IabResult(responseCode, response, mActivity));
                }

                @Override
                public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
                    Logger.d(TAG+", requestPaymentMarketInfo, onSuccess = %s", data);
                    initializeIabService(Galvano.getMarket(), listener);
                }
            });
        }
    }

    public void stopService() {
        if(mBillingService != null) {
            // Passes no callback, so the result of stopping is not observed, and the field keeps
            // its value.
            mBillingService.stopIabService(null);
        }
    }

    /**
     * purchase is null for store failures and payment-token failures and set for every other
     * outcome.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, IabPurchase purchase);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * itemInfo is null on any failure and when the inventory holds no purchase.
     */
    public interface OnPromotionItemFinishedListener {
        void onPromotionItemFinished(IabPurchase itemInfo);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, IabInventory inventory);
    }

    /**
     * paymentKeyList is null when the server request fails.
     */
    public interface OnRestoreItemsFinishedListener {
        void onRestoreItemsFinished(IabResult iabResult, List<String> paymentKeyList);
    }
}
