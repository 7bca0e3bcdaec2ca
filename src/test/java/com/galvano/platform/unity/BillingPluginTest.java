/*
 * Calls BillingPlugin's static entry points as Unity would and checks the exact strings that reach
 * UnitySendMessage, which the listener queues as "object method message". The Play store is the
 * PlayBillingService singleton: tests add products to it, grant owned items and choose whether the
 * next purchase is paid. OneStore items come from IapPlugin. A purchase runs in two steps: BuyItem
 * starts a store page for result on Unity's activity, then forwardStorePage builds that page and
 * hands its result to the plugin's onActivityResult, after which the reply carries the payment
 * key. Most calls need a successful StartSetup first, done through setup.
 */
package com.galvano.platform.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galvano.platform.Galvano;
import com.galvano.platform.ServerTestCase;
import com.galvano.platform.billing.GalvanoIabService;
import com.galvano.platform.billing.IabPurchase;
import com.google.android.play.billing.PlayBillingService;
import com.skplanet.dodo.IapPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The billing entry points as Unity calls them, read from what reaches UnitySendMessage.
 */
public class BillingPluginTest extends ServerTestCase {

    /**
     * Reply prefixes for the callback object "Shop", which every call here passes; the JSON result
     * follows the space.
     */
    private static final String OK = "Shop asyncCallSucceeded ";
    private static final String FAILED = "Shop asyncCallFailed ";
    /**
     * Native event sent to JoypleManager after setup whenever the user holds an item from the
     * promotion list.
     */
    private static final String PROMOTION_EVENT = "JoypleManager HandleNativeEvent {\"result\":{\"eventKey\":\"OnPromotionEvent\"}}";

    private final PlayBillingService store = PlayBillingService.getInstance();
    private final List<String> messages = new ArrayList<>();
    /**
     * Records calls in arrival order; next takes them from the front, so assertions must follow
     * the order in which the plugin sends them.
     */
    private final UnityPlayer.MessageListener unity = (object, method, message) -> messages.add(object + " " + method + " " + message);
    private Activity activity;

    /** Unity's activity, and billing with no backend (GalvanoIabService keeps it in a static field). */
    @Before
    public void startUnity() throws Exception {
        // The field is private, so reflection is needed; if it is renamed, getDeclaredField throws
        // NoSuchFieldException and every test fails in setup.
        Field backend = GalvanoIabService.class.getDeclaredField("mBillingService");
        backend.setAccessible(true);
        backend.set(null, null);
        // The plugin starts store pages and permission requests on this activity, which the tests
        // read through its shadow.
        activity = UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.addListener(unity);
        // The plugin is a singleton: no promotion item from an earlier test is kept at setup.
        BillingPlugin.SetPromotionItems("");
    }

    @After
    public void stopUnity() {
        UnityPlayer.removeListener(unity);
    }

    /** The next message Unity gets: "object method message". */
    private String next() throws Exception {
        // Replies may come after the call returns, so wait for one; remove(0) keeps first-in,
        // first-out order.
        await(() -> !messages.isEmpty());
        return messages.remove(0);
    }

    private static String paymentKeyOf(String reply) {
        // Keeps the 20 word characters after "payment_key":" in a reply. A reply with no such key
        // comes back unchanged, as replaceFirst does when nothing matches, which is why a length
        // of 20 shows that a key was issued.
        return reply.replaceFirst(".*\"payment_key\":\"(\\w{20})\".*", "$1");
    }

    private void setup(String userKey) throws Exception {
        BillingPlugin.StartSetup(userKey, "Shop");
        // Setup's success reply is an empty result object; any other first message fails here.
        assertEquals(OK + "{\"result\":{}}", next());
    }

    /** The SKUs the user owns, as the billing service reads them from the store. */
    private List<String> owned() throws Exception {
        final List<String> skus = new ArrayList<>();
        // One-element array because the lambda may only capture effectively final variables; done
        // is set only after every purchase is collected.
        final boolean[] done = new boolean[1];
        GalvanoIabService.getInstance().queryInventoryItems(false, null, (result, inventory) -> {
            for (IabPurchase purchase : inventory.getAllPurchases()) {
                skus.add(purchase.getSku());
            }
            done[0] = true;
        });
        await(() -> done[0]);
        return skus;
    }

