/*
 * Signs a user in through the Naver OAuth login SDK and feeds the resulting access token into the
 * account platform, either as a platform login or as a connection of a Naver account to an
 * existing one. naverLogin configures the SDK's shared OAuthLogin from manifest metadata, records
 * the service type and starts the SDK login screen. The handler built in the constructor then
 * receives the result and, on success, either authorizes with Joyple or runs the
 * verify-then-connect request chain. The access token is cached in the static naverToken: getToken
 * refreshes it in the background, and expires clears it and deletes it on the SDK side.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.galvano.android.utils.ApplicationUtils;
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
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientNaver extends AuthClient {
	private final String TAG = "[AuthClientNaver]";
    private static final String NAVER_OAUTH_CLIENT_ID_PROPERTY = "com.galvano.sdk.naver.ClientId";
    private static final String NAVER_OAUTH_CLIENT_SECRET_PROPERTY = "com.galvano.sdk.naver.ClientSecret";
    private static final String NAVER_OAUTH_CALLBACK_URL_PROPERTY = "com.galvano.sdk.naver.CallbackUrl";
    private static final String NAVER_OAUTH_CLIENT_NAME_PROPERTY = "com.galvano.sdk.naver.ClientName";

	/**
	 * Sent as the "on" value to the SNS on/off endpoint.
	 */
	private static final int ACCOUNT_ON = 1;

    private Context mContext;
	private OAuthLogin mOAuthLoginInstance;
	/**
	 * Cached Naver access token shared by every instance; null means nothing is cached, which
	 * makes getToken start a refresh.
	 */
	static String naverToken;
	private OAuthLoginHandler mOAuthLoginHandler;
	/**
	 * Set to false when a login starts and to true when the SDK handler reports back, whether the
	 * login succeeded or failed.
	 */
	public static boolean isNaverConnect = false;
	/**
	 * Selects the handler's branch: AUTH_LOGIN_TYPE authorizes with Joyple and AUTH_CONNECT_TYPE
	 * verifies and connects the account; any other value sends no request at all.
	 */
	private int mServiceType;
	
	/**
	 * Holder idiom: the JVM creates the instance only when getInstance first touches this class,
	 * and class initialization makes that creation thread-safe.
	 */
	private static final class AuthClientHolder {
		public static final AuthClientNaver instance = new AuthClientNaver();
	}

	public static AuthClientNaver getInstance() {
		return AuthClientHolder.instance;
	}
	/**
	 * The refresh is a network call, so it runs in doInBackground; onPostExecute then stores the
	 * result on the main thread.
	 */
	private class RefreshTokenTask extends AsyncTask<Void, Void, String>
    	    {
    	        @Override
    	        protected String doInBackground(Void... params) {
    	            String res = null;
    	            if(mOAuthLoginInstance != null)
    	                res = mOAuthLoginInstance.refreshAccessToken(mContext);
    	            return res;

    	        }

    	        protected void onPostExecute(String res) {
    	        	// A null refresh result clears the cache, so the next getToken call starts
    	        	// another refresh.
    	        	if(res == null)
    	        		naverToken = null;
    	        	else
    	        		naverToken = mOAuthLoginInstance.getAccessToken(mContext);
    	        	Logger.i(TAG+" NAVER RefreshTokenTask naverToken :"+(naverToken != null ? "****" : null));
    	        }
    	    }
    /**
     * Logs the SDK out and deletes its stored token off the main thread; the result is only
     * logged.
     */
    private class DeleteTokenTask extends AsyncTask<Void, Void, Void>
    	    {
    	        @Override
    	        protected Void doInBackground(Void... params) {
					Logger.i(TAG+" NAVER DeleteTokenTask doInBackground res:"+mOAuthLoginInstance.logoutAndDeleteToken(mContext).getResultValue());
    	            return null;
    	        }
    	    }
    
	/**
	 * Sets mContext and mOAuthLoginInstance, which the login handler and both tasks read. It uses
	 * the application context so the singleton does not keep the activity alive.
	 */
	private void initNaverLogin(Activity activity){
		Logger.i(TAG+", NAVER initNaverLogin() called");
		mContext = activity.getApplicationContext();

        String oAuthClientId = ApplicationUtils.getMetadata(mContext, NAVER_OAUTH_CLIENT_ID_PROPERTY);
        String oAuthClientSecret = ApplicationUtils.getMetadata(mContext, NAVER_OAUTH_CLIENT_SECRET_PROPERTY);
        String oAuthCallbackUrl = ApplicationUtils.getMetadata(mContext, NAVER_OAUTH_CALLBACK_URL_PROPERTY);
        String oAuthClientName = ApplicationUtils.getMetadata(mContext, NAVER_OAUTH_CLIENT_NAME_PROPERTY);
        
		mOAuthLoginInstance = OAuthLogin.getInstance();
		// Runs again on every naverLogin call, so the SDK always uses the current manifest values.
		mOAuthLoginInstance.init(mContext, oAuthClientId, oAuthClientSecret, oAuthClientName, oAuthCallbackUrl);

	}
	    
	    /**
         * This method login into naver and get token
         */
        public void naverLogin(Activity activity, int serviceType)
        {
        	Logger.i(TAG+", NAVER naverLogin() called");
        	initNaverLogin(activity);
        	mServiceType = serviceType;
        	isNaverConnect = false;
            // The SDK shows its own login UI and later calls mOAuthLoginHandler.run with the
            // outcome.
            mOAuthLoginInstance.startOauthLoginActivity(activity, mOAuthLoginHandler);
        }
        
		public boolean isNaverLogin() {
			boolean login = false;
			// Only the SDK state "OK" counts as logged in; any other state, or an SDK that has not
			// been initialized yet, returns false.
			if(mOAuthLoginInstance != null && mOAuthLoginInstance.getState(mContext).toString().equals("OK")){
				Logger.i(TAG+", NAVER isNaverLogin() called OK");
				login = true;
			}else
				Logger.i(TAG+", NAVER isNaverLogin() called NEED_LOGIN");
		return login;
	}
        
        /**
         * Posts the login type and onType to the SNS on/off endpoint. When a callback is set, it
         * receives either the response JSON or the API error code and type.
         */
        private void connectNaverAccounts(int onType)
        {
        	JoypleAppRequest request = new JoypleAppRequest(JoypleApp.SNS_SERVICE_ON_OFF_URI);
        	request.addParameter("login_type", AuthType.NAVER.getLoginType());
    		request.addParameter("on", onType);
            request.post(new JoypleAppResponse()
            {
                @Override
                public void onComplete(JSONObject object, Response response) throws JSONException
                {
                	if(callback != null)
                		callback.success(object);
                }

                @Override
                public void onError(Response response)
                {
                	if(callback != null)
                		callback.failed(response.getAPIError().getErrorCode(),
                				response.getAPIError().getErrorType());
                }
            });
        }
        
        /**
         * Posts the token to the Naver verify endpoint. Only when the server accepts it does the
         * code go on to connectNaverAccounts with ACCOUNT_ON, so an account is never switched on
         * for a rejected token.
         */
        private void verifyNaverAccounts(String token)
        {
        	JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.NAVER_SERVICE_VERIFY_URI);
        	request.addParameter("naver_access_token", token);
            request.post(new JoypleAppResponse()
            {
                @Override
                public void onComplete(JSONObject object, Response response) throws JSONException
                {
               	 	connectNaverAccounts(ACCOUNT_ON);
                }

                @Override
                public void onError(Response response)
                {
                	if(callback != null)
                		callback.failed(response.getAPIError().getErrorCode(),
                				response.getAPIError().getErrorType());
                	Logger.i(TAG + "NaverServiceCallback, errorCode:%s",
                			"" + response.getAPIError().getErrorCode());
                }
            });
        }


	@Override
	AuthType getAuthType() {
		return AuthType.NAVER;
	}

	@Override
	public void thirdPartyLogin(Activity activity, int serviceType,
			JoypleSession.JoypleStatusCallback statusCallback) {
		Logger.i(TAG+", NAVER thirdPartyLogin() called");
 		// Stored before the login starts because the SDK handler reports failures through this
 		// callback.
 		this.joypleStatusCallback = statusCallback;
 		naverLogin(activity, serviceType);
	}

	@Override
	public void onRequestPermissionsResult(Activity activity, int requestCode,
			String[] permissions, int[] grantResults) {

	}

	@Override
	void onActivityResult(Activity activity, int requestCode, int resultCode,
			Intent data) {
		
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState,
			JoypleSession.JoypleStatusCallback statusCallback) {
		Logger.i(TAG+", NAVER onCreate() called joypleStatusCallback : "+statusCallback);		
		
        this.joypleStatusCallback = statusCallback;		
	}

	@Override
	void authorize(final Context context, Map<String, Object> params,final TokenManager.TokenListener listener) {
		
		// Both checks throw before any request is built, so a bad call never reaches the network.
		if (params == null) {
			throw new JoypleRuntimeException(
					"Unable authorize: user account info is NULL.");
		}
		
		if (listener == null) {
			throw new JoypleRuntimeException(
					"Unable authorize: tokenListener is NuLL.");
		}
		
		this.context = context;

		// On success the token goes to doTokenRestore together with the listener; on error
		// handleException runs, which here also expires the Naver session.
		Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.AUTHENTICATION_URI, params,
                new ObjectCallback<JoypleToken>()
                {
                    @Override
                    public void onComplete(JoypleToken object, Response response) 
                    {
                        doTokenRestore(object, listener);
                    }

                    @Override
                    public void onError(Response response) 
                    {
						handleException(response);
                    }

                });

		Logger.i("[AuthClientNaver] authorizationCallback NAVER !!!!!!!!!!!!!!!!!!!!!!!!!!");
		JoypleAPI.requestAPI(request);		
	}

	@Override
	void notifySessionStatus() {
		// Records NAVER as the auth type before reporting the active session and its current
		// state.
		joyple.setAuthType(getAuthType());
		joypleStatusCallback.callback(JoypleSession.getActiveSession(),
				JoypleSession.getState(), null);
	}
	
	@Override
	final synchronized void handleException(Response response) {
		// Runs the base handling first, then tears down the Naver session through
		// doExpiresSession, which calls expires.
		super.handleException(response);
		
		doExpiresSession();
		Logger.i(TAG+", NAVER session expires() called");
	}	

	public void expires() {
    	// Only acts when the SDK reports a live login. It clears the cache at once, while the
    	// SDK-side deletion finishes later on a background thread.
    	if(isNaverLogin())
    	{	
    		Logger.d(TAG+" expires() isNaverLogin");
    		naverToken = null;
    		new DeleteTokenTask().execute();
    	}
    	
    	Logger.d(TAG+" expires()");
	}	
	
	@Override
	final void doExpiresSession() {
		// Runs the base session expiry first, then the Naver-specific cleanup.
		super.doExpiresSession();
		
		expires();
		Logger.i(TAG+", NAVER doExpiresSession() called. expires() called.");
	}
	
	public AuthClientNaver() {
		// The handler is created once. It reads mServiceType, mContext and joypleStatusCallback
		// when it runs, so the values set by the latest naverLogin are the ones used.
		mOAuthLoginHandler = new OAuthLoginHandler() {
			@Override
			public void run(boolean success) {
				isNaverConnect = true;
				if (success) {
					naverToken = mOAuthLoginInstance.getAccessToken(mContext);
					if (mServiceType == Joyple.AUTH_LOGIN_TYPE) {
						Joyple.getInstance().authorize(AuthType.NAVER,
								naverToken, null, joypleStatusCallback);
					} else if (mServiceType == Joyple.AUTH_CONNECT_TYPE) { // Naver service authorize
						AuthClientNaver.getInstance().verifyNaverAccounts(naverToken);
					}

					String refreshToken = mOAuthLoginInstance
							.getRefreshToken(mContext);
					Logger.i(TAG + " NAVER naverToken:" + (naverToken != null ? "****" : null));
					Logger.i(TAG + " NAVER refreshToken:" + (refreshToken != null ? "****" : null));
				} else {
					// On failure the SDK's last error code and description are only logged. The
					// caller receives ACCESS_FAILED with the NAVER_ERROR exception template.
					String errorCode = mOAuthLoginInstance
							.getLastErrorCode(mContext).getCode();
					String errorDesc = mOAuthLoginInstance.getLastErrorDesc(mContext);
					Logger.i(TAG + " NAVER errorCode:" + errorCode
							+ ", errorDesc:" + errorDesc);

					Logger.d(TAG + " NAVER joypleStatusCallback:"
							+ joypleStatusCallback);
					joypleStatusCallback.callback(
							JoypleSession.getActiveSession(),
							JoypleSession.State.ACCESS_FAILED,
							JoypleException
									.getJoypleExceptionTemplate(JoypleExceptionType.NAVER_ERROR)
					);
				}
			}
		};
	}
	
    @Override
    public String getToken() 
    {
    	String token = null;
    	Logger.i(TAG+", NAVER getToken() called token:"+(naverToken != null ? "****" : null));		
 	
    	// Without a cached token the method returns null and starts a refresh. For example, the
    	// first call returns null; once onPostExecute has stored the refreshed token, a second
    	// call returns it.
    	if(naverToken == null)
        {
    		new RefreshTokenTask().execute();
        }
	    else
	    	token = naverToken;
        return token;
        
    }	

    @Override
    public boolean isLogin() {
        return isNaverLogin();
    }
}
