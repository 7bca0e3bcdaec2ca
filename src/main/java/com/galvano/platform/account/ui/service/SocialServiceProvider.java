/*
 * Adds feed sharing to the inherited Facebook login flow and replaces the server linking step with
 * a toast. When the active session is not open, facebookAppRequest starts a login. Once the
 * session is open, it fetches the app's graph record by the manifest app ID, builds feed
 * parameters from that record and the caller's values, and shows the SDK feed dialog. getInstance
 * returns its own singleton, separate from FBServiceProvider.getInstance(), with its own callback
 * field.
 */
package com.galvano.platform.account.ui.service;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.widget.WebDialog;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.Logger;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class SocialServiceProvider extends FBServiceProvider {

	protected static final class SocialServiceProviderHolder {
		public static final SocialServiceProvider instance = new SocialServiceProvider();
	}

	public static SocialServiceProvider getInstance() {
		return SocialServiceProviderHolder.instance;
	}

	/**
	 * Needs an active session; when it is not open the call only starts a login and posts nothing,
	 * so the caller has to call again after login. Throws JoypleRuntimeException when the manifest
	 * carries no Facebook app ID.
	 */
	public void facebookAppRequest(final Activity activity, final String imageUrl,
			final String caption, final String link, final String message) {

		Session session = Session.getActiveSession();

		if (session.isOpened() == false) {
			facebookLogin(activity);

		} else {
			String appID = Utility.getMetadataApplicationId(activity);

			if (ObjectUtils.isEmpty(appID)) {
				throw new JoypleRuntimeException(JoypleExceptionType.FACEBOOK_ERROR);
			}

			// A graph GET on the app ID fetches the app's name and link for the feed entry; the
			// result arrives on the request callback.
			new Request(Session.getActiveSession(), "/" + appID, null, HttpMethod.GET, new Request.Callback() {

				@Override
				public void onCompleted(Response facebookResponse) {
					// A failed request (no network, an unknown app ID) has no graph object, and no
					// dialog is shown.
					if (facebookResponse.getError() != null) {
						Logger.d("FBServiceProviderFBServiceProvider.appRequest() Error:%s", facebookResponse.getError().getErrorMessage());
						return;
					}
					JSONObject properties = facebookResponse.getGraphObject().getInnerJSONObject();
					Bundle params = new Bundle();

					params.putString("name", properties.optString("name"));

					params.putString("message", message);

					// The caller's link is used only if it is non-empty and contains the text
					// http; otherwise the app's graph link is used, so a bare domain without a
					// scheme falls back.
					params.putString("link", ObjectUtils.isEmpty(link) == false && link.contains("http") ? link : properties.optString("link"));
					params.putString("caption", caption);
					// The message fills both the message and description fields.
					params.putString("description", message);

					// Picture is added only for a non-empty image URL; otherwise the key is
					// absent.
					if (ObjectUtils.isEmpty(imageUrl) == false) {
						params.putString("picture", imageUrl);
					}

					Logger.d("FBServiceProvider, params = %s", params.toString());

					WebDialog dialog = (new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

						// The dialog's outcome is only logged; nothing is reported to the result
						// callback.
						@Override
						public void onComplete(Bundle values, FacebookException error) {
							if (error != null) {
								Logger.d("FBServiceProviderFBServiceProvider.appRequest() Error:%s", error.getMessage());

							} else if (values != null) {
								Set<String> keys = values.keySet();
								Iterator<String> iter = keys.iterator();
								while (iter.hasNext()) {
									String key = iter.next();
									Logger.d("FBServiceProviderFBServiceProvider.appRequest() onComplete() KEY:%s, VALUE:%s", key, values.getString(key));
								}
							}
						}
					}).build();

					dialog.show();

					Logger.d("FBServiceProviderFacebook Application Info: %s", facebookResponse.getGraphObject().getInnerJSONObject().toString());
				}
			}).executeAsync();

		}
	}
	
	/**
	 * Replaces the verify-and-connect chain with a toast, so on this class an opened session never
	 * leads to FBServiceCallback.success().
	 */
	@Override
	protected void receivedFacebookToken(String accessToken) {		
		Toast.makeText(Joyple.getContext(), "Facebook has been connected!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hides the inherited field of the same name; unlike that one, it logs cancel and deny at
	 * debug level and logs other errors without notifying the result callback.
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

				if (errorMessage.equals(JoypleExceptionType.FACEBOOK_USER_CANCELED.getErrorMessage())
						|| errorMessage.equals(JoypleExceptionType.FACEBOOK_USER_DENIED.getErrorMessage())) {

					Logger.d("FBServiceProviderFacebook error message:%s", errorMessage);

				} else {

					Logger.e(exception, "FBServiceProviderFacebook error:%s", exception.getMessage());
				}
			}

		}
	};
	
}
