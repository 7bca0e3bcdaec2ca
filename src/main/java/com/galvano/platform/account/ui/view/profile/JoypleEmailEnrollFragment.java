/*
 * A sign-up screen that creates an e-mail account. initialLayout binds the three input fields,
 * their error labels and the buttons, and onClick routes taps on enroll, back and close.
 * vaildAccount checks the fields in a fixed order and, if all pass, callJoinAPI posts the e-mail,
 * password and device MCC. After a successful post, the profile info is requested, and either
 * outcome leads to GalvanoAddInfoFragment or JoypleEmailSetupFragment, chosen by the birth value
 * read from the "DATA" argument. A duplicate address is flagged under the e-mail field, and any
 * other error clears the form and shows a dialog.
 */
package com.galvano.platform.account.ui.view.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.JR;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.JoypleSession.JoypleStatusCallback;
import com.galvano.platform.account.core.JoypleUtil;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request.RequestType;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleEmailEnrollFragment extends BaseFragment implements OnClickListener
{
	/**
	 * Sent as the last pipe-separated field of the data handed to the next fragment, naming this
	 * screen as the sender.
	 */
	private final static String	PRE_FRAGMENT_NAME		= "JoypleEmailEnrollFragment";

	/**
	 * The value 0 goes into the outgoing data: twice on the add-info route and once on the setup
	 * route.
	 */
	private final static int	AUTH_EMAIL_NOT_CERT		= 0;

	private RelativeLayout		closeBtn;
	private RelativeLayout		backBtn;
	private RelativeLayout		enrollBtn;
	private EditText			emailText;
	private EditText			passwordText;
	private EditText			passwordRepectText;

	private TextView			emailErrText;
	private TextView			passwordErrText;
	private TextView			passwordRepectErrText;
	private ScrollView			enrollContentScrollView;
	private RelativeLayout		enrollContentRelativeLayout;

	/**
	 * Read from the "DATA" argument in onActivityCreated; null or the text "null" selects the
	 * add-info route after sign-up.
	 */
	private String				birthVaule;

	public JoypleEmailEnrollFragment()
	{
		super();
		this.fragmentType = FragmentType.EMAIL_ENROLL_FRAGMENT;
		this.layoutId = JR.layout("galvano_email_enroll");
	}

	public static JoypleEmailEnrollFragment newInstance(JoypleStatusCallback callback)
	{
		JoypleEmailEnrollFragment instance = new JoypleEmailEnrollFragment();
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// initialLayout reads rootView, so it runs only after the base class onCreateView call.
		initialLayout(rootView);

		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// getArguments() must return a bundle here, or the next line throws; the caller is
		// expected to supply the "DATA" string.
		Bundle mArgs = getArguments();
		birthVaule = mArgs.getString("DATA");

		// Focusing the e-mail field and raising the keyboard lets the user type as soon as the
		// screen appears.
		emailText.requestFocus();
		showSoftkeyboard(emailText);
	}

	private void initialLayout(View view)
	{
		closeBtn = (RelativeLayout) view.findViewById(JR.id("account_enroll_close_btn"));
		backBtn = (RelativeLayout) view.findViewById(JR.id("account_enroll_back_btn"));
		emailText = (EditText) rootView.findViewById(JR.id("account_enroll_email_et"));
		// NEXT moves on to the following field and DONE ends on the repeat field; NO_EXTRACT_UI
		// stops the keyboard taking over the screen in landscape.
		emailText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		passwordText = (EditText) rootView.findViewById(JR.id("account_enroll_password_et"));
		passwordText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		passwordRepectText = (EditText) rootView.findViewById(JR.id("account_enroll_password_repeat_et"));
		passwordRepectText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		emailErrText = (TextView) rootView.findViewById(JR.id("account_enroll_email_err_text"));
		passwordErrText = (TextView) rootView.findViewById(JR.id("account_enroll_password_err_text"));
		passwordRepectErrText = (TextView) rootView.findViewById(JR.id("account_enroll_password_repeat_err_text"));
		enrollBtn = (RelativeLayout) rootView.findViewById(JR.id("account_enroll_next_confirm_ly"));
		enrollContentScrollView = (ScrollView) rootView.findViewById(JR.id("account_enroll_content_sv"));
		enrollContentRelativeLayout = (RelativeLayout) rootView.findViewById(JR.id("account_enroll_input_ly"));

		// The side margins depend on orientation, using margin_20 in portrait and margin_50 in
		// landscape; any other orientation value leaves only the top margin set.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) getResources().getDimension(JR.dimen("account_enroll_content_top_margin"));

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			params.rightMargin = (int) getResources().getDimension(JR.dimen("margin_20"));
			params.leftMargin = (int) getResources().getDimension(JR.dimen("margin_20"));
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			params.rightMargin = (int) getResources().getDimension(JR.dimen("margin_50"));
			params.leftMargin = (int) getResources().getDimension(JR.dimen("margin_50"));
		}

		enrollContentRelativeLayout.setLayoutParams(params);

		closeBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		// The scroll view listens for clicks so that a tap outside the fields hides the keyboard;
		// its id matches no branch in onClick, so nothing else happens.
		enrollContentScrollView.setOnClickListener(this);
		enrollBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();

		// The keyboard is hidden on every handled tap, before the id is checked.
		hideSoftKeyboard(view);

		if (id == enrollBtn.getId())
		{
			vaildAccount(emailText.getText().toString(), passwordText.getText().toString(), passwordRepectText.getText().toString());
		}
		else if (id == backBtn.getId())
		{
			back();
		}
		else if (id == closeBtn.getId())
		{
			this.getActivity().finish();
		}
	}

	/**
	 * The checks run in this order: empty e-mail, empty password, empty repeat, e-mail format,
	 * password rule, then match. Each failure shows one message, focuses its field and returns,
	 * and each passed check hides its label. For example, a valid e-mail and password with a
	 * different repeat reach only the final check, which clears the repeat field.
	 */
	private void vaildAccount(String email, String password, String passwordRepect)
	{
		if (TextUtils.isEmpty(email))
		{
			emailErrText.setText(JR.string("errorui_common_emptyemail_label_title"));
			emailErrText.setVisibility(View.VISIBLE);
			emailText.requestFocus();
			return;
		}
		else
			emailErrText.setVisibility(View.GONE);

		if (TextUtils.isEmpty(password))
		{
			passwordErrText.setText(JR.string("errorui_common_emptypw_label_title"));
			passwordErrText.setVisibility(View.VISIBLE);
			passwordText.requestFocus();
			return;
		}
		else
			passwordErrText.setVisibility(View.GONE);

		if (TextUtils.isEmpty(passwordRepect))
		{
			// An empty repeat field gets the "different password" message, not an empty-field one.
			passwordRepectErrText.setText(JR.string("errorui_login_differpw_label_title"));
			passwordRepectErrText.setVisibility(View.VISIBLE);
			passwordRepectText.requestFocus();
			return;
		}
		else
			passwordRepectErrText.setVisibility(View.GONE);

		if (!JoypleUtil.isValidateEmailAddress(email))
		{
			emailErrText.setText(JR.string("errorui_common_invalidemail_label_title"));
			emailErrText.setVisibility(View.VISIBLE);
			emailText.requestFocus();
			showSoftkeyboard(emailText);
			return;
		}
		else
			emailErrText.setVisibility(View.GONE);

		if (!JoypleUtil.isValidatePassword(password))
		{
			// Both password fields are cleared, so the repeat must be typed again to match the new
			// password.
			passwordText.setText("");
			passwordRepectText.setText("");
			passwordText.requestFocus();
			passwordErrText.setText(JR.string("errorui_common_invalidpw_label_title"));
			passwordErrText.setVisibility(View.VISIBLE);
			return;
		}
		else
			passwordErrText.setVisibility(View.GONE);

		if (!password.equals(passwordRepect))
		{
			passwordRepectText.setText("");
			passwordRepectText.requestFocus();
			passwordRepectErrText.setText(JR.string("errorui_login_differpw_label_title"));
			passwordRepectErrText.setVisibility(View.VISIBLE);
			return;
		}
		else
			passwordRepectErrText.setVisibility(View.GONE);

		// The progress indicator shown here is hidden in both onComplete and onError.
		showProgress();
		callJoinAPI(email, password);
	}

	private void callJoinAPI(final String userEmail, String password)
	{
		JoypleAppRequest mailAddRequest = new JoypleAppRequest(GalvanoAccounts.EMAIL_ADD_URI);
		mailAddRequest.addParameter("mcc", DeviceUtilsManager.getInstance().getMcc());
		mailAddRequest.addParameter("email", userEmail);
		mailAddRequest.addParameter("pw", password);
		// device_collect_state is always sent as 1.
		mailAddRequest.addParameter("device_collect_state", 1);

		mailAddRequest.setRequestType(RequestType.API);
		mailAddRequest.post(new JoypleAppResponse()
		{
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException
			{
				// Progress is hidden before the profile lookup starts, so no indicator shows while
				// it runs.
				hideProgress();

				Profile.requestProfileUserInfoServices(new JoypleEventReceiver()
				{
					@Override
					public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorType, int httpStatus)
					{
						// Navigation does not depend on the profile lookup: this branch and the
						// one in onSuccessEvent are identical. Both a null birthVaule and the
						// literal text "null" count as having no birth value and lead to
						// GalvanoAddInfoFragment.
						if (birthVaule == null || birthVaule.equals("null"))
						{
							fragmentAware.fragmentDataMove(JoypleEmailEnrollFragment.this, new GalvanoAddInfoFragment(), 
									"null|" + AUTH_EMAIL_NOT_CERT + "|" + userEmail + "|" + AUTH_EMAIL_NOT_CERT + "|" + PRE_FRAGMENT_NAME);
						}
						else
						{
							fragmentAware.fragmentDataMove(JoypleEmailEnrollFragment.this, new JoypleEmailSetupFragment(),
									userEmail + "|" + AUTH_EMAIL_NOT_CERT + "|" + PRE_FRAGMENT_NAME);
						}
					}

					@Override
					public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject jsonObject)
					{
						if (birthVaule == null || birthVaule.equals("null"))
						{
							fragmentAware.fragmentDataMove(JoypleEmailEnrollFragment.this, new GalvanoAddInfoFragment(), 
									"null|" + AUTH_EMAIL_NOT_CERT + "|" + userEmail + "|" + AUTH_EMAIL_NOT_CERT + "|" + PRE_FRAGMENT_NAME);
						}
						else
						{
							fragmentAware.fragmentDataMove(JoypleEmailEnrollFragment.this, new JoypleEmailSetupFragment(),
									userEmail + "|" + AUTH_EMAIL_NOT_CERT + "|" + PRE_FRAGMENT_NAME);
						}
					}
				});
			}

			@Override
			public void onError(Response response)
			{
				hideProgress();
				
				JoypleAPIError error = response.getAPIError();
				
				// -113: the e-mail address is already registered
				if(error.getErrorCode() == -113)
				{
					emailErrText.setText(JR.string("errorui_common_duplemail_label_title"));
					emailErrText.setVisibility(View.VISIBLE);
					emailText.requestFocus();
					showSoftkeyboard(emailText);
				}	
				else
				{	
					// Any other error wipes all three fields and returns focus to the e-mail field
					// before the dialog opens.
					initEnrollField();
					new AsyncErrorDialog(getActivity(), JR.string("alert_enroll_unknown_label_title")).show();
				}
				
				// Every error is logged, including the duplicate-address case.
				Logger.i(TAG + "callJoinAPI() - onException:%s", error.getErrorType());
			}		
		});
	}

	/**
	 * Clears the three inputs and gives focus and the keyboard back to the e-mail field; the error
	 * labels keep their current visibility.
	 */
	private void initEnrollField()
	{
		emailText.setText("");
		passwordText.setText("");
		passwordRepectText.setText("");
		emailText.requestFocus();
		showSoftkeyboard(emailText);
	}
}
