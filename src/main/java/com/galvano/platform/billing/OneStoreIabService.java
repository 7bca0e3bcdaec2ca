/*
 * Provides in-app billing on top of the IapPlugin library. startIabService obtains a plugin on the
 * UI thread, and the query, purchase and consume entry points each start the service first, then
 * send a JSON request built here. Inventory queries and consumes go through onestoreSendCommand,
 * whose callback parses the reply and reports to a static query listener. Purchases go through
 * onestoreSendPayment, which reports to the caller's purchase listener and exits the plugin after
 * a parsed reply. Store error codes are mapped into a negative range before they reach listeners.
 * The plugin and the query listener are static, so all instances share them; the initialization
 * flag and request state belong to each instance.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.android.utils.Logger;
import com.galvano.platform.JR;
import com.galvano.platform.billing.tstoreutil.helper.CommandBuilder;
import com.galvano.platform.billing.tstoreutil.helper.ConverterFactory;
import com.galvano.platform.billing.tstoreutil.helper.ParamsBuilder;
import com.galvano.platform.billing.tstoreutil.pdu.Command;
import com.galvano.platform.billing.tstoreutil.pdu.Response;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the constructor's activity and app id for its whole lifetime; every request reads them to
 * build params and IabResults.
 */
class OneStoreIabService implements IIabService {

    // @formatter:off
    private static final String TAG = "[OneStoreIabService]";
    /**
     * Static, so it is shared across instances. It is set in startIabService and cleared by
     * iabPluginExit, and each request checks it for null so that a missing plugin fails with
     * -2000.
     */
    private static IapPlugin mIapPlugin = null;
    /**
     * Static listener assigned in queryInventoryAsync's init success. Every command callback,
     * including one started by consume, reports to whichever listener was stored here last.
     */
    private static IIabCallback.OnQueryInventoryListener onQueryInventoryListener;

    /**
     * Product ids for the next command. queryInventoryAsync and consume fill it just before
     * sending, and the history, properties and purchasability builders read it.
     */
    private String[] mProductIds;
    /**
     * A reply counts as successful only when result.code equals this string exactly; any other
     * code is parsed as an int.
     */
    private final String RESPONSE_SUCCESS_CODE = "0000";
    private CommandBuilder mBuilder = new CommandBuilder();

    private String mRequestId;
    /**
     * Replaced with a fresh inventory on each successful product-info reply, then kept across
     * later commands.
     */
    private IabInventory iabInventory;
    private IabPurchase paymentPurchase;

    //Command Method Params
    private final String COMMAND_METHOD_REQUEST_PRODUCT_INFO = "request_product_info";
    private final String COMMAND_METHOD_REQUEST_PURCHASE_HISTORY = "request_purchase_history";
    private final String COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES = "change_product_properties";
    private final String COMMAND_METHOD_CHECK_PURCHASABILITY = "check_purchasability";

    //Command Action Params
    private final String COMMAND_ACTION_CANCEL_SUBSCRIPTION = "cancel_subscription";
    private final String COMMAND_ACTION_SUBTRACT_POINTS = "subtract_points";

    /**
     * Written only in the payment callback when the result code is not the success code, so it
     * holds the last such code.
     */
    private int sendPaymentResCode;
    private String sendPaymentResMsg;

    private int sendCommandResCode;
    private String sendCommandResMsg;

    private final Activity mActivity;
    private final String mAppId;
    /**
     * Set on the UI thread after the plugin lookup. When true, startIabService skips creating a
     * plugin.
     */
    private boolean sInitialized;
    // @formatter:on

    private IabPurchase consumePurchase;

    /*************************************************************************
     * Constructor
     ************************************************************************/

    /**
     * Construct OneStoreIabService
     * 
     * @param activity
     * @param appId OneStore application id
     */
    public OneStoreIabService(final Activity activity, final String appId) {
        mActivity = activity;
        mAppId = appId;
    }

    /**
     * Plugin mode is set from the use_onestore_release_server bool resource
     * 
     * @return pluginMode
     */
    private String getIabPluginMode() {
        // A true resource gives "release" and false gives "development"; the mode is passed to
        // IapPlugin.getPlugin.
        boolean useOneStoreReleaseServer = mActivity.getResources().getBoolean(JR.bool("use_onestore_release_server"));
        return useOneStoreReleaseServer ? "release" : "development";
    }

