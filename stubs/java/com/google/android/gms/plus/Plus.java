package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' Google+ API: the account a client signed in with.
 */
public final class Plus {
    /**
     * Play services types this as Api<Plus.PlusOptions>; this stub's Api takes no options.
     */
    public static final Api API = new Api("Plus.API");

    private Plus() {
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        /** The account name of a client connected with Plus.API, or null. */
        public static String getAccountName(GoogleApiClient client) {
            return client.connectedApis.contains(API) ? client.accountName : null;
        }

        /** Makes a client connected with Plus.API forget its account; it stays connected. */
        public static void clearDefaultAccount(GoogleApiClient client) {
            if (!client.connectedApis.contains(API)) {
                throw new IllegalStateException("GoogleApiClient is not connected with Plus.API");
            }
            client.accountName = null;
        }
    }
}
