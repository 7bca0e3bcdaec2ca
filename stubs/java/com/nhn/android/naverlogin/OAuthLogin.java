package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for the Naver login SDK. The user's Naver account is the token pair that a test or the
 * example sets (setAccount), as Naver would grant it; a login takes that pair, and a refresh with
 * the held refresh token answers the account's current access token. Without an account the login
 * fails as a cancelled one.
 */
public class OAuthLogin {

    /** Where the login stands. */
    public enum State {
        NEED_INIT, NEED_LOGIN, NEED_REFRESH_TOKEN, OK
    }

    /** Why the last call failed. */
    public enum ErrorCode {
        NONE(""), CLIENT_USER_CANCEL("user_cancel"), INVALID_REQUEST("invalid_request"), INVALID_GRANT("invalid_grant");

        private final String code;

        ErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The answer to a logout: "success" when tokens were deleted, else "fail". */
    public static final class Response {
        private final String resultValue;

        Response(String resultValue) {
            this.resultValue = resultValue;
        }

        public String getResultValue() {
            return resultValue;
        }
    }

    private static final OAuthLogin INSTANCE = new OAuthLogin();
    private static String accountAccessToken;
    private static String accountRefreshToken;

    private String clientId;
    private String clientSecret;
    private String accessToken;
    private String refreshToken;
    private ErrorCode lastErrorCode = ErrorCode.NONE;
    private String lastErrorDesc = "";

    /** Signs the user into Naver with the tokens Naver grants; a null access token signs out. */
    public static void setAccount(String newAccessToken, String newRefreshToken) {
        synchronized (INSTANCE) {
            accountAccessToken = newAccessToken;
            accountRefreshToken = newRefreshToken;
        }
    }

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    /**
     * The Naver SDK also uses the context, client name and callback URL; this stub keeps only the
     * id and secret.
     */
    public synchronized void init(Context context, String clientId, String clientSecret, String clientName, String callbackUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public synchronized State getState(Context context) {
        if (TextUtils.isEmpty(clientId)) {
            return State.NEED_INIT;
        } else if (accessToken != null) {
            return State.OK;
        }
        return refreshToken != null ? State.NEED_REFRESH_TOKEN : State.NEED_LOGIN;
    }

    /** Logs in with the user's Naver account and tells the handler on the main thread. */
    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        // No Naver app or web login page opens here and the activity is unused; the result depends
        // only on what setAccount last set.
        final boolean success;
        synchronized (this) {
            if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret)) {
                fail(ErrorCode.INVALID_REQUEST, "The client id and secret are not set");
            } else if (accountAccessToken == null) {
                fail(ErrorCode.CLIENT_USER_CANCEL, "The user did not sign in");
            } else {
                accessToken = accountAccessToken;
                refreshToken = accountRefreshToken;
                lastErrorCode = ErrorCode.NONE;
                lastErrorDesc = "";
            }
            success = lastErrorCode == ErrorCode.NONE;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.run(success);
            }
        });
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    public synchronized String getRefreshToken(Context context) {
        return refreshToken;
    }

    /** Gets a new access token with the held refresh token; null when Naver refuses it. */
    public synchronized String refreshAccessToken(Context context) {
        // The Naver SDK asks Naver's server here and blocks, so it must run off the main thread;
        // this stub makes no network call.
        if (refreshToken == null || !refreshToken.equals(accountRefreshToken)) {
            accessToken = null;
            fail(ErrorCode.INVALID_GRANT, "The refresh token is not valid");
            return null;
        }
        accessToken = accountAccessToken;
        return accessToken;
    }

    public synchronized Response logoutAndDeleteToken(Context context) {
        boolean held = accessToken != null || refreshToken != null;
        accessToken = null;
        refreshToken = null;
        return new Response(held ? "success" : "fail");
    }

    public synchronized ErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public synchronized String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    private void fail(ErrorCode code, String desc) {
        lastErrorCode = code;
        lastErrorDesc = desc;
    }
}