    /**
     * Exits and drops the shared plugin and clears the flag, so the next startIabService fetches a
     * new one. Does nothing when no plugin is held.
     */
    private void iabPluginExit() {
        if (mIapPlugin != null) {
            mIapPlugin.exit();
            mIapPlugin = null;
            sInitialized = false;
        }
    }

    /**
     * Make Json Data for "Commnad Request Params" method as String
     * 
     * @param mMethodParam
     * @param actionParam
     * @return Json method data
     */
    private String makeCommandRequestParams(final String mMethodParam, final String actionParam) {
        // Stays null when mMethodParam matches none of the four Command methods, and that null is
        // what gets returned.
        String jsonMethodReqeustData = null;

        if (Command.request_product_info.method().equals(mMethodParam)) {
            // Product info is built from the app id alone. The other three requests also carry
            // mProductIds, so those must be set first.
            jsonMethodReqeustData = mBuilder.requestProductInfo(mAppId);

        } else if (Command.request_purchase_history.method().equals(mMethodParam)) {
            jsonMethodReqeustData = mBuilder.requestPurchaseHistory(mAppId, mProductIds);

        } else if (Command.change_product_properties.method().equals(mMethodParam)) {
            // actionParam is read only here, for example subtract_points coming from consume.
            jsonMethodReqeustData = mBuilder.chnageProductProperties(mAppId, actionParam, mProductIds);

        } else if (Command.check_purchasability.method().equals(mMethodParam)) {
            jsonMethodReqeustData = mBuilder.checkPurchasability(mAppId, mProductIds);
        }

        return jsonMethodReqeustData;
    }

    /**
     * Make Json Data for "Payment Request Params" methot as String
     * 
     * @param productId
     * @param productName
     * @param tid
     * @param bpinfo
     * @return Json payment data
     */
    private String makePaymentRequestParams(final String productId, final String productName, final String tid,
            final String bpinfo) {
        // Every key is always written, and null or empty name, tid and bpinfo become "". For
        // example, productId "p1" with only tid "abc" gives appid, product_id p1, an empty
        // product_name, tid abc and an empty bpinfo.
        ParamsBuilder paramsBuilder = new ParamsBuilder();
        paramsBuilder.put("appid", mAppId).put("product_id", productId);

        if (!TextUtils.isEmpty(productName)) {
            paramsBuilder.put("product_name", productName);
        } else {
            paramsBuilder.put("product_name", "");
        }

        if (!TextUtils.isEmpty(tid)) {
            paramsBuilder.put("tid", tid);
        } else {
            paramsBuilder.put("tid", "");
        }

        if (!TextUtils.isEmpty(bpinfo)) {
            paramsBuilder.put("bpinfo", bpinfo);
        } else {
            paramsBuilder.put("bpinfo", "");
        }

        return paramsBuilder.build();
    }

