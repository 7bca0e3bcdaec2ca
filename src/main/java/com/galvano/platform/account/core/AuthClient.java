/*
 * Base of the login clients. getInstance(loginType) picks a shared subclass through
 * AuthType.valueOf, and a subclass's authorize posts its own request. doTokenRestore passes the
 * returned tokens to the TokenManager listener, then loads the profile before the subclass reports
 * the session. The status callback is held per client and set by onCreate or setStatusCallback.
 * handleException reports through that held callback, while disconnect and withdraw report through
 * the one passed to them. Logout and withdrawal end the third-party sign-in of the login type
 * Joyple stored, expire JoypleSession and clear the already-login flag, in that order.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;

import org.json.JSONObject;

import java.util.Map;

/**
 * Base of the login clients, one shared client per login type. A subclass sends its own
 * authorization request; the base turns the token that comes back into the session, reports
 * errors, and logs out and withdraws.
 */
public abstract class AuthClient {

    /**
     * Result of linking a third-party account to the logged-in user.
     */
    public interface ThirdConnectServiceCallback {
        void success(JSONObject result);

        void failed(int code, String message);
    }

    /**
     * Set through setConnectServiceCallback; this base class never reads it.
     */
    protected ThirdConnectServiceCallback callback;
    /**
     * Null until onCreate or setStatusCallback sets it. Each login type has one shared instance,
     * so every caller of the same client shares this field and the last one set wins.
     */
    protected JoypleSession.JoypleStatusCallback joypleStatusCallback;
    /**
     * Each client takes the Joyple instance once, when the client is made.
     */
    protected Joyple joyple = Joyple.getInstance();
    protected Context context;

    /**
     * The shared client of a login type. NEST logs in like JOYPLE; types with no client of their
     * own use the JOYPLE client too.
     */
    public static AuthClient getInstance(int loginType) {
        // Cases are matched on the enum, so a new AuthType needs a case here or it falls through
        // to AuthClientJoyple.
        switch (AuthType.valueOf(loginType)) {
            case GUEST:
                return AuthClientGuest.getInstance();
            case FACEBOOK:
                return AuthClientFacebook.getInstance();
            case GOOGLE:
                return AuthClientGoogle.getInstance();
            case TWITTER:
                return AuthClientTwitter.getInstance();
            case NAVER:
                return AuthClientNaver.getInstance();
            case GOOGLE_PLAY:
                return AuthClientGPlayGuest.getInstance();
            case REFRESH_TOKEN:
                return AuthClientRefreshToken.getInstance();
            case JOIN:
                return AuthClientJoin.getInstance();
            case RETRY_API:
                return AuthClientRetryAPI.getInstance();
            default:
                return AuthClientJoyple.getInstance();
        }
    }

    /** Ends the third-party sign-in of that login type. */
    public static void do3rdPartyExpires(int loginType) {
        // Goes through getInstance, so the sign-in ended is that of the shared client of the given
        // type, not of this one; the base doExpiresSession only logs.
        getInstance(loginType).doExpiresSession();
    }

    public void setConnectServiceCallback(ThirdConnectServiceCallback callback) {
        this.callback = callback;
    }

    void setStatusCallback(JoypleSession.JoypleStatusCallback statusCallback) {
        this.joypleStatusCallback = statusCallback;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState, JoypleSession.JoypleStatusCallback statusCallback) {
        // Sets the same field as setStatusCallback; the activity and the saved state are not used
        // here.
        joypleStatusCallback = statusCallback;
    }

    /**
     * Hands the new tokens to the listener, which opens the session, loads the player's profile
     * (Profile.getLocalUser()), then reports the session, whether or not the profile arrived.
     */
    void doTokenRestore(JoypleToken token, TokenManager.TokenListener listener) {
        // Tokens go to the listener first, so the profile request below runs on the new active
        // session.
        listener.onToken(token.getAccessToken(), token.getRefreshToken());
        Profile.requestProfileUserInfoServices(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject data) {
                notifySessionStatus();
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorType, int httpStatus) {
                notifySessionStatus();
            }
        });
    }

    /** Reports a failed request as ACCESS_FAILED. */
    void handleException(Response response) {
        // The state is ACCESS_FAILED, with the response's JoypleException, whose API error carries
        // the code.
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, response.getException());
    }

    /** Ends the client's own sign-in; the third-party clients also end their SDK's session. */
    void doExpiresSession() {
        Logger.d("AuthClient doExpiresSession(), %s", getAuthType());
    }

    /**
     * Logs out: ends the third-party sign-in of the stored login type (which a login with stored
     * tokens keeps) and the session, then reports CLOSED.
     */
    void disconnect(JoypleSession.JoypleStatusCallback statusCallback) {
        // Read from Joyple's stored auth type, so it ends the sign-in of the login actually used,
        // not of this client.
        do3rdPartyExpires(joyple.getAuthType().getLoginType());
        JoypleSession.expires();
        joyple.setAlreadyLogin(false);
        // Reported after expires(), so the callback gets the active session as it stands after the
        // session has ended.
        statusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED, null);
    }

    /** Withdraws the user at the server, then reports WITHDRAW and CLOSED. */
    void withdraw(final JoypleSession.JoypleStatusCallback statusCallback) {
        new JoypleAppRequest(GalvanoAccounts.WITHDRAW_URI).post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject object, Response response) {
                // WITHDRAW is reported before anything is ended, so the callback still sees the
                // withdrawn user's session; CLOSED then follows, as in disconnect.
                statusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.WITHDRAW, null);
                do3rdPartyExpires(joyple.getAuthType().getLoginType());
                JoypleSession.expires();
                joyple.setAlreadyLogin(false);
                statusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED, null);
            }

            @Override
            public void onError(Response response) {
                // On failure nothing is ended: the session and the already-login flag stay as they
                // were.
                statusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, response.getException());
            }
        });
    }

    abstract void authorize(Context context, Map<String, Object> params, TokenManager.TokenListener listener);

    abstract AuthType getAuthType();

    abstract void notifySessionStatus();

    public abstract void thirdPartyLogin(Activity activity, int serviceType, JoypleSession.JoypleStatusCallback statusCallback);

    public abstract void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    abstract String getToken();

    public abstract boolean isLogin();
}
