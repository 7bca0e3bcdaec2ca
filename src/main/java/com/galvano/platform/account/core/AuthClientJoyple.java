/*
 * Logs in with a platform account, with no third-party step. authorize posts the user map to the
 * authentication endpoint and hands the returned token to the token listener through
 * doTokenRestore. notifySessionStatus reports the current session state. The activity and
 * permission hooks do nothing, getToken returns null and isLogin returns false.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.Map;

/**
 * Not final: AuthClientJoin extends it, keeping getAuthType and overriding authorize and
 * notifySessionStatus.
 */
class AuthClientJoyple extends AuthClient {

    // singleton
    private static final class AuthClientHolder {
        /**
         * Holder idiom: the instance is created when getInstance first loads this class, and class
         * loading happens once.
         */
        public static final AuthClientJoyple instance = new AuthClientJoyple();
    }

    public static AuthClientJoyple getInstance() {
        return AuthClientHolder.instance;
    }

    AuthClientJoyple() {
        super();
    }

    void notifySessionStatus() {
        // Records JOYPLE as the auth type, then passes the current session state to the status
        // callback with no error.
        joyple.setAuthType(getAuthType());
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
    }

    void authorize(Context context, Map<String, Object> user, final TokenManager.TokenListener tokenListener) {

        // account info null check
        if (user == null)
            throw new JoypleRuntimeException("Unable authorize! User account info is NULL.");

        if (tokenListener == null)
            throw new JoypleRuntimeException("Unable authorize! TokenListener is NULL.");

        this.context = context;

        // A returned token is restored through doTokenRestore to the listener; an error response
        // goes to handleException.
        ObjectCallback<JoypleToken> callback = new ObjectCallback<JoypleToken>() {
            @Override
            public void onComplete(JoypleToken object, Response response) {
                doTokenRestore(object, tokenListener);
            }

            @Override
            public void onError(Response response) {
                handleException(response);
            }
        };

        // getAuthorizationRequest takes the callback, so the callback must be built before the
        // request is created and sent.
        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.AUTHENTICATION_URI, user, callback);
        JoypleAPI.requestAPI(request);


    }

    @Override
    AuthType getAuthType() {
        return AuthType.JOYPLE;
    }

    @Override
    public boolean isLogin() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void thirdPartyLogin(Activity activity, int type, JoypleSession.JoypleStatusCallback statusCallback) {

    }
}
