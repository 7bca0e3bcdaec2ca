/*
 * An Android login screen that offers an email and password form plus optional Google and Facebook
 * buttons, and reports the outcome as an activity result and through Joyple's status callbacks.
 * The form is checked locally and then sent to Joyple.authorize. Third-party logins and the
 * password-find and enroll fragments get authorizationCallback directly. Every session state, from
 * any of these paths, ends in onLogin, which drives the progress indicator, sets the success
 * result and finishes, or shows an error dialog. Cancelling through the close button, or through a
 * back press that finishes the screen, reports ACCESS_FAILED with USER_LOGIN_CANCELED to the
 * external status callback.
 */
package com.galvano.platform.account.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.JR;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.JoypleUtil;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentAware;
import com.galvano.platform.account.ui.view.accounts.GalvanoQuickLoginView;
import com.galvano.platform.account.ui.view.accounts.JoypleAccountEnrollFragment;
import com.galvano.platform.account.ui.view.accounts.JoyplePasswordFindFragment;

import java.util.HashMap;
import java.util.Map;

public class JoypleLoginActivity extends JoypleActivity implements
		FragmentAware, View.OnClickListener {
	private static final String TAG = "GalvanoSimpleLoginActivity:";

	// 조이시티 로그인 파라미터
	private static final String LOGIN_TYPE_PARAM_KEY = "login_type";
	/**
	 * Keys of the parameter map built in requestGalvanoLoginAPI; uid and pw carry the typed email
	 * and password as entered, without trimming.
	 */
	private static final String LOGIN_ID_PARAM_KEY = "uid";
	private static final String LOGIN_PW_PARAM_KEY = "pw";
	private static final String LOGIN_MCC_PARAM_KEY = "mcc";

	/**
	 * Cached singleton used for the provider switches, the progress indicator, the quick login
	 * view and the authorize call.
	 */
	private Joyple joyple = Joyple.getInstance();

	private EditText accountText;
	private EditText passwordText;
	private TextView accountErrText;
	private TextView passwordErrText;
	private RelativeLayout galvanoLoginConfirmBtn;
	private RelativeLayout findPasswordViewBtn;
	private RelativeLayout enrollViewBtn;
	private RelativeLayout closeBtn;

	private RelativeLayout googleLoginLayout;
	private RelativeLayout facebookLoginLayout;
	private RelativeLayout emailLoginLayout;
	private LinearLayout loginAccountThirdpartyLayout;
	private RelativeLayout emailLoginAreaLayout;
	private ImageView emailAreaHide;
    private ImageView emailAreaShow;

	/**
	 * Starts false and is changed only by the animation end listeners, so during a running
	 * animation it still holds the state before it; a click in that time starts the same animation
	 * again.
	 */
	private boolean isShowEmailArea;
	/**
	 * Set in onBackPressed, cleared in onResume and read in onPause, which decides whether a
	 * cancel is reported.
	 */
	private boolean isBackPressed = false;

    private Animation showEmailAreaAni;
    private Animation hideEmailAreaAni;


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change, gained or lost, so the flags are set again after the first
		// call in onCreate.
		setImmersiveMode();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(JR.layout("galvano_login_account"));
		// authorizationCallback is a field initializer, so it already exists when it is registered
		// here, before any view is bound.
		setStatuCallback(authorizationCallback);
		initializeLayout();
		setImmersiveMode();
	}

	private void setImmersiveMode() {
		// Starts from the current flags so flags set elsewhere are kept, and ORs in each flag only
		// from the API level that defines it; on KitKat or later all three are added.
		int newUiOptions = this.getWindow().getDecorView().getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		this.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}

	private void initializeLayout() {
		// Every view lookup must come after setContentView in onCreate; a missing id gives null
		// and the setOnClickListener calls below would throw.
		closeBtn = (RelativeLayout) findViewById(JR.id("login_account_close_btn"));
		loginAccountThirdpartyLayout = (LinearLayout) findViewById(JR.id("login_account_third_party_ly"));
		accountText = (EditText) findViewById(JR.id("login_account_galvano_email_et"));
		passwordText = (EditText) findViewById(JR.id("login_account_galvano_password_et"));
		accountErrText = (TextView) findViewById(JR.id("login_account_galvano_email_err_text"));
		passwordErrText = (TextView) findViewById(JR.id("login_account_galvano_password_err_text"));
		galvanoLoginConfirmBtn = (RelativeLayout) findViewById(JR.id("login_account_galvano_login_btn"));
		findPasswordViewBtn = (RelativeLayout) findViewById(JR.id("login_account_find_password_btn"));
		enrollViewBtn = (RelativeLayout) findViewById(JR.id("login_account_enroll_btn"));

		closeBtn.setOnClickListener(this);
		galvanoLoginConfirmBtn.setOnClickListener(this);
		findPasswordViewBtn.setOnClickListener(this);
		enrollViewBtn.setOnClickListener(this);

		googleLoginLayout = (RelativeLayout) findViewById(JR.id("login_google_ly"));
		facebookLoginLayout = (RelativeLayout) findViewById(JR.id("login_facebook_ly"));
		emailLoginLayout = (RelativeLayout) findViewById(JR.id("login_email_ly"));
		emailLoginAreaLayout = (RelativeLayout) findViewById(JR.id("login_account_galvano_email_area_ly"));
		emailAreaHide = (ImageView) findViewById(JR.id("login_email_area_hide_ib"));
		emailAreaShow = (ImageView) findViewById(JR.id("login_email_area_visible_ib"));

		// Disabled providers are hidden; their listeners are still set below, but a GONE view
		// takes no touches.
		if (!joyple.getUseFacebook()) {
			facebookLoginLayout.setVisibility(View.GONE);
		}
		if (!joyple.getUseGooglePlus()) {
			googleLoginLayout.setVisibility(View.GONE);
		}

		googleLoginLayout.setOnClickListener(this);
		facebookLoginLayout.setOnClickListener(this);
		emailLoginLayout.setOnClickListener(this);

		// On a new instance the flag is still false here, so the else branch runs: the email area
		// starts hidden with the emailAreaHide icon shown.
		if (isShowEmailArea == true) {
			emailLoginAreaLayout.setVisibility(View.VISIBLE);
			emailAreaHide.setVisibility(View.GONE);
			emailAreaShow.setVisibility(View.VISIBLE);
		} else {
			emailLoginAreaLayout.setVisibility(View.GONE);
			emailAreaHide.setVisibility(View.VISIBLE);
			emailAreaShow.setVisibility(View.GONE);
		}

		// The area is made visible at the start so it can be seen animating in; the icon swap and
		// the flag change wait for the end.
		showEmailAreaAni = AnimationUtils.loadAnimation(this,
				JR.anim("email_login_area_show"));
        showEmailAreaAni.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                emailLoginAreaLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailAreaHide.setVisibility(View.GONE);
                emailAreaShow.setVisibility(View.VISIBLE);
                isShowEmailArea = true;
            }
        });

        // The hide animation leaves the area visible while it plays and sets it GONE only at the
        // end, so the slide out can be seen.
        hideEmailAreaAni = AnimationUtils.loadAnimation(this,
                JR.anim("email_login_area_hide"));
        hideEmailAreaAni.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailLoginAreaLayout.setVisibility(View.GONE);
                emailAreaHide.setVisibility(View.VISIBLE);
                emailAreaShow.setVisibility(View.GONE);
                isShowEmailArea = false;
            }
        });

		// Moves the third-party layout last in its parent's child order, so it is drawn above
		// overlapping siblings.
		loginAccountThirdpartyLayout.bringToFront();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from a provider's screen resumes this activity, so the Google and Facebook
		// buttons disabled in onClick are enabled again here even if no state was reported.
		this.isBackPressed = false;
		googleLoginLayout.setClickable(true);
		facebookLoginLayout.setClickable(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a back press that finished the screen reports a cancel here; the close button
		// reports its own cancel in onClick and leaves the flag false, so the cancel is not sent
		// twice.
		if (isBackPressed) {
			Logger.d(TAG + "onPause() isBackPressed true");
			Joyple.getInstance()
					.getExternalStatusCallback()
					.callback(
							JoypleSession.getActiveSession(),
							JoypleSession.State.ACCESS_FAILED,
							JoypleException
									.getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The flag is set after the superclass handles the press, and only when the press closed
		// the screen; a press that popped a shown fragment is no cancel. It is read later, in
		// onPause.
		isBackPressed = isFinishing();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		Logger.d(TAG +"current back-stack entry count: %d",fragmentManager.getBackStackEntryCount());
	}

	/**
	 * login UI 호출 callback
	 */

	private JoypleSession.JoypleStatusCallback authorizationCallback = new JoypleSession.JoypleStatusCallback() {
		@Override
		public void callback(JoypleSession session, JoypleSession.State state,
				JoypleException exception) {
			onLogin(state, exception);
			Logger.d(TAG +"authorizationCallback, callback() , state:%s", state.name());
		}
	};

	// Activity Login ui call
	private void onLogin(JoypleSession.State state, JoypleException exception) {
		// ACCESS shows progress; OPEN sets the success code and finishes; ACCESS_FAILED re-enables
		// the provider buttons and may show a dialog; JOIN hides progress and the quick login view
		// when one exists. Any other state is only logged.
		if (state.equals(JoypleSession.State.ACCESS)) {
			joyple.showProgress(JoypleLoginActivity.this);
		} else if (state.equals(JoypleSession.State.OPEN)) {
			joyple.hideProgress();
			setResult(JoypleActivityHelper.AUTHORIZATION_SUCCESS_CODE);
			finish();
		} else if (state.equals(JoypleSession.State.ACCESS_FAILED)) {
            // Undoes the disabling done in onClick so the user can pick a provider again after a
            // failure.
            googleLoginLayout.setClickable(true);
            facebookLoginLayout.setClickable(true);
			joyple.hideProgress();
			finishLoginActivityByLoginError(exception);
		} else if (state.equals(JoypleSession.State.JOIN)) {
			joyple.hideProgress();
			GalvanoQuickLoginView quickLoginView = joyple.getQuickLoginView();
			if (ObjectUtils.isEmpty(quickLoginView) == false)
				joyple.setHideQuickLoginView(quickLoginView);
		}
		Logger.i(TAG + "onLogin STATE:%s", state);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Dispatch compares ids of the views bound in initializeLayout; a click from any other
		// view does nothing.
		int viewId = v.getId();
		if (viewId == galvanoLoginConfirmBtn.getId()) {
			String accountId = accountText.getText().toString();
			String password = passwordText.getText().toString();
			attempGalvanoLogin(accountId, password);
		} else if (viewId == closeBtn.getId()) {
			// The keyboard is hidden before finishing so it does not stay up over the calling
			// screen.
			hideSoftKeyboard(v);
			Joyple.getInstance()
					.getExternalStatusCallback()
					.callback(
							JoypleSession.getActiveSession(),
							JoypleSession.State.ACCESS_FAILED,
							JoypleException
									.getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));
			finish();
		} else if (viewId == findPasswordViewBtn.getId()) {
			// The fragment gets authorizationCallback, so a login completed inside it also reaches
			// onLogin and closes this activity.
			showFragment(
					JoyplePasswordFindFragment
							.newInstance(authorizationCallback), true, false);
		} else if (viewId == enrollViewBtn.getId()) {
			showFragment(
					JoypleAccountEnrollFragment
							.newInstance(authorizationCallback), true,
					false);
        } else if (viewId == googleLoginLayout.getId()) {
            // Both buttons are disabled before the provider starts, so a second tap cannot start a
            // parallel login; onResume or ACCESS_FAILED in onLogin enables them again.
            googleLoginLayout.setClickable(false);
            facebookLoginLayout.setClickable(false);
			AuthClient.getInstance(AuthType.GOOGLE.getLoginType()).thirdPartyLogin(this, Joyple.AUTH_LOGIN_TYPE,
					authorizationCallback);
		} else if (viewId == facebookLoginLayout.getId()) {
            googleLoginLayout.setClickable(false);
            facebookLoginLayout.setClickable(false);
			AuthClient.getInstance(AuthType.FACEBOOK.getLoginType()).thirdPartyLogin(this, Joyple.AUTH_LOGIN_TYPE,
					authorizationCallback);
		} else if (viewId == emailLoginLayout.getId()) {
			// The flag picks the direction; for example, with the area shown (true) the hide
			// animation runs and its end listener sets the flag back to false.
			if (isShowEmailArea == true) {
                emailLoginAreaLayout.startAnimation(hideEmailAreaAni);
			} else {
                emailLoginAreaLayout.startAnimation(showEmailAreaAni);
			}
		}
	}

	/**
	 * Checks run in a fixed order: empty email, empty password, email format, password format. The
	 * first failure shows its error, takes focus and stops, and each passed check hides its own
	 * error. For example, with both fields empty only the email error is shown and the password
	 * error keeps its earlier state. A bad format also clears that field.
	 */
	private void attempGalvanoLogin(String accountId, String password) {
		if (TextUtils.isEmpty(accountId)) {
			accountErrText.setText(JR.string("errorui_common_emptyemail_label_title"));
			accountErrText.setVisibility(View.VISIBLE);
			accountText.requestFocus();
		} else {
			accountErrText.setVisibility(View.GONE);
			if (TextUtils.isEmpty(password)) {
				passwordErrText.setText(JR.string("errorui_common_emptypw_label_title"));
				passwordErrText.setVisibility(View.VISIBLE);
				passwordText.requestFocus();
			} else {
				passwordErrText.setVisibility(View.GONE);
				if (JoypleUtil.isValidateEmailAddress(accountId) == false) {
					accountText.setText("");
					accountText.requestFocus();
					accountErrText.setText(JR.string("errorui_common_invalidemail_label_title"));
					accountErrText.setVisibility(View.VISIBLE);
				} else {
					accountErrText.setVisibility(View.GONE);
					if (JoypleUtil.isValidatePassword(password) == false) {
						passwordText.setText("");
						passwordText.requestFocus();
						passwordErrText.setText(JR.string("errorui_common_invalidpw_label_title"));
						passwordErrText.setVisibility(View.VISIBLE);
					} else {
						passwordErrText.setVisibility(View.GONE);
						requestGalvanoLoginAPI(accountId, password);
					}
				}
			}
		}
	}

	private void requestGalvanoLoginAPI(String accountId, String password) {
		// Values are mixed types: strings for the credentials and the login type, and an int for
		// device_collect_state; the MCC comes from the device.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(LOGIN_TYPE_PARAM_KEY, AuthType.JOYPLE.getLoginType());
		params.put(LOGIN_ID_PARAM_KEY, accountId);
		params.put(LOGIN_PW_PARAM_KEY, password);
		params.put(LOGIN_MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());
		// Every Galvano login request sends device_collect_state as 1, along with the login type,
		// credentials and MCC.
		params.put("device_collect_state", 1);
		joyple.authorize(params, new JoypleSession.JoypleStatusCallback() {
			@Override
			public void callback(JoypleSession session, JoypleSession.State state,
					JoypleException exception) {
				// With no exception and a state other than OPEN, such as ACCESS, nothing happens
				// locally and the state is only forwarded below.
				if (exception == null) {
					if (state == JoypleSession.State.OPEN) {
						setResult(JoypleActivityHelper.AUTHORIZATION_SUCCESS_CODE);
						finish();
					}
				} else {
					// Both fields are cleared on every failure, whatever the error code; error
					// texts under the fields are left as they were.
					initAccountField();
					JoypleAPIError error = exception.getAPIError();
					// 조이시티 계정 정보가 올바르지 않을 경우 ui 처리
					// Only the codes that onLogin keeps silent get their dialog here; onLogin shows
					// the others.
					if ((error.getErrorCode() <= -101 && error.getErrorCode() >= -112)
							|| (error.getErrorCode() <= -129 && error.getErrorCode() >= -134)) {
						new AsyncErrorDialog(JoypleLoginActivity.this).show(
								error.getErrorCode());
					}
				}
				// Every outcome, success or failure, is forwarded after the local handling.
				// onLogin therefore still drives the progress indicator, the button state and the
				// dialog of the codes it does not keep silent for Galvano logins; the result code is
				// set above, before finish() sends it.
				authorizationCallback.callback(session, state, exception);
			}
		});
	}

	/**
	 * Clears the inputs only; visible error labels stay.
	 */
	private void initAccountField() {
		accountText.setText("");
		passwordText.setText("");
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * 계정 카드 ui Fragment 이동 처리
	 */

	@Override
	public void fragmentSwitch(BaseFragment fromFragment,
			BaseFragment toFragment) {
		// Delegates to switchFragments from the superclass with the pair as given.
		switchFragments(fromFragment, toFragment);
	}

	@Override
	public void fragmentDataMove(BaseFragment fromFragment,
			BaseFragment toFragment, String data) {
		// The target fragment's arguments are replaced by a new Bundle holding only the DATA
		// string, so earlier arguments on it are lost.
		Bundle arguments = new Bundle();
		arguments.putString("DATA", data);
		toFragment.setArguments(arguments);
		switchFragments(fromFragment, toFragment);
	}

	@Override
	public void fragmentPushBack() {
		// Goes back one fragment through the superclass's popFragment.
		popFragment();
	}

	@Override
	public void fragmentSwitch(BaseFragment fromFragment,
			BaseFragment toFragment, boolean isSkip) {
		// do nothing , 필요하지 않음
	}

	@Override
	public void fragmentDataMove(BaseFragment fromFragment,
			BaseFragment toFragment, String data, boolean isSkip) {
		// do nothing , 필요하지 않음
	}

	@Override
	public void fragmentOnStart(BaseFragment fragment) {
		// do nothing 필요하지 않음
	}

	@Override
	public void fragmentFinish(BaseFragment fragment) {
		// Removes the given fragment through the superclass rather than popping the back stack.
		removeFragment(fragment);
	}

	/**
	 * Login Ui 오류 발생시 오류 코드 범위 밖이면 오류 다이얼로그 표시
	 */
	private void finishLoginActivityByLoginError(JoypleException exception) {
		// The test is the negation of the ranges in requestGalvanoLoginAPI: -120 shows the dialog
		// and is logged, -105 does nothing here. It never calls finish(), so the screen stays open
		// for another try.
		int errorCode = exception.getAPIError().getErrorCode();
		String errorType = exception.getAPIError().getErrorType();
		if ((errorCode > -101 || -112 > errorCode)
				&& (errorCode > -129 || -134 > errorCode)) {
			new AsyncErrorDialog(this).show(errorCode);
			Logger.e(exception, TAG
					+ " finishLoginActivityByLoginError ACCESS_FAILED: errorCode:%d, errorType:%s", errorCode, errorType);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each enabled provider gets the result; with both enabled, both receive every result and
		// the order is Facebook first, then Google.
		if (joyple.getUseFacebook() == true) {
			joyple.onActivityResult(JoypleLoginActivity.this, AuthType.FACEBOOK, requestCode,
					resultCode, data);
		}
		if (joyple.getUseGooglePlus() == true) {
			joyple.onActivityResult(JoypleLoginActivity.this, AuthType.GOOGLE, requestCode,
					resultCode, data);
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

}
