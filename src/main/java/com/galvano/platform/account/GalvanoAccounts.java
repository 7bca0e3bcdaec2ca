/*
 * Names the account server's request paths as string constants, grouped as core account actions,
 * external-service verification, and email or password handling.
 */
package com.galvano.platform.account;

/**
 * Paths of the account server's account requests, joined to the server that the setting
 * com.galvano.platform.server_url names.
 */
public class GalvanoAccounts {

    /**
     * Core account actions; every path here and below starts with "/accounts".
     */
    public static final String AUTHENTICATION_URI = "/accounts/authentication";
    public static final String JOIN_URI = "/accounts/join";
    public static final String REISSUED_URI = "/accounts/token/reissue";
    public static final String WITHDRAW_URI = "/accounts/withdraw";
    public static final String ADVERTISINGID_COLLECT_URI = "/accounts/adid/collect";
    public static final String MERGE_ACCOUNT_URI = "/accounts/merge";
    public static final String VERIFY_ACCOUNT_SEARCH_URI = "/accounts/search";

    /**
     * One verify path per external service, differing only in the service segment.
     */
    public static final String FACEBOOK_SERVICE_VERIFY_URI = "/accounts/services/facebook/verify";
    public static final String GOOGLE_SERVICE_VERIFY_URI = "/accounts/services/google/verify";
    public static final String NAVER_SERVICE_VERIFY_URI = "/accounts/services/naver/verify";
    public static final String TWITTER_SERVICE_VERIFY_URI = "/accounts/services/twitter/verify";

    /**
     * Email and password paths, where the email verification sender sits one level deeper under
     * /accounts/email/auth.
     */
    public static final String EMAIL_ADD_URI = "/accounts/email/add";
    public static final String AUTH_EMAIL_SEND_URI = "/accounts/email/auth/send";
    public static final String FIND_PW_URI = "/accounts/password/find";
    public static final String PASSWORD_CHECK_URI = "/accounts/password/check";
    public static final String PASSWORD_CHANGE_URI = "/accounts/password/change";
}
