/*
 * Reissues the platform's access and refresh tokens through the reissue endpoint instead of a
 * third-party login. authorize sends the request without parameters; on success it restores the
 * session from the returned pair and then runs doTokenRestore. notifySessionStatus reports
 * TOKEN_REISSUED followed by the session's current state. The third-party hooks are empty,
 * getToken returns null and isLogin returns false, as this client keeps no external login of its
 * own.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.Map;

class AuthClientRefreshToken extends AuthClient {
    
    private static final class AuthClientHolder {
        public static final AuthClientRefreshToken instance = new AuthClientRefreshToken();
    }
    
    public static AuthClientRefreshToken getInstance() {
        return AuthClientHolder.instance;
    }

    @Override
    AuthType getAuthType() {
        return AuthType.REFRESH_TOKEN;
    }

    @Override
    public void thirdPartyLogin(Activity activity, int serviceType,
            JoypleSession.JoypleStatusCallback statusCallback) {
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode,
            String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {  
    }

    /**
     * params is ignored, because the request is built with null. The listener is passed on to
     * doTokenRestore only after a successful reissue.
     */
    @Override
    void authorize(final Context context, Map<String, Object> params, 
            TokenManager.TokenListener listener) {        
        this.context = context;

        // A final local that the anonymous callback captures.
        final TokenManager.TokenListener tokenListener = listener;
        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.REISSUED_URI, null,
                new ObjectCallback<JoypleToken>()
                {
                    @Override
                    public void onComplete(JoypleToken object, Response response) 
                    {
                        // The session must be restored before notifying, so that
                        // getActiveSession() in the callback already holds the reissued tokens.
                        JoypleSession.restoreSessionByTokenInfo(object.getAccessToken(), object.getRefreshToken());
                        
                        doTokenRestore(object, tokenListener);
                    }

                    @Override
                    public void onError(Response response) 
                    {
                        // A failed reissue goes to the inherited handleException; this class adds
                        // no cleanup of its own.
                        handleException(response);
                    }

                });

        JoypleAPI.requestAPI(request);
    }
    
    /** Reports TOKEN_REISSUED, then the session's state; doTokenRestore has loaded the profile. */
    @Override
    void notifySessionStatus() {
        joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                JoypleSession.State.TOKEN_REISSUED, null);
        joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                JoypleSession.getState(), null);
    }

    @Override
    void disconnect(JoypleSession.JoypleStatusCallback statusCallback) {
        // Runs the base disconnect first, then logs the auth type that joyple holds at that point.
        super.disconnect(statusCallback);
        
        Logger.d("AuthClient" +  "" + "disconnect(), refreshType Local AuthType:%s", joyple.getAuthType().name());
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public boolean isLogin() {
        return false;
    }
}