    private void onestoreSendCommand(final String mMethodParam, final String mActionParam) {

        // Params are built from the current mProductIds before the plugin is checked for null.
        String jsonMethodData = makeCommandRequestParams(mMethodParam, mActionParam);

        Logger.d(TAG + " onestoreSendCommand : json :" + jsonMethodData);

        // Reports through the static query listener, as every outcome of this method does.
        if (mIapPlugin == null) {
            onQueryInventoryListener.fail(new IabResult(-2000, "ONESTORE_DEFAULT_ERROR"
                    + "(IapPlugin null)", mActivity));
            return;
        }

        Bundle req = mIapPlugin.sendCommandRequest(jsonMethodData, new IapPlugin.RequestCallback() {

            @Override
            public void onResponse(IapResponse response) {
                // A consume's answer before any query has no query listener to tell.
                if (onQueryInventoryListener == null) {
                    return;
                }

                // A missing body or one of zero length is mapped to -2011.
                if (response == null || response.getContentLength() == 0) {
                    Logger.d(TAG + " launchPurchaseFlow : Unusual error case");
                    sendCommandResCode = -2011;

                    onQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_UNUSUAL_ERROR_CASE",
                            mActivity));
                } else {
                    // A null result from the converter is mapped to -2012.
                    Response convertedResponse = ConverterFactory.getConverter().fromJson(response.getContentToString());

                    if (convertedResponse == null) {
                        Logger.d(TAG + " onestoreSendCommand : invaild response data");
                        sendCommandResCode = -2012;
                        onQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_INVAILD_RESPONSE_DATA",
                                mActivity));
                    } else {
                        if (convertedResponse.result.code.equals(RESPONSE_SUCCESS_CODE)) {

                            // mMethodParam decides what a success does. A product-info reply
                            // rebuilds the inventory, and a properties change records the first
                            // product as consumePurchase.
                            if (mMethodParam.equals(COMMAND_METHOD_REQUEST_PRODUCT_INFO)) {
                                iabInventory = new IabInventory();

                                for (Response.Product product : convertedResponse.result.product) {
                                    // Keeps only items with validity 0 and kind "consumable". A
                                    // consumable with validity 30, or any non-consumable, is
                                    // skipped. The price becomes a string by concatenation.
                                    if (product.validity == 0) {
                                        if ("consumable".equals(product.kind)) {
                                            IabSkuDetails iabSkuDetail = new IabSkuDetails(product.type, product.id,
                                                    product.name, product.kind, product.price + "", product.validity);
                                            iabInventory.addSkuDetails(iabSkuDetail);
                                        }
                                    }
                                }
                            } else if (mMethodParam.equals(COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES)) {

                                // Only the first product's id is kept and the other IabPurchase
                                // fields are empty. An empty product list makes get(0) throw
                                // IndexOutOfBoundsException.
                                consumePurchase = new IabPurchase(convertedResponse.result.product.get(0).id, "", "", "",
                                        "");
                            }

                            sendCommandResCode = 1;

                            sendCommandResMsg = convertedResponse.result.message;

                            // Success reaches the listener only when an inventory exists. A
                            // properties change before any product-info reply lands in the -2000
                            // branch, while one after it passes the earlier inventory again.
                            if (iabInventory == null) {
                                onQueryInventoryListener.fail(new IabResult(-2000, "ONESTORE_DEFAULT_ERROR", mActivity));
                            } else {
                                Logger.d(TAG + " onestoreSendCommand queryInventoryAsync success : "
                                        + "sendCommandResCode :" + sendCommandResCode);
                                Logger.d(TAG + " onestoreSendCommand success json data ::"
                                        + response.getContentToString());
                                onQueryInventoryListener.success(iabInventory);
                            }
                        } else {
                            Logger.d(TAG + " onestoreSendCommand : response.result.code : " + convertedResponse.result.code);
                            // A non-numeric code makes Integer.parseInt throw
                            // NumberFormatException inside the callback.
                            sendCommandResCode = Integer.parseInt(convertedResponse.result.code);

                            sendCommandResMsg = convertedResponse.result.message;

                            onQueryInventoryListener.fail(new IabResult(sendCommandResCode, sendCommandResMsg, mActivity));
                        }
                    }
                }
            }

            @Override
            public void onError(String identifier, String errorCode, String errorMessage) {

                Logger.d(TAG + " onestoreSendCommand : error : onError() " + "identifier:" + identifier + " "
                        + "code:" + errorCode + " " + "msg:" + errorMessage);
                if (onQueryInventoryListener == null) {
                    return;
                }

                // Shift OneStore error codes by a fixed offset
                sendCommandResCode = Integer.parseInt(errorCode);
                // Codes from -1 to -6 get 2200 added and every other code gets 2000. For example,
                // "-3" becomes 2197, and "-4012" becomes -2012, which then picks the
                // invalid-response message below.
                if (-1 >= sendCommandResCode && sendCommandResCode > -7) {
                    sendCommandResCode += 2200;
                } else {
                    sendCommandResCode += 2000;
                }
                sendCommandResMsg = errorMessage;

                // Only the four values from -2011 to -2014 get a fixed message; any other mapped
                // code carries the plugin's errorMessage.
                if (sendCommandResCode == -2011) {
                    onQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_UNUSUAL_ERROR_CASE",
                            mActivity));
                } else if (sendCommandResCode == -2012) {
                    onQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_INVAILD_RESPONSE_DATA",
                            mActivity));
                } else if (sendCommandResCode == -2013) {
                    onQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL",
                            mActivity));
                } else if (sendCommandResCode == -2014) {
                    onQueryInventoryListener.fail(new IabResult(sendCommandResCode,
                            "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL", mActivity));
                } else {
                    onQueryInventoryListener.fail(new IabResult(sendCommandResCode, sendCommandResMsg, mActivity));
                }
            }
        });

        // The bundle is the synchronous answer to sendCommandRequest, and null maps to -2013.
        if (req == null) {
            Logger.d(TAG + " onestoreSendCommand : req == null");
            sendCommandResCode = -2013;

            onQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL",
                    mActivity));
        } else {
            // An empty or missing req.id maps to -2014. A present id is only logged, not stored.
            String id = req.getString("req.id");
            if (!TextUtils.isEmpty(id)) {
                Logger.d(TAG + " onestoreSendCommand : mRequestId :" + id);
                Logger.d(TAG + " onestoreSendCommand : resCodeStr :" + req.get("req.rescode"));
                Logger.d(TAG + " onestoreSendCommand : ResMsg :" + req.getString("req.resmsg"));
            } else {
                Logger.d(TAG + " onestoreSendCommand : id null");
                sendCommandResCode = -2014;

                onQueryInventoryListener.fail(new IabResult(sendCommandResCode,
                        "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL", mActivity));
            }
        }
    }

    private void onestoreSendPayment(final String productId, final String itemType, final String developerPayload,
            final IabResult result, final IIabCallback.OnPurchaseListener purChasesListener) {

        // The developer payload goes in the tid slot, and product name and bpinfo are sent empty.
        String jsonData = makePaymentRequestParams(productId, "", developerPayload, "");

        // Fails to the caller's purchase listener, whereas commands report to the static query
        // listener.
        if (mIapPlugin == null) {
            purChasesListener.fail(new IabResult(-2000, "ONESTORE_DEFAULT_ERROR" + "(IapPlugin null)", mActivity));
            return;
        }

        Bundle req = mIapPlugin.sendPaymentRequest(jsonData, new IapPlugin.RequestCallback() {

            @Override
            public void onResponse(IapResponse response) {

                // A negative length also counts as empty here. This case and the unparseable case
                // return without exiting the plugin.
                if (response == null || response.getContentLength() <= 0) {
                    Logger.d(TAG + " launchPurchaseFlow : Unusual error case");

                    purChasesListener.fail(new IabResult(-2011, "ONESTORE_UNUSUAL_ERROR_CASE", mActivity));
                } else {
                    Response convertedResponse = ConverterFactory.getConverter().fromJson(response.getContentToString());

                    if (convertedResponse == null) {
                        Logger.d(TAG + " launchPurchaseFlow : invaild response data");
                        purChasesListener.fail(new IabResult(-2012, "ONESTORE_INVAILD_RESPONSE_DATA", mActivity));

                    } else {
                        if (convertedResponse.result.code.equals(RESPONSE_SUCCESS_CODE)) {
                            Logger.d(TAG + " launchPurchaseFlow : response.result.txid : " + convertedResponse.result.txid);
                            Logger.d(TAG + " launchPurchaseFlow : response.result.receipt : "
                                    + convertedResponse.result.receipt);

                            // Built from the first product's id, the reply identifier, txid,
                            // receipt and the payload that was sent. An empty product list throws
                            // on get(0).
                            paymentPurchase = new IabPurchase(convertedResponse.result.product.get(0).id,
                                    convertedResponse.identifier, convertedResponse.result.txid,
                                    convertedResponse.result.receipt, developerPayload);

                            Logger.d(TAG + " onestoreSendPayment onResponse: sendPaymentResCode : " + sendPaymentResCode);

                            purChasesListener.success(paymentPurchase);
                        } else {
                            Logger.d(TAG + " launchPurchaseFlow : response.result.code : " + convertedResponse.result.code);

                            // The store's code and message go to the listener unchanged apart from
                            // the 9100 case; for example, "1234" arrives as 1234.
                            sendPaymentResCode = Integer.parseInt(convertedResponse.result.code);
                            sendPaymentResMsg = convertedResponse.result.message;

                            // Result code 9100 is reported as 1
                            if (sendPaymentResCode == 9100) {
                                sendPaymentResCode = 1;
                            }
                            purChasesListener.fail(new IabResult(sendPaymentResCode, sendPaymentResMsg, mActivity));
                        }
                        // Runs after both success and store-error replies, so the next purchase
                        // starts with a new plugin.
                        iabPluginExit();
                    }
                }
            }

            @Override
            public void onError(String identifier, String errorCode, String errorMessage) {

                Logger.d(TAG + " launchPurchaseFlow " + "onError() " + "identifier:" + identifier + " " + "code:"
                        + errorCode + " " + "msg:" + errorMessage);

                // Shift OneStore error codes by a fixed offset
                sendCommandResCode = Integer.parseInt(errorCode);
                // Unlike the command path, codes of 0 and above are left unchanged. For example,
                // "-2" becomes 2198, "-4205" becomes -2205 and "5" stays 5.
                if (-1 >= sendCommandResCode && sendCommandResCode > -7) {
                    sendCommandResCode += 2200;
                } else if (sendCommandResCode < -6) {
                    sendCommandResCode += 2000;
                }
                sendPaymentResMsg = errorMessage;

                // Only mapped codes strictly between -2207 and -2000 are passed on. For example,
                // -2205 is kept, while 2198 or 5 are reported as -2000.
                if ((-2207 < sendCommandResCode) && (sendCommandResCode < -2000)) {
                    purChasesListener.fail(new IabResult(sendCommandResCode, sendPaymentResMsg, mActivity));
                } else {
                    purChasesListener.fail(new IabResult(-2000, sendPaymentResMsg, mActivity));
                }
                iabPluginExit();
            }
        });

        // A null bundle fails with -2013 and an empty req.id with -2014; both also exit the
        // plugin.
        if (req == null) {
            Logger.d(TAG + " launchPurchaseFlow Bundle req null");
            purChasesListener.fail(new IabResult(-2013, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL", mActivity));
            iabPluginExit();
        } else {
            // The request id is kept in mRequestId and logged.
            mRequestId = req.getString("req.id");
            if (!TextUtils.isEmpty(mRequestId)) {
                Logger.d(TAG + " launchPurchaseFlow mRequestId : " + mRequestId);
                Logger.d(TAG + " onestoreSendCommand : resCode :" + req.get("req.rescode"));
                Logger.d(TAG + " onestoreSendCommand : ResMsg :" + req.getString("req.resmsg"));
            } else {
                Logger.d(TAG + " launchPurchaseFlow mRequestId null");
                purChasesListener.fail(new IabResult(-2014, "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL", mActivity));
                iabPluginExit();
            }
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always returns false; purchase results come through the IapPlugin callbacks instead.
        return false;
    }

    @Override
    public boolean isIabServiceInitialized() {
        Logger.d(TAG + " isIabServiceInitialized : " + (mIapPlugin != null));
        // Answers only from the shared plugin reference, not from sInitialized.
        return (mIapPlugin != null);
    }

    @Override
    public void launchPurchaseFlow(Activity act, String productId, int requestCode, String itemType,
            IIabCallback.OnPurchaseListener purChasesListener, String developerPayload) {
        // act and requestCode are dropped, and the constructor's activity is used throughout.
        launchPurchaseFlow(productId, itemType, purChasesListener, developerPayload);
    }

    public void launchPurchaseFlow(final String productId, final String itemType,
            final IIabCallback.OnPurchaseListener purChasesListener, final String developerPayload) {

        Logger.d(TAG + "launchPurchaseFlow sku =" + productId);
        Logger.d(TAG + "launchPurchaseFlow extraData =" + developerPayload);

        // The payment is sent only after the service starts. An init failure reaches the caller as
        // code 3.
        startIabService(new IIabCallback.OnInitListener() {

            @Override
            public void success(IabResult result) {
                onestoreSendPayment(productId, itemType, developerPayload, result, purChasesListener);

                // sendPaymentResCode is written only by a payment reply with a non-success code,
                // so this logs the latest such value.
                Logger.d(TAG + "launchPurchaseFlow sendPaymentResCode =" + sendPaymentResCode);
            }

            @Override
            public void fail(IabResult result) {
                purChasesListener.fail(new IabResult(3, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", mActivity));
            }
        });
    }

    @Override
    public void callThirdpartyAPI(Activity activity) {
    }

    public void consume(IabPurchase purchase) {
    }

    @Override
    public void consume(final List<IabPurchase> purchases, final IIabCallback.OnConsumeListener purChasesListener) {
        startIabService(new IIabCallback.OnInitListener() {

            @Override
            public void success(IabResult result) {
                Logger.d(TAG + " consume success : IabResult :" + result);

                // Each purchase's sku becomes a product id, and an empty list yields a zero-length
                // array.
                int purchaseCount = purchases.size();
                mProductIds = new String[purchaseCount];
                for (int i = 0; i < purchaseCount; ++i) {
                    mProductIds[i] = purchases.get(i).getSku();
                }
                Logger.d(TAG + " consume success : mProductIds :" + mProductIds);

                // Asks the store to subtract points for those products; the reply goes to
                // onestoreSendCommand's callback.
                onestoreSendCommand(COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES, COMMAND_ACTION_SUBTRACT_POINTS);

                ArrayList<IabPurchase> ps = new ArrayList<IabPurchase>();
                // consumePurchase is read as soon as the send returns. It holds whatever a
                // properties-change callback last stored, or null if none has run.
                ps.add(consumePurchase);

                ArrayList<IabResult> rs = new ArrayList<IabResult>();
                // The listener gets the init result, not the outcome of the command.
                rs.add(result);

                purChasesListener.OnConsumeFinishedListener(ps, rs);
            }

            @Override
            public void fail(IabResult result) {
                Logger.d(TAG + " consume fail : IabResult :" + result);

                ArrayList<IabResult> rs = new ArrayList<IabResult>();
                rs.add(result);

                // On init failure, the purchase list passed on is null.
                purChasesListener.OnConsumeFinishedListener(null, rs);
            }
        });
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
            final IIabCallback.OnQueryInventoryListener queryInventoryListener) {
        startIabService(new IIabCallback.OnInitListener() {

            @Override
            public void success(IabResult result) {
                // Stored before sending so the command callback can reach it; it stays set for
                // later commands.
                onQueryInventoryListener = queryInventoryListener;
                Logger.d(TAG + " queryInventoryAsync success : IabResult :" + result);

                int moreSkuCount = moreSkus.size();
                // Copies moreSkus into mProductIds, while the product-info request built next
                // reads only the app id.
                mProductIds = new String[moreSkuCount];
                for (int i = 0; i < moreSkuCount; ++i) {
                    mProductIds[i] = moreSkus.get(i);
                }
                Logger.d(TAG + " queryInventoryAsync success : mProductIds :" + mProductIds);

                onestoreSendCommand(COMMAND_METHOD_REQUEST_PRODUCT_INFO, "");
            }

            @Override
            public void fail(IabResult result) {
                Logger.d(TAG + " queryInventoryAsync fail : IabResult :" + result);
                // Every init failure is reported as code 3, whatever the init result was.
                queryInventoryListener.fail(new IabResult(3, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE",
                        mActivity));
            }
        });
    }

    @Override
    public void startIabService(final IIabCallback.OnInitListener initListener) {
        Logger.d("[OneStoreIabService] : startIabService : sInitialized : " + sInitialized);

        // When the flag is already true, success is called synchronously on the calling thread and
        // the plugin is left untouched.
        if (sInitialized) {
            initListener.success(new IabResult(0, "", mActivity));
            return;
        }
        
        // The plugin lookup is posted to the UI thread, so the listener runs there afterwards.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mIapPlugin = IapPlugin.getPlugin(mActivity, getIabPluginMode());
                Logger.d("[OneStoreIabService] : startIabService : mIapPlugin : " + mIapPlugin);

                if (mIapPlugin == null) {
                    // The listener is called before sInitialized is updated in either branch.
                    initListener.fail(new IabResult(6, "BILLING_RESPONSE_RESULT_ERROR", mActivity));
                    sInitialized = false;
                } else {
                    initListener.success(new IabResult(0, "", mActivity));
                    sInitialized = true;
                }
            }
        });
    }

    @Override
    public void stopIabService(IIabCallback.OnInitListener initListener) {
        Logger.d("[OneStoreIabService] : stopIabService : sInitialized : " + sInitialized);

        // Exits the plugin but keeps the static reference. Only the flag is cleared, so the next
        // startIabService fetches a new plugin, and initListener is not called.
        if (mIapPlugin != null) {
            mIapPlugin.exit();
        }

        sInitialized = false;
    }
}
