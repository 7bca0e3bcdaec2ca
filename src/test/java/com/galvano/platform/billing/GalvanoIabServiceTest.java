/*
 * Runs GalvanoIabService against the test server and store stubs. The service is a singleton that
 * picks a billing backend from the app's market meta-data. The stubs are the PlayBillingService
 * singleton, IapPlugin's product table and the MyCard payment activity. Each test clears the
 * service's static backend by reflection and builds a fresh activity, then calls startService
 * before any purchase, query or restore. Callbacks write into the result, purchase and inventory
 * fields, and the helpers set these to null first so await sees only the new answer. Purchase
 * pages are driven by building the activity from the intent the backend started and passing its
 * result back through handleActivityResult.
 */
package com.galvano.platform.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.ServerTestCase;
import com.google.android.play.billing.PlayBillingService;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalvanoIabServiceTest extends ServerTestCase {

    private final GalvanoIabService billing = GalvanoIabService.getInstance();
    private final PlayBillingService store = PlayBillingService.getInstance();
    private Activity activity;
    /**
     * result, purchase and inventory are written by the helpers' callbacks and read by the
     * assertions after each await.
     */
    private IabResult result;
    private IabPurchase purchase;
    private IabInventory inventory;

    /**
     * GalvanoIabService keeps its backend in a static field that nothing clears (stopService
     * leaves it set), so each test starts without one.
     */
    @Before
    public void removeBackend() throws Exception {
        // The field is static, so the instance argument is null.
        backendField().set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Field backendField() throws Exception {
        // The field is looked up by its private name mBillingService, so renaming it breaks every
        // test at setup.
        Field backend = GalvanoIabService.class.getDeclaredField("mBillingService");
        backend.setAccessible(true);
        return backend;
    }

    /** Sets the app's market setting (null: none) and initializes Galvano again. */
    private void useMarket(String market) {
        // Writes the market into the package's meta-data bundle, where null stores a null value
        // for the key, and then initializes Galvano so the setting is read again.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("com.galvano.platform.market", market);
        Galvano.initialize(context);
    }

    private void grantOneStorePermissions() {
        // Granting RECEIVE_SMS and READ_PHONE_STATE up front lets the ONESTORE backend start
        // without the permission request that a later test covers.
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
    }

    private IabResult start(String userKey) throws Exception {
        result = null;
        billing.startService(userKey, activity, r -> result = r);
        await(() -> result != null);
        return result;
    }

    private void buy(String sku, int price, String type) {
        result = null;
        purchase = null;
        // buy does not wait, because some paths answer only after a page is driven; callers await
        // result themselves or through answerStorePage.
        billing.buyItem(sku, price, type, "", (r, p) -> {
            result = r;
            purchase = p;
        });
    }

    private IabResult query(boolean details, String... skus) throws Exception {
        result = null;
        // An empty sku list is passed as null, not as an empty list.
        billing.queryInventoryItems(details, skus.length == 0 ? null : new ArrayList<>(Arrays.asList(skus)), (r, i) -> {
            result = r;
            inventory = i;
        });
        await(() -> result != null);
        return result;
    }

    /** The purchase page the backend started: its intent and request code. */
    private ShadowActivity.IntentForResult startedPage() throws Exception {
        // peek leaves the intent in place, and the get below removes it, so a later purchase finds
        // only its own page.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Lets the Play Store's purchase page answer and hands its result on, as the game's activity does. */
    private IabResult answerStorePage() throws Exception {
        ShadowActivity.IntentForResult started = startedPage();
        // Only create is called on the stub page before its result is read. handleActivityResult
        // must return true for the backend's request code.
        Activity page = Robolectric.buildActivity(PlayBillingService.PurchaseActivity.class, started.intent).create().get();
        assertTrue(billing.handleActivityResult(started.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent()));
        await(() -> result != null);
        return result;
    }

    @Test
    public void startServiceSetsUpTheBackendOfEachMarket() throws Exception {
        grantOneStorePermissions();
        // Each pair is a market string and the backend class it must produce; GOOGLE and
        // GOOGLE_BETA both give GoogleIabService.
        String[][] backends = {{"GOOGLE", "GoogleIabService"}, {"GOOGLE_BETA", "GoogleIabService"},
                {"ONESTORE", "OneStoreIabService"}, {"MYCARD", "MyCardIabService"}};
        for (String[] backend : backends) {
            // The backend is cleared on every pass, because the static field would otherwise keep
            // the backend built for the previous market.
            removeBackend();
            useMarket(backend[0]);
            assertEquals(backend[0], 0, start("user-1").getResponse());
            assertEquals(backend[1], backendField().get(null).getClass().getSimpleName());
        }

        removeBackend();
        useMarket(null);
        // With no market setting, startService answers 9, and no backend class is checked.
        assertEquals(9, start("user-1").getResponse());
    }

    @Test
    public void oneStoreAsksForTheSmsPermissionsAndReportsADenialAs14() throws Exception {
        useMarket("ONESTORE");
        // No permissions are granted here, so startService asks for them and gives no answer yet.
        billing.startService("user-1", activity, r -> result = r);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(GalvanoIabService.REQUEST_CODE_PERMISSION_RECEIVE_SMS, request.requestCode);
        assertNull(result);
        // One denied permission is enough for 14, even though the second is granted.
        billing.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}, r -> result = r);
        assertEquals(14, result.getResponse());
    }

    @Test
    public void googlePurchaseIsSavedAndConsumedOnlyWhenTheStorePaid() throws Exception {
        store.addProduct("gem_100", "$0.99", "USD", "100 Gems", "A pile of gems");
        start("user-g");

        // Without payNextPurchase the store stub leaves the purchase unpaid, which answers 1 and
        // delivers no purchase.
        buy("gem_100", 990, "inapp");
        assertEquals(1, answerStorePage().getResponse());
        assertNull(purchase);

        store.payNextPurchase();
        buy("gem_100", 990, "inapp");
        assertEquals(0, answerStorePage().getResponse());
        assertEquals("gem_100", purchase.getSku());
        // The payment key issued by the server is 20 characters long.
        assertEquals(20, purchase.getPaymentKey().length());
        query(false);
        // The paid item has been consumed, so a later query no longer lists it.
        assertFalse(inventory.getAllQueriedSkus(false).contains("gem_100"));
        // After the purchase has finished, handleActivityResult returns false for request code 1.
        assertFalse(billing.handleActivityResult(1, Activity.RESULT_OK, null));
    }

    @Test
    public void googlePurchaseOfAProductTheStoreDoesNotSellIsReportedAs4() throws Exception {
        start("user-g");
        buy("not_on_sale", 990, "inapp");
        assertEquals(4, answerStorePage().getResponse());
        assertNull(purchase);
    }

    @Test
    public void googlePurchaseOfAnOwnedItemIsReportedAs7AndConsumeUsesItUp() throws Exception {
        store.addProduct("gem_owned", "$0.99", "USD", "Gems", "");
        // grant makes the product already owned, so the purchase answers 7. The purchase object
        // from that same callback is then passed to consume, which leaves no purchases in the
        // inventory.
        store.grant("gem_owned");
        start("user-g");

        buy("gem_owned", 990, "inapp");
        assertEquals(7, answerStorePage().getResponse());
        billing.consumePurchaseItem(new ArrayList<>(Arrays.asList(purchase)));
        query(false);
        assertTrue(inventory.getAllPurchases().isEmpty());
    }

    @Test
    public void aFailedPaymentTokenGives4OrWithoutNetwork10() throws Exception {
        // An empty user key makes the payment-token step fail, which the test expects as 4.
        start("");
        buy("gem_100", 990, "inapp");
        await(() -> result != null);
        assertEquals(4, result.getResponse());

        server.stop();
        // Both the server and the active network are removed before the second buy, which the test
        // expects to answer 10.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        buy("gem_100", 990, "inapp");
        await(() -> result != null);
        assertEquals(10, result.getResponse());
    }

    @Test
    public void googleInventoryHoldsTheStoresSkuDetails() throws Exception {
        store.addProduct("gem_500", "$3.99", "USD", "500 Gems", "A heap of gems");
        start("user-g");

        // An unknown sku is left out of the details instead of failing the query.
        assertTrue(query(true, "gem_500", "not_on_sale").isSuccess());
        assertEquals(Arrays.asList("gem_500"), inventory.getAllQueriedSkus(true));
        IabSkuDetails details = inventory.getSkuDetails("gem_500");
        assertEquals("$3.99", details.getPrice());
        assertEquals("500 Gems", details.getTitle());
        // The currency code is read from the raw JSON, since the details object is checked only
        // for price and title.
        assertEquals("USD", new JSONObject(details.getJson()).optString("price_currency_code"));
    }

    @Test
    public void oneStoreInventoryHoldsOnlyConsumableProductsWithoutValidity() throws Exception {
        grantOneStorePermissions();
        useMarket("ONESTORE");
        // Of the three products, only os_gold is consumable with a 0 in the last argument, and it
        // is the only one the inventory may list.
        IapPlugin.addProduct("os_gold", "Gold", 1000, "consumable", 0);
        IapPlugin.addProduct("os_pass", "Pass", 5000, "non-consumable", 0);
        IapPlugin.addProduct("os_month", "Month", 3000, "consumable", 30);
        start("user-o");

        assertTrue(query(true, "os_gold").isSuccess());
        assertEquals(Arrays.asList("os_gold"), inventory.getAllQueriedSkus(true));
        // The price is the plugin's integer price, given back as text.
        assertEquals("1000", inventory.getSkuDetails("os_gold").getPrice());
    }

    @Test
    public void oneStorePurchasesAreSavedWithTheServersPaymentKeyWithoutAQueryBefore() throws Exception {
        grantOneStorePermissions();
        useMarket("ONESTORE");
        IapPlugin.addProduct("os_gold", "Gold", 1000, "consumable", 0);
        start("user-o");
        // No query has run in the process: the backend's static query listener is unset.
        Field listener = OneStoreIabService.class.getDeclaredField("onQueryInventoryListener");
        listener.setAccessible(true);
        // Clearing the static listener makes the purchases run as if no query had happened in the
        // process.
        listener.set(null, null);

        // Two rounds check that a second purchase also succeeds after the first one has been
        // consumed.
        for (int i = 0; i < 2; i++) {
            IapPlugin.payNextRequest();
            buy("os_gold", 1000, "inapp");
            await(() -> result != null);
            assertEquals(0, result.getResponse());
            assertEquals("os_gold", purchase.getSku());
            assertEquals(20, purchase.getPaymentKey().length());
        }
        // The consume's answer arrives.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void oneStorePaymentErrorsMapToTheirCodes() throws Exception {
        grantOneStorePermissions();
        useMarket("ONESTORE");
        IapPlugin.addProduct("os_gold", "Gold", 1000, "consumable", 0);
        start("user-o");

        // There is no payNextRequest here, so the plugin answers unpaid, and the test expects 1
        // for that.
        buy("os_gold", 1000, "inapp");
        await(() -> result != null);
        assertEquals("unpaid (9100)", 1, result.getResponse());

        // An unknown product makes the plugin report an error, which the test expects as -2100.
        buy("os_unknown", 1000, "inapp");
        await(() -> result != null);
        assertEquals("onError -4100", -2100, result.getResponse());
    }

    @Test
    public void myCardPurchasePaysThroughTheWebPage() throws Exception {
        useMarket("MYCARD");
        start("user-m");

        buy("mc_gem", 150, "Gem pack");
        ShadowActivity.IntentForResult started = startedPage();
        Activity page = Robolectric.buildActivity(MyCardPaymentActivity.class, started.intent).create().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The page loads the billing service's web client URL with an auth_code query added.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(billing.getWebClientURL() + "?auth_code="));
        // The page's part: it ends on a URL with its result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, billing.getWebClientURL() + "/done?result_code=0&trade_no=MC0001");
        // The page's result is handed on like the store page's, and its trade number becomes the
        // purchase's order id.
        billing.handleActivityResult(started.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        await(() -> result != null);
        assertEquals(0, result.getResponse());
        assertEquals("MC0001", purchase.getOrderId());
        assertEquals(20, purchase.getPaymentKey().length());
    }

    @Test
    public void restoreListsThePaymentKeysOfTheUsersReceipts() throws Exception {
        store.addProduct("gem_r", "$0.99", "USD", "Gems", "");
        start("user-r");
        // A player with nothing saved gets the server's failure.
        result = null;
        // For a user with no saved receipts, restore answers -302.
        billing.restoreItems((r, keys) -> result = r);
        await(() -> result != null);
        assertEquals(-302, result.getResponse());

        List<String> paid = new ArrayList<>();
        // Two paid purchases give two payment keys, and restore must return them in the same
        // order.
        for (int i = 0; i < 2; i++) {
            store.payNextPurchase();
            buy("gem_r", 990, "inapp");
            answerStorePage();
            paid.add(purchase.getPaymentKey());
        }

        final List<?>[] restored = new List<?>[1];
        billing.restoreItems((r, keys) -> restored[0] = keys);
        await(() -> restored[0] != null);
        assertEquals(paid, restored[0]);
    }

    @Test
    public void promotionItemIsSavedUnderTheServersPaymentKey() throws Exception {
        start("user-p");
        final IabPurchase[] promotion = new IabPurchase[1];
        final boolean[] answered = new boolean[1];
        // Before any grant the callback receives null; answered records that null arrived, not
        // only that a callback ran.
        billing.getPromotionItem("user-p", new ArrayList<>(Arrays.asList("promo_sword")), p -> answered[0] = p == null);
        await(() -> answered[0]);

        store.grant("promo_sword");
        billing.getPromotionItem("user-p", new ArrayList<>(Arrays.asList("promo_sword")), p -> promotion[0] = p);
        await(() -> promotion[0] != null);
        assertEquals(20, promotion[0].getPaymentKey().length());
        // The order id is the payment key, a dot, and the user key.
        assertEquals(promotion[0].getPaymentKey() + ".user-p", promotion[0].getOrderId());
        billing.consumePurchaseItem(new ArrayList<>(Arrays.asList(promotion[0])));
    }

    @Test
    public void retryPurchaseItemResendsTheReceipt() throws Exception {
        start("user-t");
        final String[] key = new String[1];
        // Asks the server for a payment key directly, with empty strings for the other two
        // arguments.
        billing.requestPaymentIabToken("user-t", "", "", new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
                key[0] = data.optString("payment_key");
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
            }
        });
        await(() -> key[0] != null);

        result = null;
        // Retrying with a key the server issued answers 0.
        billing.retryPurchaseItem(new IabPurchase("gem_100", "GPA.1", "token", "data", key[0]), (r, p) -> result = r);
        await(() -> result != null);
        assertEquals(0, result.getResponse());

        result = null;
        // A key the server never issued is answered with -301.
        billing.retryPurchaseItem(new IabPurchase("gem_100", "GPA.2", "token", "data", "NEVER-ISSUED-KEY-000"), (r, p) -> result = r);
        await(() -> result != null);
        assertEquals(-301, result.getResponse());
    }

    @Test
    public void afterStopServiceTheBackendStartsAgain() throws Exception {
        grantOneStorePermissions();
        useMarket("ONESTORE");
        IapPlugin.addProduct("os_gold", "Gold", 1000, "consumable", 0);
        start("user-o");

        // After stopService, a second startService must still answer 0, and a query must still
        // succeed.
        billing.stopService();
        assertEquals(0, start("user-o").getResponse());
        assertTrue(query(true, "os_gold").isSuccess());
    }
}
