/*
 * Runs Facebook login through the Facebook Session API and hands the resulting access token to the
 * Joyple account layer. One shared instance, built on first getInstance call, keeps the activity,
 * service type and status callback that onCreate or thirdPartyLogin set. facebookLogin opens or
 * reopens a session with three read permissions, and facebookCallback reacts to each state change.
 * In login mode the token goes to Joyple authorize; in connect mode the server verifies it and
 * then the Facebook account service is switched on. Cancellations and errors reach the status
 * callback as ACCESS_FAILED, and handleException closes and clears the Facebook session.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.galvano.platform.JR;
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
import com.galvano.platform.account.net.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientFacebook extends AuthClient {

    private Activity mActivity;
    /**
     * Set by facebookLogin and compared in facebookCallback with Joyple.AUTH_LOGIN_TYPE and
     * AUTH_CONNECT_TYPE; any other value means an opened session triggers neither authorize nor
     * verification.
     */
    private int mServiceType;
	protected static final SessionLoginBehavior LOGIN_BEHAVIOR = SessionLoginBehavior.SSO_WITH_FALLBACK;
    /**
     * Filled once by the static block and passed to every openForRead; the OPENED_TOKEN_UPDATED
     * branch goes on only when all three of these names are granted.
     */
    protected static List<String> PERMISSIONS = new ArrayList<String>();

	 private static final int ACCOUNT_ON = 1;
	    private static final String PERMISSIONS_PUBLIC_PROFILE = "public_profile";
	    private static final String PERMISSIONS_EMAIL = "email";
	    private static final String PERMISSIONS_USER_FRIENDS = "user_friends";
	    
	static {
		PERMISSIONS.add(PERMISSIONS_PUBLIC_PROFILE);
		PERMISSIONS.add(PERMISSIONS_EMAIL);
		PERMISSIONS.add(PERMISSIONS_USER_FRIENDS);
	}
	/**
	 * Holds the last access token seen in the OPENED or OPENED_TOKEN_UPDATED state; being static,
	 * it is shared by every instance.
	 */
	public static String facebookToken ;
	   
    /**
     * One callback object is kept so that removeCallback in expires and onStop removes the same
     * object that onStart and openForRead attached.
     */
    private final Session.StatusCallback facebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	if (exception == null) {
        		Logger.d("AuthClient sessionState:::::::::" + state);
                if (state == SessionState.OPENING) {
                    Logger.d("AuthClientFacebook session OPENING... facebook applicationId:%s", session.getApplicationId());
                } else if (state == SessionState.OPENED) {
                	// The first open is only reached through facebookLogin or onCreate, so
                	// mServiceType decides whether this is a login or an account connect.
                	facebookToken = session.getAccessToken();
                	// 1: login, 2: add account
                	if(mServiceType == Joyple.AUTH_LOGIN_TYPE){
                		Joyple.getInstance().authorize(AuthType.FACEBOOK, facebookToken, null, joypleStatusCallback);
                	}else if(mServiceType == Joyple.AUTH_CONNECT_TYPE){
                		verifyFacebookAccounts(facebookToken);
                	}
                    
                    Logger.d("AuthClientFacebook session has been OPENED!");
                } else if(state == SessionState.OPENED_TOKEN_UPDATED) {
                	List<String> permissionNames = session.getPermissions();

                	// Counts how many granted names match the three requested ones; for example,
                	// granting public_profile and email gives cnt 2, so the method returns without
                	// authorizing, and only cnt 3 continues.
                	int cnt = 0;
                	for(String permissionName : permissionNames){
                		if(permissionName.equals(PERMISSIONS_EMAIL) || permissionName.equals(PERMISSIONS_USER_FRIENDS) || permissionName.equals(PERMISSIONS_PUBLIC_PROFILE)){
                			cnt++;
                		}
                	}
                    Session.setActiveSession(session);
                    Logger.d("AuthClient OPENED_TOKEN_UPDATED permission name size cnt:::"+cnt);
                    if(cnt != 3){
                    	Session.setActiveSession(session);
                    	return;
                    }
                    
                	facebookToken = session.getAccessToken();
                	
                	if(mServiceType == Joyple.AUTH_LOGIN_TYPE){
                		Logger.d("AuthClientCall AUTH_LOGIN_TYPE");
                		Joyple.getInstance().authorize(AuthType.FACEBOOK, facebookToken, null, joypleStatusCallback);
                	}else if(mServiceType == Joyple.AUTH_CONNECT_TYPE){
                		verifyFacebookAccounts(facebookToken);
                	}
                }
                Logger.d("AuthClientFacebook status callback, current facebook session state:%s", state.toString());
            } else{
                Logger.e(exception, "AuthClientFacebook error!!!!!!!!!!!!!!!!!!!:%s", exception.toString());

                // Cancellation is recognised by an exact match on the exception text, so any other
                // text, even from a cancel, falls into the network-error branch with a toast.
                if(exception.toString().equals("com.facebook.FacebookOperationCanceledException: User canceled log in.")
                		|| exception.toString().equals("com.facebook.FacebookOperationCanceledException")
        				|| exception.toString().equals("com.facebook.FacebookOperationCanceledException: Operation canceled")){
                    // A cancelled login shows no toast and reports USER_LOGIN_CANCELED rather than
                    // FACEBOOK_ERROR.
                    joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));
                }else{
                    // This relies on mActivity, which onCreate and thirdPartyLogin set.
                    String msg = mActivity.getResources().getString(JR.string("joyple_alert_network_status"));
                    Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
                    joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.FACEBOOK_ERROR));
                    Logger.e(exception, "AuthClientFacebook error:%s", exception.getMessage());
                }
            }
        }
    };

    // Account Service ON/OFF 
    private void connectFacebookAccounts(int serviceOnOff) {

        // Posts the on/off flag with the Facebook login type; it is only called with ACCOUNT_ON,
        // after the token has passed verification, and the inherited callback gets the result when
        // one is set.
        JoypleAppRequest request = new JoypleAppRequest(JoypleApp.SNS_SERVICE_ON_OFF_URI);
        request.addParameter("on", serviceOnOff);
        request.addParameter("login_type", AuthType.FACEBOOK.getLoginType());

        request.post(new JoypleAppResponse() {

            @Override
            public void onComplete(JSONObject jsonobject, Response response)
                    throws JSONException {
                if (callback != null) {
                    callback.success(jsonobject);
                }
            }

            @Override
            public void onError(Response error) {
                if (callback != null) {
                    callback.failed(error.getAPIError()
                            .getErrorCode(), error.getAPIError()
                            .getErrorType());
                }
            }
        });
    }

    public static AuthClientFacebook getInstance() {
        return AuthClientHolder.instance;
    }

    /**
     * Step one of the connect flow: the server checks the token, and only its success leads to
     * connectFacebookAccounts, so a failed check ends the chain with the error code sent to the
     * callback.
     */
    private void verifyFacebookAccounts(final String fb_access_token) {

        JoypleAppRequest request = new JoypleAppRequest(
        		GalvanoAccounts.FACEBOOK_SERVICE_VERIFY_URI);
        request.addParameter("fb_access_token", fb_access_token);

        request.post(new JoypleAppResponse() {

            @Override
            public void onComplete(JSONObject jsonobject, Response response) throws JSONException {
                Logger.i("AuthClient, facebook verifyFacebookAccounts onComplete called");
            	connectFacebookAccounts(ACCOUNT_ON);
            }

            @Override
            public void onError(Response error) {
            	if (callback != null) {
                    callback.failed(error.getAPIError().getErrorCode(), error.getAPIError().getErrorType());
                }
            	Logger.i("AuthClientFBServiceCallback, errorCode:%s", error.getAPIError().getErrorCode()+"");
            }
        });
    }

    @Override
    public void authorize(final Context context, Map<String, Object> extras, final TokenManager.TokenListener tokenListener) {
        // Both checks throw before context is stored, so a rejected call leaves the earlier
        // context in place.
        if (extras == null) {
			throw new JoypleRuntimeException("Unable authorize: user account info is NULL.");
		}
        
        if (tokenListener == null) {
        	 throw new JoypleRuntimeException("Unable authorize: tokenListener is NULL.");
		}
        this.context = context;
        
        // The server trades the extras for a JoypleToken; success restores it through the token
        // listener, while an error goes to handleException, which also closes the Facebook
        // session.
        JoypleAPI.requestAPI(JoypleAPI.getAuthorizationRequest(GalvanoAccounts.AUTHENTICATION_URI, extras, new ObjectCallback<JoypleToken>() {
            @Override
            public void onComplete(JoypleToken joypleToken, Response response) {
            	doTokenRestore(joypleToken, tokenListener);
            }

            @Override
            public void onError(Response error) {
            	handleException(error);
            }
        }));
          
    }

    @Override
    final void doExpiresSession() {
	    super.doExpiresSession();
	    // The base class cleanup runs first, then the Facebook session is closed.
	    expires();
    }

    public void expires() {
	   	Session facebookSession = Session.getActiveSession();
	   	// Only an existing, open or not yet closed session is torn down; the callback is removed
	   	// first so the close does not run facebookCallback's branches.
	   	if (facebookSession != null && !facebookSession.isClosed()) {
	    	facebookSession.removeCallback(facebookCallback);
		    facebookSession.closeAndClearTokenInformation();
		    // The closed session stays active, so a later facebookLogin sees CLOSED, fails the
		    // first three branches and builds a new Session in the last one.
		    Session.setActiveSession(facebookSession);
		    Logger.i("AuthClient, expires() facebook session state:%s", facebookSession.getState().name());
	    }
    }
    
    public void facebookLogin(Activity activity,int callType) {
    	this.mServiceType = callType;
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        Session session  = Session.getActiveSession();
        
        Logger.d("AuthClient Facebook facebookLogin session " + session);
        
        // Branch order matters: a session that exists but is neither opened nor closed, such as a
        // created one, is opened in place with the permissions and callback.
        if(session!=null && !session.isOpened() && !session.isClosed() ){
        	Logger.d("AuthClient Facebook not null session && session not opened && session not closed::::::");
        	 session.openForRead(new Session.OpenRequest(activity)
             .setLoginBehavior(LOGIN_BEHAVIOR)
             .setPermissions(PERMISSIONS)
             .setCallback(facebookCallback));
        }
        
        else if(session!=null &&
           session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
   	   ){
        	Logger.d("AuthClient Facebook not null session &&  session state CLOSED_LOGIN_FAILED");
        	// A session closed after a failed login cannot be reopened, so a new Session is made
        	// and then made active.
        	session = new Session(activity);
            session.openForRead(new Session.OpenRequest(activity)
   		    .setLoginBehavior(LOGIN_BEHAVIOR)
   		    .setPermissions(PERMISSIONS)
   		    .setCallback(facebookCallback));
   		    
            Session.setActiveSession(session);
    	
		}else if(session!=null && ! session.getState().name().equals(SessionState.CLOSED.toString()) ){
        		Logger.d("AuthClient Facebook not null session openActiveSession");
        		Session.openActiveSession(activity, true, facebookCallback);
        }
	    else {
	    	// Reached when there is no session or it is CLOSED, as after expires.
	    	Logger.d("AuthClient Facebook null session openForRead");
	    	session = new Session(activity);
	    	session.openForRead(new Session.OpenRequest(activity)
		    .setLoginBehavior(LOGIN_BEHAVIOR)
		    .setPermissions(PERMISSIONS)
		    .setCallback(facebookCallback));
		    Session.setActiveSession(session);
	    }
    }

    @Override
	AuthType getAuthType() {
		return AuthType.FACEBOOK;
	}

    @Override
	public String getToken() {
    	// Needs an active session; the token comes from it, not from facebookToken.
    	return Session.getActiveSession().getAccessToken();	
	}
    
    @Override
	final synchronized void handleException(Response error) {
		super.handleException(error);
		doExpiresSession();
		Logger.i("AuthClient, facebook session expires() called");
	}

    public boolean isFacebookLogin() {
	    Session session = Session.getActiveSession();
	    // A missing session counts as logged out.
	    return session != null ? session.isOpened() : false;
	}

    @Override
	public boolean isLogin() {
		return isFacebookLogin();
	}

    @Override
    final void notifySessionStatus() {
		// The auth type is set before notifying, so the receiver sees FACEBOOK as the current
		// type.
		joyple.setAuthType(getAuthType());
    	joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
	}

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.d("AuthClient, request Code = %d, onActivityResult() activity :%s", requestCode, activity);
        Session s = Session.getActiveSession();
        // The Facebook login activity's result must reach the session for openForRead to finish;
        // without a session or activity it is dropped.
        if (s != null && activity != null) {
        	s.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState, JoypleSession.JoypleStatusCallback statusCallback) {
        joypleStatusCallback = statusCallback;
        mActivity = activity;
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        Session session = Session.getActiveSession();
        if (session == null) {
        	Logger.d("AuthClient Facebook session null");
	    	// A session saved by onSaveInstanceState is restored with facebookCallback attached;
	    	// if there is no bundle or restore returns null, a fresh Session is used.
	    	if (savedInstanceState != null) {
	    		Logger.d("AuthClient Facebook session null savedInstanceState != null");
	    		session = Session.restoreSession(activity, null, facebookCallback, savedInstanceState);
	    	}
	    	if(session == null){
	    		session = new Session(activity);
	    	}
		    Session.setActiveSession(session);
		    // CREATED_TOKEN_LOADED means a cached token was found, so the session is opened here
		    // with the same permissions and callback, without a facebookLogin call.
		    if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
		    	Logger.d("AuthClient Facebook session null SessionState.CREATED_TOKEN_LOADED");
		    	session.openForRead(new Session.OpenRequest(activity)
			    .setLoginBehavior(LOGIN_BEHAVIOR)
			    .setPermissions(PERMISSIONS)
			    .setCallback(facebookCallback));
			}
        }
    }

    @Override
	 public void onRequestPermissionsResult(Activity activity,
			int requestCode, String[] permissions, int[] grantResults) { }

    public void onSaveInstanceState(Bundle outState) {
	    // Stores the active session in the bundle that onCreate later passes to restoreSession.
	    Session.saveSession(Session.getActiveSession(), outState);
	}

    public void onStart() {
	    // Needs an active session, which onCreate ensures by creating one when none exists.
	    Session.getActiveSession().addCallback(facebookCallback);
	}

    public void onStop() {
	    // Detaches the same callback object that onStart attached.
	    Session.getActiveSession().removeCallback(facebookCallback);
	}

    @Override
	public void thirdPartyLogin(Activity activity, int callType, JoypleSession.JoypleStatusCallback statusCallback) {
    	// The callback and activity are stored before login starts, because facebookCallback's
    	// error branch uses both.
    	joypleStatusCallback = statusCallback;
    	mActivity = activity;
    	facebookLogin(activity,callType);
	}

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * initialisation creates it only once.
     */
    private static final class AuthClientHolder {
		public static final AuthClientFacebook instance = new AuthClientFacebook();
	}
}
