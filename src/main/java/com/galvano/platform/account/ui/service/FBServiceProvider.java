/*
 * Drives the Facebook SDK session for a host activity and, once a session opens, links the account
 * with the platform server in two chained requests. facebookLogin opens or reopens the active
 * Session with facebookCallback. On OPENED, that callback hands the token to
 * receivedFacebookToken, which posts it for verification. Only a successful verify goes on to the
 * on/off request that ends in callback.success(), and any failure along the chain reaches
 * callback.failed. The host must forward onCreate, onActivityResult and onSaveInstanceState, and
 * every user of the singleton shares the one callback field.
 */
package com.galvano.platform.account.ui.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FBServiceProvider {

	protected static final String TAG = FBServiceProvider.class.getSimpleName();

	/**
	 * Tries single sign-on through the installed Facebook app first and falls back to the web
	 * login dialog.
	 */
	protected static final SessionLoginBehavior LOGIN_BEHAVIOR = SessionLoginBehavior.SSO_WITH_FALLBACK;

	/**
	 * Read permissions requested by every openForRead call in this class; filled once in the
	 * static block.
	 */
	protected static List<String> PERMISSIONS;
	
	protected static final int ACCOUNT_ON = 1;
	protected static final int LOGIN_TYPE = 4;
	
	static {
		PERMISSIONS = new ArrayList<String>();
		PERMISSIONS.add("email");
		PERMISSIONS.add("read_friendlists");
	}
	
	/**
	 * Single result listener; setCallback replaces it, and while it is null every success or
	 * failure is dropped without notice.
	 */
	private FBServiceCallback callback;

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and class initialisation
	 * makes that happen once across threads.
	 */
	protected static final class FBServiceProviderHolder {
		public static final FBServiceProvider instance = new FBServiceProvider();
	}
	
	public static FBServiceProvider getInstance() {
		return FBServiceProviderHolder.instance;
	}
	
	/**
	 * Last step of the link chain: posts the on flag with the Facebook login type and reports
	 * success() when the server answers without error; the response body is not read.
	 */
	private void connectFacebookAccounts(int on) {
		JoypleAppRequest request = new JoypleAppRequest(JoypleApp.SNS_SERVICE_ON_OFF_URI);
		request.addParameter("on", on);
		request.addParameter("login_type", AuthType.FACEBOOK.getLoginType());
		request.post(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject jsonObject, Response response) throws JSONException {

				if (callback != null) {
					callback.success();
				}
			}

			@Override
			public void onError(Response response) {
				if (callback != null) {
					callback.failed(response.getAPIError().getErrorCode());
				}
			}
		});
	}

	/**
	 * First server step: the token is posted for verification, and only a successful reply moves
	 * on to connectFacebookAccounts(ACCOUNT_ON), so success() means both requests passed.
	 */
	private void verifyFacebookAccounts(String accessToken) {
		JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.FACEBOOK_SERVICE_VERIFY_URI);
		request.addParameter("fb_access_token", accessToken);
		request.post(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject jsonObject, Response response) throws JSONException {

				connectFacebookAccounts(ACCOUNT_ON);

			}

			@Override
			public void onError(Response response) {
				if (callback != null) {
					callback.failed(response.getAPIError().getErrorCode());
				}

				Logger.i("FBServiceProviderFBServiceCallback, errorCode:%s", "" + response.getAPIError().getErrorCode());
			}
		});
	}	
	
	/**
	 * Detaches facebookCallback before closing so the close is not reported through it, and clears
	 * the cached token so the next login must authorise again; a null or already closed session is
	 * left alone.
	 */
	public void expires() {
		Session session = Session.getActiveSession();

		if (session != null && !session.isClosed()) {

			session.removeCallback(facebookCallback);
			session.closeAndClearTokenInformation();

			Logger.i("FBServiceProvider, expires() facebook session state:%s", session.getState().name());
		}
	}

	/**
	 * Three cases: a session that is neither open nor closed is opened in place; a session whose
	 * login failed is replaced; anything else, including no session or an open one, goes to
	 * Session.openActiveSession with the login UI allowed.
	 */
	public void facebookLogin(Activity activity) {
		Session session = Session.getActiveSession();

		if (session != null && !session.isOpened() && !session.isClosed()) {

			session.openForRead(new Session.OpenRequest(activity)
					.setLoginBehavior(LOGIN_BEHAVIOR)
					.setPermissions(PERMISSIONS)
					.setCallback(facebookCallback));

		} else if (session != null && session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {

			// a failed login leaves the session closed, so a fresh one is opened and made active
			Session newSession = new Session(activity);
			newSession.openForRead(new Session.OpenRequest(activity)
					.setLoginBehavior(LOGIN_BEHAVIOR)
					.setPermissions(PERMISSIONS)
					.setCallback(facebookCallback));
			Session.setActiveSession(newSession);

		} else {

			Session.openActiveSession(activity, true, facebookCallback);

		}
	}

	/**
	 * Must be called from the host's onActivityResult so the active session can finish an SSO or
	 * web login started here.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();

		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	/**
	 * Builds an active session only when none exists, restoring it from the saved bundle if
	 * possible and otherwise creating a new one. A session that loaded a cached token is opened at
	 * once, so that token goes through facebookCallback.
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

		Session session = Session.getActiveSession();

		if (session == null) {

			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, facebookCallback, savedInstanceState);

			}

			if (session == null) {
				session = new Session(activity);

			}

			Session.setActiveSession(session);

			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {

				session.openForRead(new Session.OpenRequest(activity)
						.setLoginBehavior(LOGIN_BEHAVIOR)
						.setPermissions(PERMISSIONS)
						.setCallback(facebookCallback));

			}
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);

	}

	public void onStart() {
	}

	public void onStop() {
	}

	/**
	 * On OPENED, the token goes to receivedFacebookToken, which subclasses can replace. Cancel and
	 * deny are only logged; any other error reports FACEBOOK_ERROR to the callback, if one is set.
	 */
	protected Session.StatusCallback facebookCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {

			if (exception == null) {

				if (state == SessionState.OPENING) {
					Logger.d("FBServiceProviderFacebook session OPENING... facebook applicationId:%s", session.getApplicationId());
					
				} else if (state == SessionState.OPENED) {
					String accessToken = session.getAccessToken();

					receivedFacebookToken(accessToken);

					Logger.d("FBServiceProviderFacebook session has been OPENED!");
				}

				Logger.d("FBServiceProviderFacebook status callback, current facebook session state:%s", state.toString());

			} else {
				String errorMessage = exception.getMessage();

				// Cancel and deny are recognised by comparing the exception message text with the
				// known messages, not by exception type.
				if (errorMessage.equals(JoypleExceptionType.FACEBOOK_USER_CANCELED.getErrorMessage())
						|| errorMessage.equals(JoypleExceptionType.FACEBOOK_USER_DENIED.getErrorMessage())) {

					Logger.i("FBServiceProviderFacebook error message:%s", errorMessage);

				} else {

					if (callback != null) {
						callback.failed(JoypleExceptionType.FACEBOOK_ERROR.getErrorCode());
					}

					Logger.e(exception, "FBServiceProviderFacebook error:%s", exception.getMessage());
				}
			}

		}
	};

	/**
	 * Replaces the listener for every later result of this shared instance; passing null stops
	 * reporting.
	 */
	public void setCallback(FBServiceCallback callback) {
		this.callback = callback;
	}

	/**
	 * Hook between login and server linking; the base version starts the verify-then-connect
	 * chain, and an override skips that chain.
	 */
	protected void receivedFacebookToken(String accessToken) {
		verifyFacebookAccounts(accessToken);
	}

	/**
	 * failed gets either the server API error code or FACEBOOK_ERROR's code; success comes only
	 * after the connect request.
	 */
	public interface FBServiceCallback {
		void failed(int errorCode);

		void success();

	}

}
