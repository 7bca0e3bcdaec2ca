package standin;

import com.galvano.platform.billing.GalvanoIabAPI;
import com.google.android.play.billing.PlayBillingService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's answers to the billing requests: each market's billing settings
 * (encrypted with the client secret, as the client decrypts them), payment keys of 20 characters,
 * receipts recorded per user, and the list of a user's payment keys for restore (a user with no
 * receipt gets the error NO_PAYMENT_TO_RESTORE, as the client reads no empty list). The MyCard page
 * at weburl is played by the tests (WebViews load nothing under Robolectric).
 */
class BillingRoutes {

    private static final String ONESTORE_APP_ID = "OA00000001";
    private static final String ONESTORE_API_VERSION = "4";
    private static final String MYCARD_FACTORY_ID = "GALVANO";
    private static final String MYCARD_FACTORY_SERVICE_ID = "GALVANO-GAME";

    static void register(final StandInServer server) {
        /* payment key -> the user it was issued to */
        final Map<String, String> issued = new HashMap<String, String>();
        /* user -> payment keys of the receipts saved */
        final Map<String, List<String>> receipts = new HashMap<String, List<String>>();

        server.route(GalvanoIabAPI.GALVANO_BILL_MARKETINFO_API, new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Call call) throws StandInServer.ApiError {
                server.checkClientSecret(call.params.optString("client_secret"));
                String secret = server.clientSecret;
                JSONObject info = new JSONObject();
                try {
                    switch (call.params.optInt("market_code")) {
                        case 1: // GOOGLE
                        case 4: // GOOGLE_BETA
                            info.put("public_key", server.encrypt(PlayBillingService.getInstance().getPublicKey(), secret));
                            break;
                        case 2: // ONESTORE
                            info.put("appid", server.encrypt(ONESTORE_APP_ID, secret));
                            info.put("api_version", server.encrypt(ONESTORE_API_VERSION, secret));
                            break;
                        case 3: // MYCARD
                            info.put("factoryId", server.encrypt(MYCARD_FACTORY_ID, secret));
                            info.put("factoryServiceId", server.encrypt(MYCARD_FACTORY_SERVICE_ID, secret));
                            info.put("weburl", "http://" + call.header("Host") + "/mycard/pay");
                            break;
                        default: // a market with no billing settings
                            return new JSONObject();
                    }
                    return new JSONObject().put("market_info", info);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        server.route(GalvanoIabAPI.GALVANO_BILL_TOKEN_API, new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Call call) throws StandInServer.ApiError {
                server.checkClientSecret(call.params.optString("client_secret"));
                String userKey = call.require("userkey");
                String paymentKey = server.randomText(20);
                Map<String, Object> token = StandInServer.map("payment_key", paymentKey);
                if (call.params.optInt("market_code") == 3) {
                    token.put("auth_code", server.randomText(32));
                }
                synchronized (issued) {
                    issued.put(paymentKey, userKey);
                }
                return new JSONObject(token);
            }
        });
        server.route(GalvanoIabAPI.GALVANO_BILL_RECEIPT_API, new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Call call) throws StandInServer.ApiError {
                server.checkClientSecret(call.params.optString("client_secret"));
                String userKey = call.require("userkey");
                String paymentKey = call.require("payment_key");
                call.require("product_id");
                synchronized (issued) {
                    if (!userKey.equals(issued.get(paymentKey))) {
                        throw new StandInServer.ApiError(-301, "INVALID_PAYMENT_KEY");
                    }
                    List<String> keys = receipts.get(userKey);
                    if (keys == null) {
                        keys = new ArrayList<String>();
                        receipts.put(userKey, keys);
                    }
                    if (!keys.contains(paymentKey)) {
                        keys.add(paymentKey);
                    }
                }
                return null;
            }
        });
        server.route(GalvanoIabAPI.GALVANO_BILL_RESTORE_API, new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Call call) throws StandInServer.ApiError {
                server.checkClientSecret(call.params.optString("client_secret"));
                String userKey = call.require("userkey");
                synchronized (issued) {
                    List<String> keys = receipts.get(userKey);
                    if (keys == null) {
                        throw new StandInServer.ApiError(-302, "NO_PAYMENT_TO_RESTORE");
                    }
                    return new JSONObject(StandInServer.map("payment_key", new JSONArray(keys)));
                }
            }
        });
    }
}
