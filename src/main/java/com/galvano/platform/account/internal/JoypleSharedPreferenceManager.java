/*
 * Keeps account state for the SDK in Android shared preferences through static setter and getter
 * pairs, each setter writing its key with commit() so the value is on disk before the call
 * returns. Most pairs go through getPreference, which opens one preferences file once and caches
 * it in mPreferences for the life of the process. The date helpers instead open a second file by
 * name on every call. Getters return a fixed default when a key was never written or was removed,
 * so callers can read before any write.
 */
package com.galvano.platform.account.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.platform.account.core.AuthType;

public class JoypleSharedPreferenceManager {

    /**
     * Name of the preferences file that holds every key below except the date, which is kept in a
     * file of its own.
     */
    static final String TOKEN_LOCAL_STORE_KEY = "com.galvano.platform.account.sdk.PreferenceKey";

    /**
     * Key names inside the preferences file; renaming one leaves values already stored under the
     * old name unreachable.
     */
    static final String ALREADY_LOGIN_NAME = "alreadyLogin";
    static final String GAME_LANGUAGE_NAME = "gameLanguage";
    static final String LOGIN_TYPE_NAME = "loginType";
    static final String SHORT_TOKEN_NAME = "accessToken";
    static final String LONG_TOKEN_NAME = "refreshToken";
    static final String AGREEMENT_STATUS_NAME = "agreementStatus";
    static final String HASH_ADVERTISING_ID = "hashAdvertisingId";
    static final String CONNECTED_PLAYGAMES = "connected_pgs";
    static final String COLLECT_ADVERTISING_ID_STATE = "collectAdvertisingIdState";
    static final String AGREEMENT_PRIVACY_MOVE_NAME = "agreementPrivacyMove";
    static final String AGREEMENT_PUSH_MARKETING_NAME = "agreementPushMarketing";
    /**
     * DEVICE_DATE_KEY is a file name, not a key; DATE_NAME is the only key written into that file.
     */
    static final String DEVICE_DATE_KEY = "datePrefKey";
    static final String DATE_NAME = "date";

    /**
     * Prefix for log messages; setTokens and clearTokens pass TAG plus a %s placeholder to
     * Logger.d as the format string.
     */
    static final String TAG = JoypleSharedPreferenceManager.class.getCanonicalName() + ":";

