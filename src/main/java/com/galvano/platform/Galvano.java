/*
 * Holds the platform's process-wide settings in static fields. initialize fills them from the
 * app's manifest meta-data, each key prefixed with com.galvano.platform.; other classes read them
 * through the getters and use the saved application context for resources and system services.
 * initialize also sets the log level and the server URL, so it must run before any request is
 * built. requestKeyInfo sends the client secret to the server and stores the returned key in
 * CryptUtil before passing the result on.
 */
package com.galvano.platform;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.utils.CryptUtil;
import com.galvano.platform.GameInfoManager.Market;

import org.json.JSONObject;

/**
 * The platform's entry point. A game calls initialize(Context) first; it reads the game's
 * settings from the app's manifest meta-data.
 */
public class Galvano {

    private static final String SETTING_PREFIX = "com.galvano.platform.";
    private static final String KEY_INFO_API = "/key/info";

    private static Context staticContext;
    private static String clientSecret;
    private static int gameCode;
    private static Market market;
    private static boolean marketConsumable;

    public static void initialize(Context context) {
        // Keeping the application context means the saved reference does not hold on to the
        // calling activity.
        staticContext = context.getApplicationContext();
        Bundle settings = null;
        try {
            settings = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // no settings
        }
        // Missing meta-data is treated as an empty bundle, so every setting falls back to "", 0 or
        // false.
        if (settings == null) {
            settings = new Bundle();
        }
        clientSecret = setting(settings, "client_secret");
        // Must be stored as an integer; an absent key gives 0.
        gameCode = settings.getInt(SETTING_PREFIX + "game_code");
        String marketName = setting(settings, "market");
        // The name must match a Market constant exactly, or valueOf throws; an absent setting
        // means no market.
        market = marketName.isEmpty() ? null : Market.valueOf(marketName);
        marketConsumable = settings.getBoolean(SETTING_PREFIX + "market_consumable");
        String logLevel = setting(settings, "log_level");
        // Same rule as the market: absent gives RELEASE, and an unknown name throws.
        GalvanoLogger.setLogLevel(logLevel.isEmpty() ? LogLevel.RELEASE : LogLevel.valueOf(logLevel));
        GalvanoConfig.setServer(setting(settings, "server_url"));
    }

    private static String setting(Bundle settings, String name) {
        Object value = settings.get(SETTING_PREFIX + name);
        // Any stored type is turned into text, so an integer setting 5 reads as "5".
        return value == null ? "" : String.valueOf(value);
    }

    public static Context getStaticContext() {
        return staticContext;
    }

    public static String getClientSecret() {
        return clientSecret;
    }

    public static int getGameCode() {
        return gameCode;
    }

    public static Market getMarket() {
        return market;
    }

    public static int getMarketCode() {
        // 0 when no market is set, a code no Market constant uses.
        return market == null ? 0 : market.getCode();
    }

    public static boolean getMarketConsumable() {
        return marketConsumable;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Fetches the encryption key and type for the client secret into CryptUtil.gKey and
     * CryptUtil.encryptType, then tells the receiver.
     */
    public static void requestKeyInfo(String clientSecret, final GalvanoEventReceiver receiver) {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(KEY_INFO_API)
                .method(HttpMethod.POST)
                .addParameters("client_secret", clientSecret);

        // The two events tell the receiver whether the request succeeded; both callbacks arrive on
        // the main thread.
        new JSONRequestRunner(builder).call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.KEY_INFO_SUCCESS, GalvanoEvent.KEY_INFO_FAILED}, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject result) {
                // optString stores "" for a missing field, and both values are stored before the
                // receiver is told, so it can use them at once.
                CryptUtil.gKey = result.optString("key");
                CryptUtil.encryptType = result.optString("encrypt_type");
                receiver.onSuccessEvent(event, result);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                // Failures pass through unchanged and leave any previously stored key as it was.
                receiver.onFailedEvent(event, errorCode, errorMessage);
            }
        }));
    }
}
