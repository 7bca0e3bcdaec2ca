/*
 * Shows the account login screen: an e-mail and password form that folds open and closed, buttons
 * for third-party login, a close button, and links to password recovery and enrollment.
 * onCreateView binds every view and hides the provider buttons that the Joyple configuration turns
 * off, and onClick routes each tap. An e-mail login first passes attempGalvanoLogin's field
 * checks; requestGalvanoLoginAPI then builds the parameter map and calls joyple.authorize. Its
 * callback closes the screen once the session is open, clears the fields and shows an error dialog
 * on failure, and then forwards the outcome to authorizationCallback. That callback is also handed
 * to third-party login and to the recovery and enrollment fragments.
 */
package com.galvano.platform.account.ui.view.accounts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.JR;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.JoypleSession.JoypleStatusCallback;
import com.galvano.platform.account.core.JoypleSession.State;
import com.galvano.platform.account.core.JoypleUtil;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.ui.JoypleActivity;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import java.util.HashMap;
import java.util.Map;

public class GalvanoLoginAccountFragment extends BaseFragment implements OnClickListener{
	/**
	 * The shared Joyple instance is fetched once, when the fragment is built, and is used both for
	 * the provider switches and for the authorize call.
	 */
	private Joyple joyple = Joyple.getInstance();

	/**
	 * These are the keys of the map that requestGalvanoLoginAPI passes to joyple.authorize.
	 */
	private static final String LOGIN_TYPE_PARAM_KEY = "login_type";
	private static final String LOGIN_MCC_PARAM_KEY = "mcc";

	private static final String LOGIN_ID_PARAM_KEY = "uid";
	private static final String LOGIN_PW_PARAM_KEY = "pw";


	private RelativeLayout galvanoLoginConfirmBtn,findPasswordViewBtn,googleLoginLayout,facebookLoginLayout,emailLoginLayout,closeBtn, enrollViewBtn;
	private EditText accountText, passwordText;
	private TextView accountErrText, passwordErrText;
	private RelativeLayout emailLoginAreaLayout,loginAccountTopArea , loginAccountContentArea;
	private ImageView emailAreaShow, emailAreaHide;
	/**
	 * Keeps the e-mail area open or closed while the fragment object survives a view rebuild, for
	 * example on the back stack. onSaveInstanceState adds nothing to the Bundle, so after the
	 * system rebuilds the fragment the area starts closed.
	 */
	private boolean isShowEmailArea;
	
	/**
	 * Every login outcome is reported here. It is set by newInstance or, for a rebuilt fragment,
	 * taken from the JoypleActivity host in onActivityCreated.
	 */
	private JoypleStatusCallback authorizationCallback;
	
	/**
	 * The system uses this no-argument constructor when it rebuilds the fragment. It only sets the
	 * inherited type and layout fields; the callback arrives later.
	 */
	public GalvanoLoginAccountFragment() {
		fragmentType        = FragmentType.LOGIN_ACCOUNT_FRAGMENT;
		layoutId            = JR.layout("galvano_login_account");
	}

	/**
	 * The supported way to create the fragment, because the callback cannot travel through the
	 * constructor.
	 */
	public static GalvanoLoginAccountFragment newInstance(JoypleStatusCallback callBack) {
		final GalvanoLoginAccountFragment fragment = new GalvanoLoginAccountFragment();
		fragment.setStatusCallback(callBack);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fragment that the system rebuilt (after a rotation or a restart) was made with the
		// bare constructor, so it takes the host's callback, the one newInstance was given.
		if (authorizationCallback == null && activity instanceof JoypleActivity) {
			authorizationCallback = ((JoypleActivity) activity).getStatusCallback();
		}
	}