    /**
     * The file is opened on the first call only, so a Context passed on later calls is not used;
     * MODE_PRIVATE limits access to the calling application.
     */
    private static SharedPreferences getPreference(Context context) {
        if (mPreferences == null) {
            mPreferences = context.getSharedPreferences(TOKEN_LOCAL_STORE_KEY, Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    /**
     * Shared by every method that calls getPreference; null until the first such call.
     */
    private static SharedPreferences mPreferences;


    public static void setAlreadyLoginStatus(final Context context, final boolean status) {
        final SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putBoolean(ALREADY_LOGIN_NAME, status);
        // commit() writes synchronously on the calling thread, and its boolean result is not
        // checked here or in any other setter.
        editor.commit();
    }

    public static boolean getAlreadyLoginStatus(final Context context) {
        return getPreference(context).getBoolean(ALREADY_LOGIN_NAME, false);
    }

    public static void setGameLanguageStatus(final Context context, final String gameLanguage) {
        final SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putString(GAME_LANGUAGE_NAME, gameLanguage);
        editor.commit();
    }

    public static String getGameLanguageStatus(final Context context) {
        // Returns null when no language has been stored.
        return getPreference(context).getString(GAME_LANGUAGE_NAME, null);
    }

    public static void setLoginType(final Context context, final AuthType type) {
        final SharedPreferences.Editor editor = getPreference(context).edit();
        // Stores the enum constant's name string; a null type throws NullPointerException before
        // anything is written.
        editor.putString(LOGIN_TYPE_NAME, type.name());
        editor.commit();
    }

    /**
     * Returns the stored name string, not an AuthType, or null if none was set, so callers must
     * handle null before converting it back.
     */
    public static String getLoginType(final Context context) {
        return getPreference(context).getString(LOGIN_TYPE_NAME, null);
    }

    public static void setTokens(final Context context, final String shortToken, final String longToken) {
        final SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putString(SHORT_TOKEN_NAME, shortToken);
        editor.putString(LONG_TOKEN_NAME, longToken);
        // Both tokens go through one editor and one commit, so they are written together rather
        // than one at a time.
        editor.commit();

        Logger.d(TAG + "%s", "access_token/refresh_token has been stored to preferences.");
    }

    public static String getAccessToken(final Context context) {
        return getPreference(context).getString(SHORT_TOKEN_NAME, null);
    }

    public static String getRefreshToken(final Context context) {
        return getPreference(context).getString(LONG_TOKEN_NAME, null);
    }

    public static void clearTokens(final Context context) {
        final SharedPreferences.Editor editor = getPreference(context).edit();
        // Removes only the two token keys; login type, agreement flags and the other keys stay as
        // they are.
        editor.remove(SHORT_TOKEN_NAME);
        editor.remove(LONG_TOKEN_NAME);
        editor.commit();

        Logger.d(TAG + "%s", "access_token & refresh_token preferences has been removed.");
    }

    public static void setAgreementStatus(final Context context, final boolean agreementAgent) {
        final SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putBoolean(AGREEMENT_STATUS_NAME, agreementAgent);
        editor.commit();
    }

    public static boolean getAgreementStatus(final Context context) {
        // Defaults to false when the flag was never written, as do the other boolean getters.
        return getPreference(context).getBoolean(AGREEMENT_STATUS_NAME, false);
    }

    public static void setAgreementPushMarketing(final Context context, final boolean pushMarketing) {
        final SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putBoolean(AGREEMENT_PUSH_MARKETING_NAME, pushMarketing);
        editor.commit();
    }

    public static boolean getAgreementPushMarketing(final Context context) {
        return getPreference(context).getBoolean(AGREEMENT_PUSH_MARKETING_NAME, false);
    }

    public static void setAgreementPrivacyMove(final Context context, final boolean privateMove) {
        final SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putBoolean(AGREEMENT_PRIVACY_MOVE_NAME, privateMove);
        editor.commit();
    }

    public static boolean getAgreementPrivacyMove(final Context context) {
        return getPreference(context).getBoolean(AGREEMENT_PRIVACY_MOVE_NAME, false);
    }

    public static void setHashAdvertisingId(final Context context, final String hashAdvertisingId) {
        final SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putString(HASH_ADVERTISING_ID, hashAdvertisingId);
        editor.commit();
    }

    public static String getHashAdvertisingId(final Context context) {
        return getPreference(context).getString(HASH_ADVERTISING_ID, null);
    }

    public static void saveDatePreferences(final Context context, final String date) {
        // Opens the separate date file directly rather than through the cached instance.
        final SharedPreferences preferences = context.getSharedPreferences(DEVICE_DATE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        editor.putString(DATE_NAME, date);
        editor.commit();
    }

    public static String getDatePreferences(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(DEVICE_DATE_KEY, Context.MODE_PRIVATE);
        String date = "";
        // Both reads use an empty-string default, so a missing date comes back as that default
        // rather than null.
        if (preferences.getString(DATE_NAME, "") != null) {
            date = preferences.getString(DATE_NAME, "");
        }
        return date;
    }

    public static void removeDatePreperences(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(DEVICE_DATE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // Removes only the date key; the date file itself stays in place.
        editor.remove(DATE_NAME);
        editor.commit();
    }

    public static void setAllowedPlayGames(final Context context, final boolean isConnected) {
        final SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putBoolean(CONNECTED_PLAYGAMES, isConnected);
        editor.commit();
    }

    public static boolean getAllowedPlayGames(final Context context) {
        return getPreference(context).getBoolean(CONNECTED_PLAYGAMES, false);
    }

    public static void setCollectAdvertisingIdState(final Context context, int state) {
        final SharedPreferences.Editor editor = getPreference(context).edit();
        editor.putInt(COLLECT_ADVERTISING_ID_STATE, state);
        editor.commit();
    }

    public static int getCollectAdvertisingIdState(final Context context) {
        // Returns -1 when no state has been stored yet.
        return getPreference(context).getInt(COLLECT_ADVERTISING_ID_STATE, -1);
    }
}
