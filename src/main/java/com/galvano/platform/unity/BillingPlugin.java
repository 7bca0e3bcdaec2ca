/*
 * Exposes in-app billing to Unity scripts. The capitalized static methods store the caller's
 * GameObject name and, when the market is ONESTORE, check the RECEIVE_SMS and READ_PHONE_STATE
 * permissions first. They then pass the call to the singleton instance, which calls
 * GalvanoIabService with one listener per request. Setup goes through StartSetup. If it has to
 * wait for the permission dialog, the static userkey, gameobjectname and isStartSetup fields hold
 * the request until onRequestPermissionsResult resumes it. When the setup listener fires on a
 * consumable market, purchases whose SKU is not in the list given to SetPromotionItems are
 * consumed, and Unity gets a promotion event if a listed one was found.
 */
package com.galvano.platform.unity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.galvano.android.utils.Logger;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.GalvanoIabService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between Unity scripts and GalvanoIabService. The capitalized static methods are the entry
 * points Unity calls. Each result goes back through UnitySendMessage to method
 * "asyncCallSucceeded" or "asyncCallFailed". The JSON carries a "result" object holding "data" on
 * success or "error" on failure.
 */
public class BillingPlugin extends UnityCommon{
    private static final String TAG = "[BillingPlugin]";

    /**
     * Promotion SKUs in the order setPromotionItems split them. The list starts empty, so the
     * promotion loops match nothing until that method runs.
     */
    private ArrayList<String> mPromotionItems = new ArrayList<>();
    /**
     * The same SKUs as a set. It stays null until setPromotionItems runs, and
     * restorePurchasedAsync treats null or empty as having no promotions.
     */
    private Set<String> mPromotionSet;

	/**
	 * Static copies of the last StartSetup or BuyItem arguments, so onRequestPermissionsResult can
	 * resume setup after the permission dialog returns. isStartSetup is true from StartSetup until
	 * the setup listener fires.
	 */
	private static String gameobjectname;
    private static String userkey;
    private static boolean isStartSetup = false;

    /**
     * Holder idiom: the JVM creates the instance the first time getInstance touches this class, so
     * creation is lazy and happens once even with concurrent callers.
     */
    private static final class BillingPluginHolder
	{
        public static final BillingPlugin instance = new BillingPlugin();
    }

    /**
     * One listener shared by initBillingService and by the permission-denied path in
     * onRequestPermissionsResult. It replies to getCallbackObjectName(), not to a name captured
     * per call.
     */
    private GalvanoIabService.OnIabSetupFinishedListener mIabSetupCallback = 
    									new GalvanoIabService.OnIabSetupFinishedListener() 
	{
        @Override
		public void onIabSetupFinished(IabResult result)
		{
            Logger.d("[BillingPlugin], OnIabSetupFinishedListener!!!!!!!!!!");
            // Cleared first so that a later permission result does not call initBillingService
            // again for a setup that has already reported back.
            isStartSetup = false;

			String callResponseName = (result.isSuccess()) ? 
										"asyncCallSucceeded" : "asyncCallFailed";

			// On success result_r stays empty, so Unity receives {"result":{}}. On failure it
			// receives {"result":{"error":{"error_code":...,"error_message":...}}}.
			JSONObject jsonData = new JSONObject();
			JSONObject result_r = new JSONObject();
			JSONObject error = new JSONObject();		

			try 
			{
	            if(!result.isSuccess())
				{
					error.put("error_code", result.getResponse());
					error.put("error_message", result.getMessage());
					result_r.put("error", error);
				}

				jsonData.put("result", result_r);        
			}
			catch(JSONException e)
			{ 
				Logger.d("[Promotion]JSONException = %s", e.getMessage()); 
			}

            Logger.d("[BillingPlugin], getCallbackObjectName()!!!!!!!!!!" + getCallbackObjectName());
            Logger.d("[BillingPlugin], callResponseName!!!!!!!!!!" + callResponseName);
            Logger.d("[BillingPlugin], response.toString()!!!!!!!!!!" + jsonData.toString());
			UnityPlayer.UnitySendMessage(getCallbackObjectName(), 
											callResponseName, jsonData.toString());
            // Runs whether setup succeeded or failed. On consumable markets it consumes leftover
            // non-promotion purchases.
            if(Galvano.getMarketConsumable())
            {
                restorePurchasedAsync();    
            }            
		}
    };


