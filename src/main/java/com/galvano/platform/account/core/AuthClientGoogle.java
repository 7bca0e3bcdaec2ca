/*
 * Signs a user in with a Google account, then uses the result either to log in to the platform or
 * to link the account. thirdPartyLogin stores the status callback, builds the Google API client
 * with a scope set, and calls googleLogin, which connects once Play services are available. The
 * sign-in listener then reads the account name and calls accountInfoAccessTask. That method runs
 * GoogleAccountInfoTask, which fetches an OAuth token off the UI thread and then either authorizes
 * with the server (login type) or verifies the token and switches the Google link on (connect
 * type). mActivity, mCurrentAccount and the static mServiceType and googleToken carry state
 * between these steps. Token failures reach the stored status callback as ACCESS_FAILED, while
 * link request errors go to callback.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientGoogle extends AuthClient {
    private final String TAG = "[AuthClientGoogle]";
    /**
     * Request code for Google's consent screen; onActivityResult forwards results with this code
     * to the helper.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;
    /**
     * Sent as the "on" parameter by connectGoogleAccounts once verification succeeds.
     */
    private static final int ACCOUNT_ON = 1;
    /**
     * Account name from the helper after sign-in. expires() sets it to the empty string, which
     * accountInfoAccessTask refuses just like null.
     */
    private String mCurrentAccount;
    /**
     * Set by googleLogin; accountInfoAccessTask needs it non-null before it starts a token fetch.
     */
    private Activity mActivity;
    /**
     * Chooses in onPostExecute whether the token logs in (AUTH_LOGIN_TYPE) or links an account
     * (AUTH_CONNECT_TYPE). Each task copies it when created, so a later change does not affect a
     * running task.
     */
    static int mServiceType;
    /**
     * Last token fetched, shared by all instances and tasks; fetchToken clears it from Google's
     * cache before asking again.
     */
    static String googleToken;
    /**
     * The "oauth2:" prefix followed by the four scopes joined with single spaces, the scope form
     * GoogleAuthUtil.getToken accepts.
     */
    private static final String ACCESS_SCOPE = "oauth2:" + TextUtils.join(" ", new String[]{
            "https://www.googleapis.com/auth/plus.login",
            "https://www.googleapis.com/auth/plus.me",
            "profile",
            "https://www.googleapis.com/auth/userinfo.email"
    });

    /**
     * Receives the helper's sign-in result. Success with an account name starts the token fetch;
     * anything else reports ACCESS_FAILED and hides the progress indicator.
     */
    private JoypleGPGHelper.JoypleGPGSignListener mSignInListener = new JoypleGPGHelper.JoypleGPGSignListener() {
        @Override
        public void onSignInResult(boolean result, JoypleException error) {
            Logger.d(TAG + " GoogleApiClient.ConnectionCallbacks onConnected() ");
            if (result) {
                mCurrentAccount = JoypleGPGHelper.getInstance().getAccountName();
                Logger.d(TAG + " GoogleApiClient.ConnectionCallbacks onConnected() mCurrentEmail: " + mCurrentAccount);
                // A null account name is reported as ACCESS_FAILED, as a failed sign-in is.
                if (mCurrentAccount != null)
                    accountInfoAccessTask();
                else {
                    Logger.d(TAG + " GoogleApiClient.ConnectionCallbacks onConnected()!!!");
                    joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                    Joyple.getInstance().hideProgress();
                }

            } else {

                joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, error);
                Joyple.getInstance().hideProgress();
            }
        }
    };

    public AuthClientGoogle() {
    }

    /**
     * Reached from the authorize error path: after the base handling, doExpiresSession also
     * empties mCurrentAccount.
     */
    final synchronized void handleException(Response response) {
        super.handleException(response);

        doExpiresSession();

        Logger.i("[AuthClientGoogle], Google session expires() called");
    }

    public boolean isGoogleLogin() {
        return JoypleGPGHelper.getInstance().isConnected();
    }

    @Override
    final void doExpiresSession() {
        super.doExpiresSession();

        expires();

        Logger.i("[AuthClientGoogle], Google doExpiresSession() called. expires() called.");
    }

    public void expires() {
        mCurrentAccount = "";
        Logger.d(TAG + " expires()");
    }

    public static AuthClientGoogle getInstance() {
        return AuthClientHolder.instance;
    }

    @Override
    public String getToken() {
        mServiceType = Joyple.AUTH_LOGIN_TYPE;
        accountInfoAccessTask();
        return googleToken;
    }

    /**
     * Runs fetchToken off the UI thread. The result is the token String or null, and null is
     * reported as ACCESS_FAILED unless the user's consent is asked for first.
     */
    private class GoogleAccountInfoTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set only when Google asks for user consent; onPostExecute launches it when no token came
         * back.
         */
        private Intent mRecoveryIntent;
        private String mAccount;
        private String mScope;
        private Activity mActivity;
        private int mType;

        GoogleAccountInfoTask(Activity activity, String account, String scope, int type) {
            mActivity = activity;
            mAccount = account;
            mScope = scope;
            mType = type;
        }

        @Override
        protected Object doInBackground(Object... params) {
            String token = null;
            try {
                token = fetchToken();
            } catch (IOException ex) {
            }
            return token;
        }

        protected String fetchToken() throws IOException {
            try {
                // Removing the previous token from Google's cache first keeps getToken from
                // handing back that same cached token.
                if (googleToken != null) {
                    GoogleAuthUtil.clearToken(mActivity, googleToken);

                }
                return GoogleAuthUtil.getToken(mActivity, mAccount, mScope);
            } catch (UserRecoverableAuthException userRecoverableException) {
                // Google's consent screen is shown from onPostExecute. Its result comes back as a
                // sign-in result (request code 1), which signs in again and fetches the token.
                mRecoveryIntent = userRecoverableException.getIntent();
            } catch (GoogleAuthException fatalException) {
                // Non-recoverable Google auth errors report ACCESS_FAILED with GOOGLE_ERROR, once:
                // the cancelled task skips onPostExecute.
                joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object token) {
            super.onPostExecute(token);

            Logger.d(TAG + " GoogleAccountInfoTask onPostExecute() result received:" + (token != null));
            if (token != null) {
                Logger.d(TAG + " GoogleAccountInfoTask onPostExecute() token received");
                Logger.d(TAG + " GoogleAccountInfoTask onPostExecute() mType:" + mType);
                // Stored in the static field so that a later getToken call can return it.
                googleToken = token.toString();
                // mType is the service type captured when this task was created, not the current
                // mServiceType.
                if (mType == Joyple.AUTH_LOGIN_TYPE) {
                    Joyple.getInstance().authorize(AuthType.GOOGLE, googleToken, null, joypleStatusCallback);
                } else if (mType == Joyple.AUTH_CONNECT_TYPE) {
                    // Connect type: the server verifies the token first, and only a successful
                    // verify sends the switch-on request.
                    AuthClientGoogle.getInstance().verifyGoogleAccounts(googleToken);
                }

            } else if (mRecoveryIntent != null) {
                mActivity.startActivityForResult(mRecoveryIntent, REQUEST_CODE_SIGN_IN);
            } else {
                Logger.d(TAG + " GoogleAccountInfoTask onPostExecute() result null");
                joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
            }
        }
    }

    /**
     * Starts a fetch only when googleLogin has stored an activity and sign-in has given a
     * non-empty account name; otherwise ACCESS_FAILED is reported at once. Each call builds a new
     * task because an AsyncTask runs only once.
     */
    void accountInfoAccessTask() {
        Logger.d(TAG + " userAccountInfoTask()!!!!!!!!!!!!!!!!!! ");
        if (mActivity != null && mCurrentAccount != null
                && !mCurrentAccount.equals("")) {
            Logger.d(TAG + " userAccountInfoTask() GoogleAccountInfoTask start!!!!!!!!!!!!!!!!!! ");
            (new GoogleAccountInfoTask(mActivity, mCurrentAccount,
                    ACCESS_SCOPE, mServiceType)).execute();
        } else {
            joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
            Logger.d(TAG + " userAccountInfoTask() stop!!!!!!!!!!!!!!!!!! ");
        }
    }

    /**
     * Posts the Google link state to the SNS on/off endpoint, then passes the server JSON, or the
     * error code and type, to callback when one is set.
     */
    private void connectGoogleAccounts(final int state) {

        JoypleAppRequest request = new JoypleAppRequest(JoypleApp.SNS_SERVICE_ON_OFF_URI);

        request.addParameter("on", state);
        request.addParameter("login_type", AuthType.GOOGLE.getLoginType());

        request.post(new JoypleAppResponse() {

            @Override
            public void onComplete(JSONObject jsonObject, Response response)
                    throws JSONException {
                // custom callback
                if (callback != null)
                    callback.success(jsonObject);


            }

            @Override
            public void onError(Response response) {
                if (callback != null)
                    callback.failed(response.getAPIError().getErrorCode(),
                            response.getAPIError().getErrorType());

            }
        });
    }

    /**
     * Sends the Google access token to the verify endpoint. On success it switches the link on; on
     * failure it reports to callback and logs the error code.
     */
    private void verifyGoogleAccounts(String token) {

        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.GOOGLE_SERVICE_VERIFY_URI);
        request.addParameter("google_access_token", token);
        request.post(new JoypleAppResponse() {

            @Override
            public void onComplete(JSONObject jsonObject, Response response)
                    throws JSONException {
                connectGoogleAccounts(ACCOUNT_ON);

            }

            @Override
            public void onError(Response response) {
                if (callback != null)
                    callback.failed(response.getAPIError().getErrorCode(),
                            response.getAPIError().getErrorType());
                Logger.i("[AuthClientGoogle]GoogleServiceCallback, errorCode:%s", "" + response.getAPIError().getErrorCode());

            }
        });
    }

    @Override
    public void authorize(Context context, Map<String, Object> user, final TokenManager.TokenListener tokenListener) {
        if (user == null)
            throw new JoypleRuntimeException("Unable authorize: user account info is NULL.");

        if (tokenListener == null)
            throw new JoypleRuntimeException("Unable authorize: tokenListener is NULL.");

        this.context = context;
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

        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.AUTHENTICATION_URI, user, callback);
        Logger.i("[AuthClientGoogle] authorizationCallback GOOGLE !!!!!!!!!!!!!!!!!!!!!!!!!!");
        JoypleAPI.requestAPI(request);
    }

    /**
     * Stores the activity and service type for the later token fetch, then connects the Google
     * client if Play services are available. Otherwise the helper checks Play services and reports
     * through the status callback. thirdPartyLogin builds the client before calling this.
     */
    public void googleLogin(Activity activity, int type) {
        Logger.d(TAG + " activity:" + activity);
        mActivity = activity;
        mServiceType = type;

        if (JoypleGPGHelper.getInstance().isGooglePlayServicesAvailableState(mActivity)) {
            Logger.d(TAG + " isGooglePlayServicesAvailable SUCCESS!!!!!!!!!!!!!!!!!!!!!!");
            JoypleGPGHelper.getInstance().connect();

        } else {
            Logger.d(TAG + " isGooglePlayServicesAvailable false!!!!!!!!!!!!!!!!!!!!!!");
            JoypleGPGHelper.getInstance().checkGooglePlayServicesAvailable(mActivity, joypleStatusCallback);
        }
    }

    @Override
    public boolean isLogin() {
        return isGoogleLogin();
    }

    @Override
    final void notifySessionStatus() {

        Logger.d(TAG + "notify Session status");

        joyple.setAuthType(getAuthType());
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);

    }

    @Override
    AuthType getAuthType() {
        return AuthType.GOOGLE;
    }

    /**
     * Holder idiom: the single instance is created when getInstance first loads this class.
     */
    private static final class AuthClientHolder {
        public static final AuthClientGoogle instance = new AuthClientGoogle();
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState, JoypleSession.JoypleStatusCallback statusCallback) {

        // Only stores the callback; later token failures and status reports go to it.
        joypleStatusCallback = statusCallback;

    }


    @Override
    public void thirdPartyLogin(Activity activity, int type, JoypleSession.JoypleStatusCallback statusCallback) {

        joypleStatusCallback = statusCallback;
        Logger.d("thidPartyLogin!!!");

        // Starts with Plus only. The games scope is added unless the market is the Google beta
        // market, or a user is already logged in whose client lacks the games scope. For example,
        // a first login outside the beta market asks for CLIENT_PLUS | CLIENT_GAMES.
        int scope = JoypleGPGHelper.CLIENT_PLUS;
        if (Galvano.getMarket() == GameInfoManager.Market.GOOGLE_BETA ||
                (Joyple.getInstance().isAlreadyLogin() && !JoypleGPGHelper.getInstance().hasGamesScope())) {
            scope = JoypleGPGHelper.CLIENT_PLUS;

        } else {
            Logger.d("PLUS + GAMES");
            scope = JoypleGPGHelper.CLIENT_PLUS | JoypleGPGHelper.CLIENT_GAMES;
        }
        // mSignInListener is registered here to receive the sign-in result.
        JoypleGPGHelper.getInstance().createApiClientBuilder(activity, scope, mSignInListener);

        googleLogin(activity, type);

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        Logger.d(TAG + " onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

        if (requestCode == REQUEST_CODE_SIGN_IN) {
            Logger.d(TAG + " onActivityResult REQUEST_CODE_SIGN_IN:" + requestCode + " resultCode:" + resultCode);
            // On the Google beta market a cancelled sign-in also hides the progress indicator; the
            // result is still forwarded to the helper below.
            if (resultCode == Activity.RESULT_CANCELED
                    && Galvano.getMarket() == GameInfoManager.Market.GOOGLE_BETA) {
                Joyple.getInstance().hideProgress();
            }
        }
        // If the user cancelled the Play services recovery screen, the helper checks the install
        // again. Otherwise results with REQUEST_CODE_SIGN_IN, or a code at or above the helper's
        // sign-in code, go to the helper.
        if (requestCode == JoypleGPGHelper.REQUEST_CODE_RECOVER_PLAY_SERVICES &&
                resultCode == Activity.RESULT_CANCELED) {

            JoypleGPGHelper.getInstance().checkPlayServicesInstalled(mActivity, joypleStatusCallback);
        } else {
            if (requestCode == REQUEST_CODE_SIGN_IN || requestCode >= JoypleGPGHelper.REQUEST_CODE_GPGHELPER_SIGNIN) {
                JoypleGPGHelper.getInstance().onActivityResult(activity, requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

        JoypleGPGHelper.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);

    }

    /**
     * Pairs with onStop: this connects the helper's client and onStop disconnects it.
     */
    public void onStart() {
        JoypleGPGHelper.getInstance().connect();
    }

    public void onStop() {
        JoypleGPGHelper.getInstance().disconnect();
    }

}