	/**
	 * A result is forwarded to each enabled provider. When both providers are enabled, each one
	 * receives every result and must pick out its own request codes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(joyple.getUseFacebook()) {
			joyple.onActivityResult(getActivity(), AuthType.FACEBOOK, requestCode, resultCode, data);				
		}

		if(joyple.getUseGooglePlus()) {
			joyple.onActivityResult(getActivity(), AuthType.GOOGLE, requestCode, resultCode, data);
		}		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// The ids are read from fields that are assigned in onCreateView. The listener is only
		// attached there, so those fields are set before any click arrives.
		if(id == galvanoLoginConfirmBtn.getId()) {
			String email = accountText.getText().toString();
			String password = passwordText.getText().toString();
			attempGalvanoLogin(email, password);
		}else if(id == closeBtn.getId()) {
			hideSoftKeyboard(v);
			finish();
		}else if(id == findPasswordViewBtn.getId()) {
			// Both switches pass the same callback on, so a login finished in those screens still
			// reaches the original caller.
			switchFragment(this, JoyplePasswordFindFragment.newInstance(authorizationCallback));
		}else if(id == enrollViewBtn.getId()) {
			switchFragment(this, JoypleAccountEnrollFragment.newInstance(authorizationCallback));
		}else if(id == googleLoginLayout.getId()) {
			// The third-party flows start from the host activity. Their results return through
			// onActivityResult above, which hands them to the matching provider.
			AuthClient.getInstance(AuthType.GOOGLE.getLoginType()).thirdPartyLogin(getActivity(), Joyple.AUTH_LOGIN_TYPE, authorizationCallback);
		}else if(id == facebookLoginLayout.getId()) {
			AuthClient.getInstance(AuthType.FACEBOOK.getLoginType()).thirdPartyLogin(getActivity(), Joyple.AUTH_LOGIN_TYPE, authorizationCallback);
		}else if(id == emailLoginLayout.getId()) {
			// Toggle the e-mail login area and its indicator icons
			 if(emailLoginAreaLayout.getVisibility() == View.VISIBLE){
				 emailLoginAreaLayout.setVisibility(View.GONE);
				 emailAreaHide.setVisibility(View.VISIBLE);
				 emailAreaShow.setVisibility(View.GONE);
				 isShowEmailArea = false;
			 }else if(emailLoginAreaLayout.getVisibility() == View.GONE){
				 emailLoginAreaLayout.setVisibility(View.VISIBLE);
				 emailAreaHide.setVisibility(View.GONE);
				 emailAreaShow.setVisibility(View.VISIBLE);
				 isShowEmailArea = true;
			 }	 
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(TAG + " !!!!!!!!!!!!!!!!!!!!!!onCreate:::::::::::");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Logger.d(TAG + " !!!!!!!!!!!!!!!!!!!!!!onCreateView:::::::::::");

		loginAccountTopArea   =   (RelativeLayout) rootView.findViewById(JR.id("login_account_top_ly"));
		loginAccountContentArea   =   (RelativeLayout) rootView.findViewById(JR.id("login_account_content_ly"));
		
		closeBtn                    =   (RelativeLayout) rootView.findViewById(JR.id("login_account_close_btn"));
		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// Portrait gets side margins from margin_15 and landscape from margin_40. Any other
		// orientation value leaves the side margins at zero.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mParams.leftMargin = (int)this.getResources().getDimension(JR.dimen("margin_15"));
			mParams.rightMargin = (int)this.getResources().getDimension(JR.dimen("margin_15"));
		}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mParams.leftMargin = (int)this.getResources().getDimension(JR.dimen("margin_40"));
			mParams.rightMargin = (int)this.getResources().getDimension(JR.dimen("margin_40"));
		}
		// The content box is placed below the top area, offset by its own top margin, and fills
		// the rest of the width and height.
		mParams.addRule(RelativeLayout.BELOW, loginAccountTopArea.getId());
		mParams.topMargin = (int)getResources().getDimension(JR.dimen("login_account_content_top_margin"));
		loginAccountContentArea.setLayoutParams(mParams);
		accountText			=   (EditText) rootView.findViewById(JR.id("login_account_galvano_email_et"));
		passwordText		    =   (EditText) rootView.findViewById(JR.id("login_account_galvano_password_et"));
		accountErrText        =   (TextView) rootView.findViewById(JR.id("login_account_galvano_email_err_text"));
		passwordErrText    	=   (TextView) rootView.findViewById(JR.id("login_account_galvano_password_err_text"));
		galvanoLoginConfirmBtn =   (RelativeLayout) rootView.findViewById(JR.id("login_account_galvano_login_btn"));
		findPasswordViewBtn   =   (RelativeLayout) rootView.findViewById(JR.id("login_account_find_password_btn"));
		enrollViewBtn			 =   (RelativeLayout) rootView.findViewById(JR.id("login_account_enroll_btn"));

		closeBtn.setOnClickListener(this);
		galvanoLoginConfirmBtn.setOnClickListener(this);
		findPasswordViewBtn.setOnClickListener(this);
		enrollViewBtn.setOnClickListener(this);

		googleLoginLayout     =   (RelativeLayout) rootView.findViewById(JR.id("login_google_ly"));
		facebookLoginLayout     =   (RelativeLayout) rootView.findViewById(JR.id("login_facebook_ly"));
		emailLoginLayout       =   (RelativeLayout) rootView.findViewById(JR.id("login_email_ly"));
		emailLoginAreaLayout       =   (RelativeLayout) rootView.findViewById(JR.id("login_account_galvano_email_area_ly"));
		emailAreaHide 	  		=   (ImageView)rootView.findViewById(JR.id("login_email_area_hide_ib"));
		emailAreaShow  		=   (ImageView)rootView.findViewById(JR.id("login_email_area_visible_ib"));
		
		// The hidden buttons still get listeners below, but a GONE view receives no taps.
		if(!joyple.getUseFacebook()) {
			facebookLoginLayout.setVisibility(View.GONE);
		}

		if(!joyple.getUseGooglePlus()) {
			googleLoginLayout.setVisibility(View.GONE);
		}

		googleLoginLayout.setOnClickListener(this);
		facebookLoginLayout.setOnClickListener(this);
		emailLoginLayout.setOnClickListener(this);
		
		// Restores the fold state with the same three visibility settings that onClick applies, so
		// the icons match the area.
		if(isShowEmailArea){
			emailLoginAreaLayout.setVisibility(View.VISIBLE);
			emailAreaHide.setVisibility(View.GONE);
			emailAreaShow.setVisibility(View.VISIBLE);
		}else{
			emailLoginAreaLayout.setVisibility(View.GONE);
			emailAreaHide.setVisibility(View.VISIBLE);
			emailAreaShow.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * The checks run in a fixed order and stop at the first failure: empty e-mail, empty password,
	 * e-mail format, then password format. Each check that passes hides its error text. For
	 * example, a filled e-mail with an empty password hides the e-mail error, shows the
	 * empty-password message and focuses the password field, and the format checks do not run. A
	 * format failure also clears the field, while an empty field only shows the message.
	 */
	private void attempGalvanoLogin (String userId, String password){
		if(TextUtils.isEmpty(userId)) {
			accountErrText.setText(JR.string("errorui_common_emptyemail_label_title"));
			accountErrText.setVisibility(View.VISIBLE);
			accountText.requestFocus();
		}else{
			accountErrText.setVisibility(View.GONE);
			if(TextUtils.isEmpty(password)) {
				passwordErrText.setText(JR.string("errorui_common_emptypw_label_title"));
				passwordErrText.setVisibility(View.VISIBLE);
				passwordText.requestFocus();
			}else{
				passwordErrText.setVisibility(View.GONE);
				if(!JoypleUtil.isValidateEmailAddress(userId)) {
					accountText.setText("");
					accountText.requestFocus();
					accountErrText.setText(JR.string("errorui_common_invalidemail_label_title"));
					accountErrText.setVisibility(View.VISIBLE);
				}else{
					accountErrText.setVisibility(View.GONE);
					if(!JoypleUtil.isValidatePassword(password)) {
						passwordText.setText("");
						passwordText.requestFocus();
						passwordErrText.setText(JR.string("errorui_common_invalidpw_label_title"));
						passwordErrText.setVisibility(View.VISIBLE);

					}else{
						passwordErrText.setVisibility(View.GONE);
						requestGalvanoLoginAPI(userId,password);
					}
				}
			}			
		}
	}
	