    public static BillingPlugin getInstance()
	{
        return BillingPluginHolder.instance;
    }

    /**
     * Handles only the SMS request code. Both permissions must be granted, which needs at least
     * two entries in grantResults. An empty array, as on a cancelled dialog, counts as a denial.
     */
    public void onRequestPermissionsResult(int requestCode, String permissons[], int[] grantResults) 
    {
        if(requestCode == GalvanoIabService.REQUEST_CODE_PERMISSION_RECEIVE_SMS) 
        {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) 
            {
                if(isStartSetup)
                {
                    // Resumes the setup that StartSetup postponed, using the saved key and
                    // GameObject name. When no setup is pending, a grant does nothing else here.
                    getInstance().initBillingService(userkey, gameobjectname);
                }
            } 
            else if(Galvano.getMarket() == GameInfoManager.Market.ONESTORE)
            {
                // Denial is only handled on ONESTORE. On other markets a denied result falls
                // through with no reply.
                Toast.makeText(UnityPlayer.currentActivity, 
                  "One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", 
                  Toast.LENGTH_LONG).show();
                if(isStartSetup)
                {
                    // The setup listener replies through callbackObjectName, so it is pointed at
                    // the saved GameObject before the service is told of the denial and given
                    // mIabSetupCallback to answer with.
                    callbackObjectName = gameobjectname;
                    GalvanoIabService.getInstance().onRequestPermissionsResult(UnityPlayer.currentActivity, requestCode, permissons, grantResults, mIabSetupCallback);
                }
                // Sent even when no setup was pending, for example after a permission request made
                // by BuyItem.
                AuthorizationPlugin.getInstance().sendMessage("HandleNativeEvent", "OnReceiveSMSDenied");  
            }
        } 
        else
        {
           Logger.d("[BillingPlugin], onRequestPermissionResult else!!!!!");
        }
    }

	/**
	 * Passes "inapp" as the info and skips the ONESTORE permission check. On MYCARD that "inapp"
	 * string becomes the purchase type.
	 */
	public static void BuyItem(String sku, int price, String gameObjectName)
	{
        Logger.d("[BillingPlugin]sku = " + sku);
        gameobjectname = gameObjectName;
		getInstance().buyItemWithInfo(sku, price, "inapp", "", gameObjectName);
	}

    public static void BuyItem(String sku, int price, String information, String gameObjectName)
    {
        Logger.d("[BillingPlugin]item name = %s", information);
        gameobjectname = gameObjectName;
        // On ONESTORE both RECEIVE_SMS and READ_PHONE_STATE must already be granted before buying.
        // Otherwise the user is asked, and this call does not start a purchase.
        if(Galvano.getMarket() == GameInfoManager.Market.ONESTORE)
        {
        	if( ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, android.Manifest.permission.RECEIVE_SMS)
	     			== PackageManager.PERMISSION_GRANTED 
	     		&& ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED) 
        	{
        		Logger.d("[BillingPlugin], checkSelfPermission RECEIVE_SMS !!!!!!!!!!");
                getInstance().buyItemWithInfo(sku, price, information, "", gameObjectName);
        	} 
        	else 
        	{

        		// Both branches show the same toast and request the same two permissions. The
        		// answer arrives in onRequestPermissionsResult with
        		// REQUEST_CODE_PERMISSION_RECEIVE_SMS.
        		if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity,
        			android.Manifest.permission.RECEIVE_SMS))
        		{
					Toast.makeText(UnityPlayer.currentActivity, 
    					"One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", 
      					Toast.LENGTH_LONG).show();
					ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
						new String[] { android.Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE},
						GalvanoIabService.REQUEST_CODE_PERMISSION_RECEIVE_SMS);
        		}
        		else
        		{
					Toast.makeText(UnityPlayer.currentActivity, 
    					"One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", 
      					Toast.LENGTH_LONG).show();
					ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
						new String[] { android.Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE},
						GalvanoIabService.REQUEST_CODE_PERMISSION_RECEIVE_SMS);
        		}
        	}
        }
        else
        {
            // Other markets buy at once with no permission check. toUser is always empty for this
            // overload.
            getInstance().buyItemWithInfo(sku, price, information, "", gameObjectName);
        }
    }

    public static void BuyItem(String item, String gameObjectName) 
    {
        Logger.d("[BillingPlugin]BuyItem = %s", item);
        gameobjectname = gameObjectName;
        try
        {
            // Expects JSON such as {"item":{"sku":"gem","price":100,"info":"x"},"to":"u"}. Missing
            // fields inside "item" become "" or 0 through optString and optInt, and "to" is passed
            // on as the recipient. Text that is not valid JSON is caught below with no message
            // sent to Unity.
            JSONObject obj = new JSONObject(item);

            String sku = obj.optJSONObject("item").optString("sku");
            int price = obj.optJSONObject("item").optInt("price");
            String info = obj.optJSONObject("item").optString("info");
            String touser = obj.optString("to");
            Logger.d("[BillingPlugin]sku = %s, price=%d, info = %s, toUser = %s",sku, price, info, touser);

            getInstance().buyItemWithInfo(sku, price, info, touser, gameObjectName);
        } 
        catch(JSONException e)
        {

        }

    }     

    public static void QueryInventoryItemInfo(String skus, String gameObjectName)
    {
        Logger.d("[BillingPlugin]skus ="+skus+"gameObjectName ="+gameObjectName);
        // Splits on commas without trimming, so "a, b" queries "a" and " b". An empty string
        // yields a list holding one empty SKU.
        ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(skus.split(",")));
		getInstance().queryInventoryItemInfo(itemList, gameObjectName);
    }

    public static void QueryInventory(String skus, String gameObjectName)
    {
        Logger.d("[BillingPlugin]skus ="+skus+"gameObjectName ="+gameObjectName);
        // Splits the same way as QueryInventoryItemInfo, but Unity receives only the SKU names
        // back, not their details.
        ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(skus.split(",")));
		getInstance().queryInventory(itemList, gameObjectName);
    }

    public static void RestoreItems(String gameObjectName)
    {
        getInstance().restoreItems(gameObjectName);
    }

    public static void GetPromotionItem(String info, String gameObjectName)
    {
        getInstance().getPromotionItemWithCallback(info, gameObjectName);
    }

    /**
     * Replaces the promotion list used by GetPromotionItem and by the consume pass that follows
     * setup. Expects comma-separated SKUs.
     */
    public static void SetPromotionItems(String items)
    {
        getInstance().setPromotionItems(items);
    }

    public static void StartSetup(final String argUserKey, final String gameObjectName) 
    {
        Logger.d("[BillingPlugin], startSetup from Unity To Plugin = %s", argUserKey);

    	// The key and name are saved and setup is marked pending before any permission check, so
    	// onRequestPermissionsResult can finish the setup if the dialog is needed.
    	userkey = argUserKey;
        gameobjectname = gameObjectName;
        isStartSetup = true;

        if(Galvano.getMarket() == GameInfoManager.Market.ONESTORE)
        {        
			if( ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, android.Manifest.permission.RECEIVE_SMS)
			 		== PackageManager.PERMISSION_GRANTED 
			 		&& ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.READ_PHONE_STATE)
			 				== PackageManager.PERMISSION_GRANTED) 
			{
				Logger.d("[BillingPlugin], checkSelfPermission RECEIVE_SMS !!!!!!!!!!");
                
                getInstance().initBillingService(argUserKey, gameObjectName);
			} 
			else 
			{

			 	// As in BuyItem, both branches request the same permissions. In that case
			 	// initBillingService runs later, from onRequestPermissionsResult.
			 	if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity,
			 			android.Manifest.permission.RECEIVE_SMS))
			 	{
			 		Toast.makeText(UnityPlayer.currentActivity, 
    					"One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", 
      					Toast.LENGTH_LONG).show(); 
				    ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
						new String[] { android.Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE},
						GalvanoIabService.REQUEST_CODE_PERMISSION_RECEIVE_SMS);
			 	}
			 	else
			 	{		
			 		Toast.makeText(UnityPlayer.currentActivity, 
    					"One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", 
      					Toast.LENGTH_LONG).show(); 		
			 		ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
						new String[] { android.Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE},
						GalvanoIabService.REQUEST_CODE_PERMISSION_RECEIVE_SMS);
			 	}
			}
        }
        else
        {
        	// Other markets start setup at once, without asking for permissions.
        	getInstance().initBillingService(argUserKey, gameObjectName);
        }
    }

    public void stopService()
    {
        Logger.d("[BillingPlugin], stopBillingService !!!!!!!!!!");
        GalvanoIabService.getInstance().stopService();
    }

    private void initBillingService(String userKey, String gameObjectName)
    {
        // Set before startService because mIabSetupCallback reads it through getCallbackObjectName
        // when the service reports back.
        this.callbackObjectName = gameObjectName;
        Logger.d("[BillingPlugin], initBillingService !!!!!!!!!!");
        GalvanoIabService.getInstance().startService(userKey, UnityPlayer.currentActivity, mIabSetupCallback);
    }

	/**
	 * value is the price. The purchase type is "inapp" except on MYCARD, where the caller's info
	 * string is used as the type instead.
	 */
	private void buyItemWithInfo(String sku, int value, String info, String toUser, final String gameObjectName)
	{
        String type = "inapp";
		if(Galvano.getMarket() == GameInfoManager.Market.MYCARD)
		{
            type = info;
		} 

        GalvanoIabService.getInstance().buyItem(sku, value, type, toUser, 

            new GalvanoIabService.OnIabPurchaseFinishedListener() 
            {
                @Override
                public void onIabPurchaseFinished(IabResult result, IabPurchase info)
                {
                    String callResponseName = (result.isSuccess()) ? 
                                            "asyncCallSucceeded" : "asyncCallFailed";
                    
                    JSONObject jsonData = new JSONObject();
                    JSONObject data = new JSONObject();
                    JSONObject error = new JSONObject();

                    try 
                    {
                        // Success sends {"result":{"data":{"payment_key":...}}}, with the key read
                        // from the returned IabPurchase. Failure puts the error object in place of
                        // "data".
                        if(result.isSuccess())
                        {
                            String jsonValue = info.getPaymentKey();
                            JSONObject paymentKey = new JSONObject();
                            paymentKey.put("payment_key", jsonValue);

                            data.put("data",paymentKey);           

                        } else {
                            error.put("error_code", result.getResponse());
                            error.put("error_message", result.getMessage());
                            data.put("error", error);
                        }
                        
                        jsonData.put("result", data);
                        
                    }
                    catch(JSONException e)
                    { 
                        Logger.d("[BillingPlugin]JSONException = %s", e.getMessage()); 
                    }

                    // Replies to the GameObject captured for this purchase, not to
                    // callbackObjectName.
                    UnityPlayer.UnitySendMessage(gameObjectName, 
                                        callResponseName, jsonData.toString());
                }
            }
        );

	}

    /**
     * Queries SKU details and sends one object holding "count" plus keys "item0", "item1", … in
     * the order getAllQueriedSkus returns them.
     */
    private void queryInventoryItemInfo(ArrayList<String> skus, final String gameObjectName)
    {
        GalvanoIabService.getInstance().queryInventoryItems(true, skus, 
            new GalvanoIabService.OnQueryInventoryFinishedListener() 
            {       
                public void onQueryInventoryFinished(IabResult result, 
                                                    IabInventory inventory) {

                    Logger.d("[BillingPlugin]Query inventory item info finished.");


                    String callResponseName = (result.isSuccess()) ? 
                                            "asyncCallSucceeded" : "asyncCallFailed";

                        
                    JSONObject data = new JSONObject();               
                    JSONObject jsonData = new JSONObject();
                    JSONObject error = new JSONObject();
                    JSONObject result_data = new JSONObject();                

                    try {
                        if(result.isSuccess())
                        {
                           
                            // With a null inventory, data stays {} with no "count" key, and the
                            // reply still goes to asyncCallSucceeded.
                            if(inventory != null)
                            {
                                // One list drives both the count and the loop, so "count" equals
                                // the number of itemN keys unless a JSONException stops the loop.
                                List<String> items = inventory.getAllQueriedSkus(true);
                                int size = items.size();
                                data.put("count", size);
                                int index = 0;
                                if(size > 0)
                                {
                                    for (String skus : items) 
                                    {
                                        IabSkuDetails skuDetails = inventory.getSkuDetails(skus);
                                        JSONObject item = new JSONObject();
                                        // ONESTORE entries carry type, item_type and validity.
                                        // Other markets carry description, currency_symbol and
                                        // currency instead.
                                        if(Galvano.getMarket() == GameInfoManager.Market.ONESTORE)
                                        {
                                            item.put("title", skuDetails.getTitle());
                                            item.put("product_id", skuDetails.getSku());
                                            item.put("price", skuDetails.getPrice());
                                            item.put("type", skuDetails.getType());
                                            item.put("item_type", skuDetails.getItemType());
                                            item.put("validity",skuDetails.getmValidity());    
                                            data.put("item"+String.valueOf(index), item);
                                        } 
                                        else 
                                        {
                                            item.put("title", skuDetails.getTitle());
                                            item.put("description", skuDetails.getDescription());
                                            item.put("product_id", skuDetails.getSku());
                                             
                                            // The first character is taken as the currency symbol.
                                            // For example, "$0.99" gives price "0.99" and
                                            // currency_symbol "$". The currency code is read from
                                            // price_currency_code in the raw SKU JSON.
                                            String price = skuDetails.getPrice();
                                            // A JSONException here skips every put after it,
                                            // so Unity gets "{}" with asyncCallSucceeded.
                                            JSONObject json_sku = new JSONObject(skuDetails.getJson());
                                            item.put("price", price.substring(1));
                                            item.put("currency_symbol", price.substring(0,1));
                                            item.put("currency", json_sku.optString("price_currency_code"));
                                            data.put("item"+String.valueOf(index), item);
                                        }
                                        // The index rises once per SKU, giving item0, item1, …
                                        // with no gaps.
                                        index++;
                                    }
                                }
                            }
                            result_data.put("data", data);
                        } else {
                            
                            error.put("error_code", result.getResponse());
                            error.put("error_message", result.getMessage());
                            result_data.put("error", error);
                            // The put after this if/else replaces this value, so Unity receives
                            // {"result":{"error":{...}}}.
                            jsonData.put("result", error);
                        }

                        jsonData.put("result", result_data);

                    }
                    catch(JSONException e)
                    { 
                        Logger.d("[BillingPlugin]JSONException = %s", e.getMessage()); 
                    }
                    
                    UnityPlayer.UnitySendMessage(gameObjectName, 
                                                    callResponseName, jsonData.toString());
                    
                }
            }
        );
    }

    /**
     * Same query as queryInventoryItemInfo, but the reply carries only the SKUs, joined into one
     * comma-separated string under "data".
     */
    private void queryInventory(ArrayList<String> skus, final String gameObjectName)
    {
       GalvanoIabService.getInstance().queryInventoryItems(true, skus, 
            new GalvanoIabService.OnQueryInventoryFinishedListener() 
            {       
                public void onQueryInventoryFinished(IabResult result, 
                                                    IabInventory inventory) {

                    Logger.d("[BillingPlugin]Query inventory finished.");

                    String callResponseName = (result.isSuccess()) ? 
                                            "asyncCallSucceeded" : "asyncCallFailed";
                        
                    JSONObject data = new JSONObject();               
                    JSONObject jsonData = new JSONObject();
                    JSONObject error = new JSONObject();   

                    try 
                    {
                       if(result.isSuccess()) 
                       {
                            StringBuilder queryItems = new StringBuilder("");
                       
                            if(inventory != null)
                            {
                                List<String> items = inventory.getAllQueriedSkus(true);
                                int size = items.size();

                                if(size > 0)
                                {
                                    int index = 0;
                                    // The index advances only when a comma is written, and the
                                    // last item gets none. For example, ["a","b","c"] gives
                                    // "a,b,c" and a single "a" gives "a".
                                    for (String skus : items) 
                                    {
                                        queryItems.append(skus);
                                        if(index != size-1)
                                        {
                                            queryItems.append(',');
                                            index++;
                                        }
                                    }
                                }
                            }
                            // A null or empty inventory sends {"result":{"data":""}}.
                            data.put("data", queryItems.toString());
                            jsonData.put("result", data);
                        } else {   
                            error.put("error_code", result.getResponse());
                            error.put("error_message",result.getMessage());
                            data.put("error", error);
                            jsonData.put("result", data);
                        }
                    }
                    catch(JSONException e)
                    { 
                        Logger.d("[BillingPlugin]JSONException = %s", e.getMessage()); 
                    }
                    
                    UnityPlayer.UnitySendMessage(gameObjectName, 
                                                    callResponseName, jsonData.toString());
                    
                }
            }
        );
    }

    /**
     * These two return the service's payment request codes unchanged.
     */
    public int getMyCardPaymentCode() {
        return GalvanoIabService.MYCARD_PAYMENT_RC_CODE;
    }

    public int getGooglePaymentCode() {
        return GalvanoIabService.GOOGLE_PAYMENT_RC_CODE;
    }

    /**
     * Asks the service for restorable items and sends their keys as
     * {"result":{"data":{"restore_keys":"k1,k2"}}}. An empty list gives "restore_keys":"". The
     * join uses the same last-element check as queryInventory.
     */
    private void restoreItems(final String gameObjectName) 
    {
        GalvanoIabService.getInstance().restoreItems(new GalvanoIabService.OnRestoreItemsFinishedListener() 
        {
            public void onRestoreItemsFinished(IabResult result, List<String> restorItems)
            {
                String callResponseName = (result.isSuccess()) ? 
                                        "asyncCallSucceeded" : "asyncCallFailed";

                JSONObject data = new JSONObject();               
                JSONObject jsonData = new JSONObject();
                JSONObject error = new JSONObject();   

                try
                {
                    if(result.isSuccess())
                    {
                        int index = 0;
                        int size = restorItems.size();

                        StringBuilder restoreItems = new StringBuilder("");

                        for(String item : restorItems)
                        {
                             restoreItems.append(item);

                             if(index != size-1)
                             {
                                 restoreItems.append(',');
                                 index++;
                             }

                        }

                        JSONObject items = new JSONObject();
                        items.put("restore_keys", restoreItems.toString());
                        data.put("data", items);
                        jsonData.put("result", data);

                    } else {
                        error.put("error_code", result.getResponse());
                        error.put("error_message", result.getMessage());
                        data.put("error", error);
                        jsonData.put("result", data);
 
                    }
                }
                catch(JSONException e)
                {
                     Logger.d("[BillingPlugin]JSONException = %s", e.getMessage()); 
                }
            
                UnityPlayer.UnitySendMessage(gameObjectName, callResponseName, 
                                                                jsonData.toString());
            }           
        });
    }

    /**
     * Posted to the UI thread. Queries all purchases (a null SKU list) and consumes every purchase
     * whose SKU is not a promotion SKU, leaving promotion purchases unconsumed.
     */
    private void restorePurchasedAsync()
    {
        getActivity().runOnUiThread(new Runnable() 
        {
            public void run()
            {
                GalvanoIabService.getInstance().queryInventoryItems(true, null, 
                    new GalvanoIabService.OnQueryInventoryFinishedListener() 
                    {       
                        public void onQueryInventoryFinished(IabResult result, 
                                                            IabInventory inventory) {

                            Logger.d("[Promotion]after initialize ... Query inventory finished.");

                            boolean hasPromotionItem = false;
                            // False before setPromotionItems runs, so at that point every purchase
                            // is consumed.
                            boolean havePromotion = mPromotionSet != null && !mPromotionSet.isEmpty();
                            ArrayList<IabPurchase> mConsumeItems =
                                                new ArrayList<IabPurchase>();
                            if(inventory != null)
                            {
                                List<IabPurchase> items = inventory.getAllPurchases();

                                if(items != null)
                                {
                                    for (IabPurchase item : items) 
                                    {
                                        String itemSku = item.getSku();
                                        boolean skip = false;

                                        if(havePromotion)
                                        {
                                            // For example, with promotions "p1,p2" and purchases
                                            // p1 and gem, only gem is consumed and
                                            // OnPromotionEvent is sent once.
                                            for(String promotion :getPromotionItems())
                                            {
                                                Logger.d("[Promotion]sku =" + itemSku 
                                                        + " promotion = " + promotion);

                                                if(itemSku.equals(promotion))
                                                {
                                                    skip = true;
                                                    hasPromotionItem = true;
                                                    Logger.d("[Promotion]hasPromotionItem!!!");
                                                    break;
                                                }
                                            }
                                        }

                                        if(!skip)
                                        {
                                            mConsumeItems.add(item);
                                        }
                                    }
                                }

                                // Called whenever an inventory came back, even with an empty list.
                                // With a null inventory nothing is consumed and no event is sent.
                                GalvanoIabService.getInstance().consumePurchaseItem(mConsumeItems);
                                if(hasPromotionItem)
                                {
                                    sendMessage("HandleNativeEvent", "OnPromotionEvent");
                                }
                            }
                        }
                    }
                );
            }            
        });
    }    

    public void setPromotionItems(String promotion)
    {
    	Logger.d("[Promotion]items = %s", promotion);
        // The list and the set are rebuilt from the same split, so they match after each call.
        // There is no trimming, so spaces stay part of a SKU.
        mPromotionItems = new ArrayList<String>(Arrays.asList(promotion.split(",")));
        mPromotionSet = new HashSet<String>(mPromotionItems);
    }    

    /**
     * Returns null until setPromotionItems is first called.
     */
    public Set<String> getPromotiionSet()
    {
        return mPromotionSet;
    }

    public ArrayList<String> getPromotionItems()
    {
    	return mPromotionItems;
    }

    /**
     * Sends info and the current promotion list to the service. Success means the listener got a
     * non-null IabPurchase, whose payment key goes to Unity, and that purchase is then consumed.
     */
    private void getPromotionItemWithCallback(String info, final String gameObjectName)
    {
        ArrayList<String> promotionItems = getPromotionItems();
        Logger.d("[Promotion] " + promotionItems.toString());

        GalvanoIabService.getInstance().getPromotionItem(info, promotionItems, new GalvanoIabService.OnPromotionItemFinishedListener()
        {
            @Override
            public void onPromotionItemFinished(final IabPurchase info)
            {
                String callResponseName = (info != null) ?
                        "asyncCallSucceeded" : "asyncCallFailed";

                JSONObject jsonData = new JSONObject();
                JSONObject data = new JSONObject();
                JSONObject error = new JSONObject();

                try
                {
                    if(info != null)
                    {
                        String jsonValue = info.getPaymentKey();
                        JSONObject paymentKey = new JSONObject();
                        paymentKey.put("payment_key", jsonValue);

                        data.put("data", paymentKey);
                    } else {
                        // The listener gets no IabResult, so failure is always reported as -1 with
                        // an empty message.
                        error.put("error_code", -1);
                        error.put("error_message","");
                        data.put("error", error);
                    }

                    jsonData.put("result", data);

                }
                catch(JSONException e)
                {
                    Logger.d("[BillingPlugin]JSONException = %s", e.getMessage());
                }

                UnityPlayer.UnitySendMessage(gameObjectName,
                        callResponseName, jsonData.toString());

                // Unity has already been sent the payment key when this consume is queued on the
                // UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if(info != null)
                        {
                            ArrayList<IabPurchase> mConsumeItems = new ArrayList<IabPurchase>();
                            mConsumeItems.add(info);
                            GalvanoIabService.getInstance().consumePurchaseItem(mConsumeItems);
                        }
                    }
                });
                Logger.d("[BillingPlugin]Promoitem finished!!! -> call consume");
            }

        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {

		// Returns the service's handleActivityResult answer unchanged.
		return GalvanoIabService.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
