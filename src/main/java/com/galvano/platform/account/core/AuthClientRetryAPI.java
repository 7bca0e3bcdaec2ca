/*
 * Sends the same reissue request as its parent, for use when an API call needs fresh tokens. On
 * success it restores the session from the returned pair and reports only TOKEN_REISSUED. It skips
 * doTokenRestore, the follow-up state callback and the listener passed to authorize. Errors go to
 * handleException as in the parent.
 */
package com.galvano.platform.account.core;

import android.content.Context;

import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.Map;

final class AuthClientRetryAPI extends AuthClientRefreshToken {
    
    private static final class AuthClientHolder {
        public static final AuthClientRetryAPI instance = new AuthClientRetryAPI();
    }
    
    public static AuthClientRetryAPI getInstance() {
        return AuthClientHolder.instance;
    }

    @Override
    final AuthType getAuthType() {
        return AuthType.RETRY_API;
    }

    @Override
    final void authorize(final Context context, Map<String, Object> params, TokenManager.TokenListener listener) {
        this.context = context;
       
        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.REISSUED_URI, null,
                new ObjectCallback<JoypleToken>()
                {
                    @Override
                    public void onComplete(JoypleToken object, Response response) 
                    {
                        JoypleSession.restoreSessionByTokenInfo(object.getAccessToken(), object.getRefreshToken());
                        
                        // This is the only notification on success, so the status callback must be
                        // set before authorize runs.
                        joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                                JoypleSession.State.TOKEN_REISSUED, null); 
                    }

                    @Override
                    public void onError(Response response) 
                    {
                        handleException(response);
                    }

                });
        
        JoypleAPI.requestAPI(request);    
    }
}