	/**
	 * The request carries the JOYPLE login type, the e-mail as uid, the password, the device's mcc
	 * from DeviceUtilsManager, and device_collect_state set to 1.
	 */
	private void requestGalvanoLoginAPI(String email, String password) {
		String mcc = DeviceUtilsManager.getInstance().getMcc();
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(LOGIN_TYPE_PARAM_KEY, AuthType.JOYPLE.getLoginType());
		parameters.put(LOGIN_ID_PARAM_KEY, email);
		parameters.put(LOGIN_PW_PARAM_KEY, password);
		parameters.put(LOGIN_MCC_PARAM_KEY, mcc);
		parameters.put("device_collect_state", 1);
		
		joyple.authorize(parameters, new JoypleStatusCallback() {
			@Override
			public void callback(JoypleSession session, State state, JoypleException exception) {
				// With no exception and a state other than OPEN, the screen stays open, but the
				// state is still forwarded below.
				if(exception==null){
					if(state == State.OPEN){
						finish();
					}
				}else{
					initAccountField();					
					// The dialog is keyed by the error code that the server error reports.
					JoypleAPIError errorObj = exception.getAPIError();
					new AsyncErrorDialog(activity).show(errorObj.getErrorCode());
				}
				// Runs in every branch, after the local handling, so the caller sees the same
				// session, state and exception that this callback received.
				authorizationCallback.callback(session, state, exception);
			}
		});
	}
	
	/**
	 * Runs on an authorize failure, so the user types both values again.
	 */
	private void initAccountField() {
		accountText.setText("");
		passwordText.setText("");
	}
	
	/**
	 * newInstance sets this; a rebuilt fragment takes the host's in onActivityCreated.
	 */
	private void setStatusCallback(JoypleStatusCallback statusCallback){
		this.authorizationCallback = statusCallback;
	}
}
