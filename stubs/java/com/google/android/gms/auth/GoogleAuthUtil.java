package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.PlayServicesActivity;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil. The device holds one Google account, set by a
 * test or the example together with the OAuth token that Google grants it; GoogleApiClient signs
 * in with that account and getToken answers its token, once the account has agreed to give it
 * (setConsentNeeded).
 */
public final class GoogleAuthUtil {
    private static String accountName;
    private static String accountToken;
    private static boolean consentNeeded;

    private GoogleAuthUtil() {
    }

    /**
     * Signs the device into a Google account whose OAuth token is token, and which has agreed to
     * give it; a null name signs it out.
     */
    public static void setAccount(String name, String token) {
        accountName = name;
        accountToken = token;
        consentNeeded = false;
    }

    /** Whether the account must still agree on Google's consent screen before it gets a token. */
    public static void setConsentNeeded(boolean needed) {
        consentNeeded = needed;
    }

    /** The account the device is signed into, or null. */
    public static String getAccountName() {
        return accountName;
    }

    /** The OAuth token of the device's account; any other account name is refused. */
    public static String getToken(Context context, String account, String scope) throws IOException, GoogleAuthException {
        // Only the account name is checked against the one set account, and the scope is used only
        // for the consent intent; the library's getToken asks Google for a token for the given
        // scope.
        if (account == null || !account.equals(accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        if (consentNeeded) {
            throw new UserRecoverableAuthException("NeedPermission", PlayServicesActivity.intent(context, "CONSENT", scope));
        }
        return accountToken;
    }

    /** Nothing is cached here: getToken answers the account's token each time. */
    public static void clearToken(Context context, String token) {
    }
}
