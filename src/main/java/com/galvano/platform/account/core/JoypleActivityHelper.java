/*
 * Routes a host activity's callbacks into the account SDK through one shared instance, created
 * lazily by a holder class. The three-argument onActivityResult first runs the SDK's own
 * request-code handling through the four-argument version without a listener. It then hands the
 * same result to each third-party login provider enabled on the Joyple singleton, using its
 * joypleActivity. Permission results go only to the Google provider, onPause clears the welcome UI
 * status and marks the third-party pause, and onResume and onWindowFocusChanged only log.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.internal.Logger;

public class JoypleActivityHelper {

	/**
	 * Of these request codes, only UI_MAIN_REQUEST_CODE and UI_WEBVIEW_FILEUPLOAD_REQUEST_CODE are
	 * acted on by the switch below; every code, matched or not, is still forwarded to the enabled
	 * providers.
	 */
	public static final int UI_LOGIN_REQUEST_CODE = 15006;
	public static final int UI_SIMPLE_LOGIN_REQUEST_CODE = 15007;
	public static final int UI_MAIN_REQUEST_CODE = 15002;
	public static final int AUTHORIZATION_REQUEST_CODE = 15001;
	public static final int PROFILE_IMG_CHANGE_CODE = 15005;
	public static final int JOYPLE_PROFILE_EMAIL_PASSWORD_CHANGED = 15008;
	public static final int JOYPLE_DUPLICATION_ACCOUNT = 15009;

	public static final int AUTHORIZATION_SUCCESS_CODE = 1;
	public static final int AUTHORIZATION_FAILED_CODE = -1;
	public static final int JOIN_COMPLETE_CODE = 2;

	private static final String TAG = "JoypleActivityHelper";
	public static final int UI_WEBVIEW_FILEUPLOAD_REQUEST_CODE = 15003;
	public static final int QUIT_COMPLETE_CODE = 15004;

	public static JoypleActivityHelper getInstance() {
		return JoypleActivityHelperHolder.instance;
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// With a null listener the main-UI case still clears mainFlag, but no MAIN_CLOSED event is
		// sent.
		onActivityResult(requestCode, resultCode, data, null);

		// Forward the result to each enabled third-party login provider
		Joyple joyple = Joyple.getInstance();
		Logger.d("JoypleActivityHelper, joyple.joypleActivity:::::" + joyple.joypleActivity);
		// The checks are independent, so with Facebook and Naver both enabled, one result reaches
		// both providers, and each also receives request codes that the SDK itself handles.
		if (joyple.getUseFacebook()) {
			joyple.onActivityResult(joyple.joypleActivity, AuthType.FACEBOOK, requestCode, resultCode, data);
		}
		if (joyple.getUseGooglePlus()) {
			joyple.onActivityResult(joyple.joypleActivity, AuthType.GOOGLE, requestCode, resultCode, data);
		}
		if (joyple.getUseNaver()) {
			joyple.onActivityResult(joyple.joypleActivity, AuthType.NAVER, requestCode, resultCode, data);
		}
		if (joyple.getUseTwitter()) {
			joyple.onActivityResult(joyple.joypleActivity, AuthType.TWITTER, requestCode, resultCode, data);
		}
	}

    /**
     * UI_MAIN_REQUEST_CODE is acted on whatever resultCode is; the flag is cleared before the
     * listener runs, so the listener already sees mainFlag as false. A file picked for the privacy
     * agreement page (UI_WEBVIEW_FILEUPLOAD_REQUEST_CODE) goes to that page.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data, final JoypleEventReceiver listener) {
		switch(requestCode) {
		case UI_MAIN_REQUEST_CODE:
			Application.mainFlag = false;

			if (listener != null) {
				listener.onSuccessEvent(JoypleEvent.MAIN_CLOSED, null);
			}
			break;
		case UI_WEBVIEW_FILEUPLOAD_REQUEST_CODE:
			if (Joyple.getInstance().galvanoPrivacyAgreementView != null) {
				Joyple.getInstance().galvanoPrivacyAgreementView.onFileChooserResult(resultCode, data);
			}
			break;
		}
		// The log comes after the switch, so unmatched request codes are logged too.
		Logger.d("JoypleActivityHelper, onActivityResult() requestCode = %d resultCode = %d", requestCode, resultCode);
	}
	public void onPause() {
        Joyple.getInstance().setWelcomeUIStatus(false);
        Joyple.getInstance().set3rdPartyPause(true);
		Logger.d("JoypleActivityHelper, %s", "onPause()");
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Joyple joyple = Joyple.getInstance();

		// Other providers never see permission results, whatever their flags are.
		if (joyple.getUseGooglePlus()) {
			joyple.onRequestPermissionsResult(joyple.joypleActivity, AuthType.GOOGLE, requestCode, permissions, grantResults);
		}
	}

	public void onResume(Activity activity) {
		Logger.d("JoypleActivityHelper, %s", "onResume()");
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		Logger.d("JoypleActivityHelper, %s", "onWindowFocusChanged()");
	}

	/**
	 * The holder is loaded on the first getInstance call, and JVM class initialization makes that
	 * single creation thread-safe.
	 */
	private static final class JoypleActivityHelperHolder {
		public static JoypleActivityHelper instance = new JoypleActivityHelper();
	}
}