    /** Hands the Play Store page's answer to the plugin, as Unity's activity forwards it. */
    private boolean forwardStorePage() throws Exception {
        // The page may be started after BuyItem returns; peek leaves it in place for the getNext
        // call below.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Creating the purchase activity with the started intent lets it set its result, paid or
        // cancelled according to payNextPurchase.
        Activity page = Robolectric.buildActivity(PlayBillingService.PurchaseActivity.class, started.intent).create().get();
        // Returns the plugin's answer for the request code: true when it took the result, false
        // after stopService.
        return BillingPlugin.getInstance().onActivityResult(started.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** Sets the app's market (null: none) and whether left-overs are consumed, and initializes Galvano again. */
    private void useMarket(String market, boolean consumable) {
        // Changes the manifest meta-data in place; Galvano.initialize then reads the market
        // settings again.
        Bundle settings = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        settings.putString("com.galvano.platform.market", market);
        settings.putBoolean("com.galvano.platform.market_consumable", consumable);
        Galvano.initialize(context);
    }

    @Test
    public void startSetupConsumesLeftOversButKeepsAPromotionItemAndTellsJoypleManager() throws Exception {
        store.grant("gem_left");
        store.grant("promo_sword");
        BillingPlugin.SetPromotionItems("promo_other,promo_sword");

        // Setup consumes gem_left, which is not a promotion item, and keeps promo_sword, which is;
        // promo_other is not owned and adds nothing.
        setup("user-u");
        // The promotion event comes after the setup reply, as a second message.
        assertEquals(PROMOTION_EVENT, next());
        assertEquals(Arrays.asList("promo_sword"), owned());
    }

    @Test
    public void oneStoreSetupAsksForThePermissionsAndADenialFailsItAndTellsJoypleManager() throws Exception {
        useMarket("ONESTORE", false);
        IapPlugin.addProduct("os_gold", "Gold", 1000, "consumable", 0);
        // OneStore setup asks for permissions first and sends nothing to Unity until their result
        // arrives.
        BillingPlugin.StartSetup("user-o", "Shop");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 224 is the request code the plugin must receive back in onRequestPermissionsResult.
        assertEquals(224, request.requestCode);
        assertTrue(messages.isEmpty());

        // One denied permission, here the first, is enough for setup to fail with code 14; a
        // separate OnReceiveSMSDenied event follows.
        BillingPlugin.getInstance().onRequestPermissionsResult(224, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(FAILED + "{\"result\":{\"error\":{\"error_code\":14,\"error_message\":\"BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED\"}}}", next());
        assertEquals("JoypleManager HandleNativeEvent {\"result\":{\"eventKey\":\"OnReceiveSMSDenied\"}}", next());

        // A grant resumes the pending setup; OneStore items carry their type and validity.
        BillingPlugin.StartSetup("user-o", "Shop");
        // Granting the permissions in the shadow application as well keeps the plugin's own
        // permission check from failing again.
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        BillingPlugin.getInstance().onRequestPermissionsResult(224, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(OK + "{\"result\":{}}", next());
        BillingPlugin.QueryInventoryItemInfo("os_gold", "Shop");
        // OneStore items report the price as the whole number given to addProduct and the type
        // IAP, with the item type and validity taken from addProduct.
        assertEquals(OK + "{\"result\":{\"data\":{\"count\":1,\"item0\":{\"title\":\"Gold\",\"product_id\":\"os_gold\","
                + "\"price\":\"1000\",\"type\":\"IAP\",\"item_type\":\"consumable\",\"validity\":0}}}}", next());
    }

    @Test
    public void eachBuyItemFormRepliesWithThePaymentKeyAndRestoreListsThem() throws Exception {
        store.addProduct("gem_100", "$0.99", "USD", "100 Gems", "A pile of gems");
        setup("user-b");

        // Without this call, the next store page returns unpaid, as the following test shows.
        store.payNextPurchase();
        BillingPlugin.BuyItem("gem_100", 990, "Shop");
        assertTrue(forwardStorePage());
        String first = paymentKeyOf(next());
        store.payNextPurchase();
        BillingPlugin.BuyItem("gem_100", 990, "100 Gems", "Shop");
        forwardStorePage();
        String second = paymentKeyOf(next());
        store.payNextPurchase();
        // The JSON form; its sku, price and info match the two forms above.
        BillingPlugin.BuyItem("{\"item\":{\"sku\":\"gem_100\",\"price\":990,\"info\":\"100 Gems\"},\"to\":\"\"}", "Shop");
        forwardStorePage();
        String third = paymentKeyOf(next());
        // Truncated JSON starts no store page.
        BillingPlugin.BuyItem("{\"item\":", "Shop");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        BillingPlugin.RestoreItems("Shop");
        // All three forms saved a purchase: their keys come back comma-joined in purchase order.
        assertEquals(OK + "{\"result\":{\"data\":{\"restore_keys\":\"" + first + "," + second + "," + third + "\"}}}", next());
    }

    @Test
    public void anUnpaidPurchaseRepliesCancelledAndStopServiceDropsAPendingOne() throws Exception {
        store.addProduct("gem_100", "$0.99", "USD", "100 Gems", "A pile of gems");
        setup("user-c");
        BillingPlugin.BuyItem("gem_100", 990, "Shop");
        forwardStorePage();
        // An unpaid page gives error code 1 with an empty message.
        assertEquals(FAILED + "{\"result\":{\"error\":{\"error_code\":1,\"error_message\":\"\"}}}", next());

        BillingPlugin.BuyItem("gem_100", 990, "Shop");
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Stopping while the page is open drops the pending purchase: its result is refused and
        // nothing reaches Unity.
        BillingPlugin.getInstance().stopService();
        assertFalse(forwardStorePage());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void queriesReplyWithTheStoresItems() throws Exception {
        store.addProduct("gem_500", "$3.99", "USD", "500 Gems", "A heap of gems");
        store.addProduct("gem_900", "$6.99", "USD", "900 Gems", "A hill of gems");
        setup("user-q");

        // A SKU the store does not sell is left out, so count is 1; the price loses its symbol,
        // which comes separately in currency_symbol.
        BillingPlugin.QueryInventoryItemInfo("gem_500,not_on_sale", "Shop");
        assertEquals(OK + "{\"result\":{\"data\":{\"count\":1,\"item0\":{\"title\":\"500 Gems\",\"description\":\"A heap of gems\","
                + "\"product_id\":\"gem_500\",\"price\":\"3.99\",\"currency_symbol\":\"$\",\"currency\":\"USD\"}}}}", next());
        BillingPlugin.QueryInventory("gem_500,gem_900", "Shop");
        // QueryInventory answers with the requested SKUs joined by commas, not with item details.
        assertEquals(OK + "{\"result\":{\"data\":\"gem_500,gem_900\"}}", next());
    }

    @Test
    public void getPromotionItemSavesTheHeldItemUnderANewPaymentKeyAndConsumesIt() throws Exception {
        BillingPlugin.SetPromotionItems("promo_shield");
        store.grant("promo_shield");
        // An empty user key still sets up and reports the held promotion item.
        setup("");
        assertEquals(PROMOTION_EVENT, next());

        // Without a user the server issues no payment key.
        BillingPlugin.GetPromotionItem("info", "Shop");
        assertEquals(FAILED + "{\"result\":{\"error\":{\"error_code\":-1,\"error_message\":\"\"}}}", next());

        setup("user-p");
        // A second setup reports the promotion item again, since it is still held.
        assertEquals(PROMOTION_EVENT, next());
        BillingPlugin.GetPromotionItem("info", "Shop");
        assertEquals(20, paymentKeyOf(next()).length());
        // After GetPromotionItem the store holds nothing, so the item was consumed.
        assertEquals(Arrays.asList(), owned());
    }

    @Test
    public void aNewPlayerHasNothingToRestoreAndNoPromotionItem() throws Exception {
        BillingPlugin.SetPromotionItems("promo_shield");
        setup("user-n");

        BillingPlugin.RestoreItems("Shop");
        // Nothing has been bought yet, so restore fails with -302; with no promotion item held,
        // GetPromotionItem fails with -1, as it does without a user.
        assertEquals(FAILED + "{\"result\":{\"error\":{\"error_code\":-302,\"error_message\":\"NO_PAYMENT_TO_RESTORE\"}}}", next());
        BillingPlugin.GetPromotionItem("info", "Shop");
        assertEquals(FAILED + "{\"result\":{\"error\":{\"error_code\":-1,\"error_message\":\"\"}}}", next());
    }

    @Test
    public void failuresReplyWithTheErrorCodeAndMessage() throws Exception {
        useMarket(null, true);
        BillingPlugin.StartSetup("", "Shop");
        // With no market set, setup fails with code 9.
        assertEquals(FAILED + "{\"result\":{\"error\":{\"error_code\":9,\"error_message\":\"Not Supported Market. Please, Check your market code\"}}}", next());

        String noBackend = FAILED + "{\"result\":{\"error\":{\"error_code\":6,\"error_message\":\"Cannot stop Google Service during async process. Will be stopped when async operation is finished.\"}}}";
        BillingPlugin.QueryInventoryItemInfo("gem_100", "Shop");
        // Both queries get the same code-6 reply after the failed setup.
        assertEquals(noBackend, next());
        BillingPlugin.QueryInventory("gem_100", "Shop");
        assertEquals(noBackend, next());
        BillingPlugin.RestoreItems("Shop");
        // Restore needs a user key and fails with -102, naming the missing parameter.
        assertEquals(FAILED + "{\"result\":{\"error\":{\"error_code\":-102,\"error_message\":\"MISSING_PARAMETER_userkey\"}}}", next());
    }
}
