/*
 * Creates a new account. It reuses the platform-account client, but sends the user map to the join
 * endpoint and reports the JOIN state in place of the session's current state.
 */
package com.galvano.platform.account.core;

import android.content.Context;

import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.Map;

final class AuthClientJoin extends AuthClientJoyple {

    /**
     * A separate holder, so the join client is a singleton of its own, apart from the parent's
     * instance.
     */
    private static final class AuthClientHolder {
        public static final AuthClientJoin instance = new AuthClientJoin();
    }

    public static AuthClientJoin getInstance() {
        return AuthClientHolder.instance;
    }

    AuthClientJoin() {
        super();
    }

    /**
     * Reports JOIN where the parent reports JoypleSession.getState(), after recording the auth
     * type.
     */
    final void notifySessionStatus() {

        joyple.setAuthType(getAuthType());
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.JOIN, null);
    }

    /**
     * Follows the parent's flow with JOIN_URI as the endpoint: a returned token goes to
     * doTokenRestore and an error goes to handleException. A null user or listener throws before
     * the request.
     */
    final void authorize(Context context, Map<String, Object> user, final TokenManager.TokenListener tokenListener) {

        if (user == null)
            throw new JoypleRuntimeException("Unable authorize: user account info is NULL.");

        if (tokenListener == null)
            throw new JoypleRuntimeException("Unable authorize: tokenListener is NULL.");

        this.context = context;

        // account API call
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

        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.JOIN_URI, user, callback);
        JoypleAPI.requestAPI(request);
    }
}
