/*
 * Shows and edits an account's email address, sends a verification email and changes the password,
 * all inside one fragment that swaps between display and edit states. An argument string carrying
 * the email and its verification state is parsed into the views, and onClick routes each button to
 * a local validation step or a server call. Email edits toggle on isEmailSave, with preEmailInfo
 * holding the last saved address so that an unchanged entry skips the network. A password change
 * is a chain of two requests: the current password is checked first, and only on success is the
 * new one sent.
 */
package com.galvano.platform.account.ui.view.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleUtil;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleEmailSetupFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * View references filled by initialLayout from the inflated rootView; they point at the newest
	 * view and are usable only after onCreateView has run.
	 */
	private RelativeLayout closeBtn;
	private RelativeLayout backBtn;
	private RelativeLayout sendAuthEmailBtn;
	private RelativeLayout emailConfirmBtn;
	private RelativeLayout pwChangeBtn;
	private RelativeLayout savePwBtn;
	private RelativeLayout contentLayout;
	private RelativeLayout emailLayout;
	private RelativeLayout emailTextLayout;
	private RelativeLayout authYetLayout;
	private RelativeLayout authEmailArea;
	private RelativeLayout pwEditArea;
	private RelativeLayout pwChangeGuideLayout;
	private RelativeLayout pwChnageCautionLayout;
	private RelativeLayout pwChangeLayout;
	private TextView authStateTextView;
	private TextView emailTextView;
	private TextView emailSaveErrText;
	private TextView emailConfirmText;
	private TextView nowPwErrText;
	private TextView newPwErrText;
	private TextView newPwConfirmErrText;
	private EditText emailEditText;
	private EditText nowPwEditText;
	private EditText newPwEditText;
	private EditText newPwConfirmEditText;

	private String preEmailInfo; 	// 메일 비교용, 이전 이메일.
	private boolean isEmailSave;	// 저장 버튼일때 true, 변경 버튼일때 false값 가지게 함.
	/**
	 * Raw "DATA" argument kept so a recreated view can be filled again without rereading the
	 * arguments.
	 */
	private String moveInfo;


	/**
	 * fragmentType and layoutId are inherited fields, set here before any lifecycle call reaches
	 * the base class.
	 */
	public JoypleEmailSetupFragment() {
		fragmentType = FragmentType.EMAIL_SETUP_FRAGMENT;
		layoutId = JR.layout("galvano_email_setup");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before initialLayout, because rootView is read right after this call.
		super.onCreateView(inflater, container, savedInstanceState);
		initialLayout(rootView);
		// 이미 받은 데이터가 있으면 새로 만든 뷰에도 다시 적용
		if(null != moveInfo) setDataView(moveInfo);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requires the fragment to be created with arguments holding a "DATA" string; a missing
		// bundle or key leaves nothing for setDataView to split.
		moveInfo = this.getArguments().getString("DATA");
		setDataView(moveInfo);
	}

	/**
	 * Binds every view, then replaces the XML layout params of the email row, its error text and
	 * the password area with ones built in code, so margins follow the current orientation.
	 */
	private void initialLayout(View view) {
		closeBtn = (RelativeLayout) view.findViewById(JR.id("email_setup_close_btn"));
		backBtn = (RelativeLayout) view.findViewById(JR.id("email_setup_back_btn"));
		contentLayout = (RelativeLayout) view.findViewById(JR.id("profile_email_setup_content_ly"));
		emailLayout = (RelativeLayout) view.findViewById(JR.id("email_setup_email_edit_ly"));
		emailTextLayout = (RelativeLayout) view.findViewById(JR.id("email_setup_email_ly"));
		emailTextView = (TextView) view.findViewById(JR.id("email_setup_email_tv"));
		emailEditText = (EditText) view.findViewById(JR.id("profile_email_setup_email_et"));
		emailSaveErrText = (TextView) view.findViewById(JR.id("email_setup_email_err_text"));
		emailConfirmBtn = (RelativeLayout) view.findViewById(JR.id("email_setup_email_edit_btn"));
		emailConfirmText = (TextView) view.findViewById(JR.id("email_setup_email_edit_btn_tv"));
		authEmailArea = (RelativeLayout) view.findViewById(JR.id("email_setup_email_auth_ly"));
		authStateTextView = (TextView) view.findViewById(JR.id("email_setup_email_auth_state_tv"));
		authYetLayout = (RelativeLayout) view.findViewById(JR.id("email_setup_email_auth_state_yet_ly"));
		sendAuthEmailBtn = (RelativeLayout) view.findViewById(JR.id("email_setup_email_auth_email_send_btn"));

		pwEditArea = (RelativeLayout) view.findViewById(JR.id("email_setup_password_edit_ly"));
		pwChangeGuideLayout = (RelativeLayout) view.findViewById(JR.id("email_setup_password_edit_state_ly"));
		pwChnageCautionLayout = (RelativeLayout) view.findViewById(JR.id("email_setup_password_edit_caution_ly"));
		pwChangeLayout = (RelativeLayout) view.findViewById(JR.id("email_setup_password_save_state_ly"));
		pwChangeBtn = (RelativeLayout) view.findViewById(JR.id("email_setup_password_edit_btn"));
		nowPwEditText = (EditText) view.findViewById(JR.id("email_setup_password_now_et"));
		nowPwErrText = (TextView) view.findViewById(JR.id("email_setup_password_now_err_text"));
		newPwEditText = (EditText) view.findViewById(JR.id("email_setup_password_new_et"));
		newPwErrText = (TextView) view.findViewById(JR.id("email_setup_password_new_err_text"));
		newPwConfirmEditText = (EditText) view.findViewById(JR.id("email_setup_password_new_confirm_et"));
		newPwConfirmErrText = (TextView) view.findViewById(JR.id("email_setup_password_new_confirm_err_text"));
		savePwBtn = (RelativeLayout) view.findViewById(JR.id("email_setup_password_new_save_btn"));

		// The email row gets a fixed component height plus a top margin, and the error text and
		// password area are anchored below their neighbours by id, since the new params drop any
		// rules set in XML.
		RelativeLayout.LayoutParams emailTvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int)getResources().getDimension(JR.dimen("base_component_height")));
		emailTvParams.topMargin = (int)getResources().getDimension(JR.dimen("base_top_bottom_margin"));
		RelativeLayout.LayoutParams emailTvErrParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		emailTvErrParams.topMargin = (int)getResources().getDimension(JR.dimen("small_padding"));
		emailTvErrParams.addRule(RelativeLayout.BELOW, emailLayout.getId());
		RelativeLayout.LayoutParams pwParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pwParams.addRule(RelativeLayout.BELOW, authEmailArea.getId());

		// Only portrait and landscape are handled; any other orientation value leaves the side
		// margins at zero and the paddings as inflated.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			emailTvParams.leftMargin = (int)getResources().getDimension(JR.dimen("base_left_right_margin"));
			emailTvParams.rightMargin = (int)getResources().getDimension(JR.dimen("base_left_right_margin"));
			emailTvErrParams.leftMargin = (int)getResources().getDimension(JR.dimen("base_left_right_margin"));
			emailTvErrParams.rightMargin = (int)getResources().getDimension(JR.dimen("base_left_right_margin"));
			authEmailArea.setPadding((int)getResources().getDimension(JR.dimen("base_left_right_margin"))
					, (int)getResources().getDimension(JR.dimen("email_setup_email_top_bottom_margin"))
					, (int)getResources().getDimension(JR.dimen("base_left_right_margin"))
					, (int)getResources().getDimension(JR.dimen("email_setup_email_top_bottom_margin")));
		}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			emailTvParams.leftMargin = (int)getResources().getDimension(JR.dimen("land_left_right_margin"));
			emailTvParams.rightMargin = (int)getResources().getDimension(JR.dimen("land_left_right_margin"));
			emailTvErrParams.leftMargin = (int)getResources().getDimension(JR.dimen("land_left_right_margin"));
			emailTvErrParams.rightMargin = (int)getResources().getDimension(JR.dimen("land_left_right_margin"));

			authEmailArea.setPadding((int)getResources().getDimension(JR.dimen("land_left_right_margin"))
					, (int)getResources().getDimension(JR.dimen("email_setup_email_top_bottom_margin"))
					, (int)getResources().getDimension(JR.dimen("land_left_right_margin"))
					, (int)getResources().getDimension(JR.dimen("email_setup_email_top_bottom_margin")));

			// Landscape alone pads the password guide, caution and save blocks; in portrait they
			// keep their XML padding.
			pwChangeGuideLayout.setPadding((int)getResources().getDimension(JR.dimen("margin_30"))
					, 0 
					, (int)getResources().getDimension(JR.dimen("margin_30"))
					, 0);
			pwChnageCautionLayout.setPadding((int)getResources().getDimension(JR.dimen("land_left_right_margin"))
					, (int)getResources().getDimension(JR.dimen("email_setup_email_top_bottom_margin"))
					, (int)getResources().getDimension(JR.dimen("land_left_right_margin"))
					, (int)getResources().getDimension(JR.dimen("email_setup_email_top_bottom_margin")));
			pwChangeLayout.setPadding((int)getResources().getDimension(JR.dimen("margin_30"))
					, 0 
					, (int)getResources().getDimension(JR.dimen("margin_30"))
					, 0);
		}
		emailLayout.setLayoutParams(emailTvParams);
		emailSaveErrText.setLayoutParams(emailTvErrParams);
		pwEditArea.setLayoutParams(pwParams);

		// contentLayout is registered only so a tap on the background reaches onClick, which hides
		// the keyboard; no branch there matches its id.
		closeBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		contentLayout.setOnClickListener(this);
		emailConfirmBtn.setOnClickListener(this);
		sendAuthEmailBtn.setOnClickListener(this);
		pwChangeBtn.setOnClickListener(this);
		savePwBtn.setOnClickListener(this);

		// A freshly built view always starts in display mode, so the toggle is reset even if the
		// old view was left in edit mode.
		isEmailSave = false;
	}

	private void setDataView(String data) {
		String[] split = data.split("[|]");		// 오류시 if문에 걸려서 따로 처리 없음.
		if(split.length == 3) {
			preEmailInfo = split[0];
			emailTextView.setText(preEmailInfo);
			emailEditText.setText(preEmailInfo);
			// The middle part must parse as an int; states other than 0 or 1 leave the auth label
			// as inflated.
			int state = Integer.parseInt(split[1]);
			if(state == 0){
				authStateTextView.setText(JR.string("ui_settingemail_beforeauth_label_title"));
				authStateTextView.setTextColor(getResources().getColor(JR.color("ExplainTextGray")));
				authYetLayout.setVisibility(View.VISIBLE);
			}else if(state == 1){
				authStateTextView.setText(JR.string("ui_settingemail_auth_label_title"));
				authStateTextView.setTextColor(getResources().getColor(JR.color("PointOrange")));
				authYetLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Every click hides the keyboard first, then the clicked view's id is compared with each
	 * button's id in turn; at most one branch runs.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		hideSoftKeyboard(view);

		if(id == emailConfirmBtn.getId()){
			// Two-step button: the first press turns the read-only text into an editable field and
			// relabels the button Save, and the second press validates and submits.
			if(isEmailSave){
				// 이메일 등록 및 변경시  EMAIL_CHANGE_URI api url 로 변경 서버 전송
				emailSaveErrText.setVisibility(View.GONE);
				emailVaildationCheck();
			} else {
				// 이메일 변경 버튼 클릭시
				emailTextLayout.setBackgroundResource(JR.drawable("galvano_input_box"));
				emailEditText.setVisibility(View.VISIBLE);
				// Puts the cursor at the end of the current address so the user can edit it
				// straight away.
				emailEditText.setSelection(emailTextView.getText().toString().length());
				emailTextView.setVisibility(View.GONE);
				emailConfirmText.setText(JR.string("ui_common_save_btn_title"));
				isEmailSave = true;
				showSoftkeyboard(emailEditText);
			}
		}else if(id == sendAuthEmailBtn.getId()){
			// The progress indicator is hidden by callAuthEmailSendAPI's callbacks, on success and
			// on error alike.
			showProgress();
			callAuthEmailSendAPI();
		}else if(id == pwChangeBtn.getId()) {
			pwChangeGuideLayout.setVisibility(View.GONE);
			pwChnageCautionLayout.setVisibility(View.GONE);
			// Only reveals the three password fields; nothing is sent until savePwBtn is pressed.
			pwChangeLayout.setVisibility(View.VISIBLE);
		}else if(id == savePwBtn.getId()) {
			// 비밀번호 변경 저장 버튼 클릭시
			nowPwErrText.setVisibility(View.GONE);
			newPwErrText.setVisibility(View.GONE);
			newPwConfirmErrText.setVisibility(View.GONE);
			pwVaildationCheck();
		}else if(id == closeBtn.getId()) {
			getActivity().finish();
		}else if(id == backBtn.getId()) {
			back();
		}
	}

	/**
	 * Posts the new address, then reloads the profile; the caller has already shown progress, and
	 * it is hidden as soon as the post answers.
	 */
	private void callEmailChangeAPI(final String newEmail) {
		JoypleAppRequest request = new JoypleAppRequest(JoypleApp.EMAIL_CHANGE_URI);
		request.addParameter("email", newEmail);
		request.setRequestType(Request.RequestType.API);
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				hideProgress();
				// Updated before the profile reload so a later save of the same text is seen as
				// unchanged even if the reload fails.
				preEmailInfo = newEmail;
				// Both reload outcomes return the row to display mode with the new address, so the
				// screen shows the saved email whether or not the refresh succeeds.
				Profile.requestProfileUserInfoServices(new JoypleEventReceiver() {

					@Override
					public void onSuccessEvent(JoypleEvent event, JSONObject object) {
						emailEditText.setVisibility(View.GONE);
						emailTextView.setText(newEmail);
						emailTextView.setVisibility(View.VISIBLE);
						emailTextLayout.setBackgroundResource(JR.drawable("galvano_disable_input_box"));
						emailConfirmText.setText(JR.string("ui_settingemail_change_btn_title"));
						isEmailSave = false;
					}

					@Override
					public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage, int httpStatus) {
						emailEditText.setVisibility(View.GONE);
						emailTextView.setText(newEmail);
						emailTextView.setVisibility(View.VISIBLE);
						emailTextLayout.setBackgroundResource(JR.drawable("galvano_disable_input_box"));
						emailConfirmText.setText(JR.string("ui_settingemail_change_btn_title"));
						isEmailSave = false;
					}
				});

			}

			@Override
			public void onError(Response response) {
				hideProgress();
				emailEditText.requestFocus();
				showSoftkeyboard(emailEditText);		
				
				JoypleAPIError error = response.getAPIError();
				// Codes -113 and -137 show an inline message under the field; every other code
				// opens a generic error dialog instead.
				if(error.getErrorCode() == -113 || error.getErrorCode() == -137) {
					emailSaveErrText.setText(JR.string("errorui_common_duplemail_label_title"));
					emailSaveErrText.setVisibility(View.VISIBLE);
				} else {
					new AsyncErrorDialog(getActivity(), JR.string("ui_main_default_error")).show();
				}
				Logger.i(TAG + "callEmailChangeAPI() - onException:%s", error.getErrorType());
			}
		});
	}

	/**
	 * Plain GET with no parameters; AsyncErrorDialog is used here as a general message box, for
	 * the sent confirmation as well as for failures.
	 */
	private void callAuthEmailSendAPI() {
		JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.AUTH_EMAIL_SEND_URI);
		request.setRequestType(Request.RequestType.API);
		request.get(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				hideProgress();
				new AsyncErrorDialog(JoypleEmailSetupFragment.this.getActivity(), JR.string("alert_settingemail_sendmail_label_title")).show();
			}

			@Override
			public void onError(Response response) {
				hideProgress();

				JoypleAPIError error = response.getAPIError();
				// Only -115 gets its own dialog text; any other code falls back to the generic
				// error message.
				if(error.getErrorCode() == -115)
					new AsyncErrorDialog(JoypleEmailSetupFragment.this.getActivity(), 
							JR.string("errorui_findpw_notexist_label_title")).show();
				else
					new AsyncErrorDialog(getActivity(), JR.string("ui_main_default_error")).show();			
				Logger.i(TAG + "callAuthEmailSendAPI() - onException:%s", error.getErrorType());
			}
		});
	}

	/**
	 * First link of the password chain: progress shown by pwVaildationCheck stays visible on
	 * success, because hiding it is left to callPasswordChangeAPI.
	 */
	private void callNowPasswordConfirmAPI(String nowPw, final String newPw) {
		JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.PASSWORD_CHECK_URI);
		request.addParameter("pw", nowPw);
		request.setRequestType(Request.RequestType.API);
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				// Runs only after the server accepts the current password, so the new password is
				// never sent with a wrong current one.
				callPasswordChangeAPI(newPw);
			}

			@Override
			public void onError(Response response) {
				hideProgress();
				JoypleAPIError error = response.getAPIError();
				// The rejected current password is cleared and refocused; code -114 gets its own
				// inline text and every other code shows the generic text in the same spot.
				nowPwEditText.setText("");
				nowPwEditText.requestFocus();
				if(error.getErrorCode() == -114) {
					nowPwErrText.setText(JR.string("errorui_login_differpw_label_title"));
					nowPwErrText.setVisibility(View.VISIBLE);
				} else {
					nowPwErrText.setText(JR.string("ui_main_default_error"));
					nowPwErrText.setVisibility(View.VISIBLE);
				}
				Logger.i(TAG + "callNowPasswordConfirmAPI() - onException:%s", error.getErrorType());		
			}
		});		
	}

	/**
	 * On success the host activity is closed with the password-changed result code, so the caller
	 * learns the outcome from the result rather than from this screen.
	 */
	private void callPasswordChangeAPI(String pw) {
		JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.PASSWORD_CHANGE_URI);
		request.addParameter("pw", pw);
		request.setRequestType(Request.RequestType.API);
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				hideProgress();
				activity.setResult(JoypleActivityHelper.JOYPLE_PROFILE_EMAIL_PASSWORD_CHANGED);
				activity.finish();
			}

			@Override
			public void onError(Response response) {
				hideProgress();

				// Both new-password fields are emptied on any error so they cannot be left
				// mismatched, while the current password is kept.
				newPwEditText.setText("");
				newPwConfirmEditText.setText("");
				newPwEditText.requestFocus();

				JoypleAPIError error = response.getAPIError();
				// Code -124 marks the new password inline; other codes open a generic dialog.
				if(error.getErrorCode() == -124) {
					newPwErrText.setText(JR.string("errorui_common_invalidpw_label_title"));
					newPwErrText.setVisibility(View.VISIBLE);
				} else {
					new AsyncErrorDialog(getActivity(), JR.string("ui_main_default_error")).show();
				}
				Logger.i(TAG + "callEmailChangeAPI() - onException:%s", error.getErrorType());
			}
		});
	}

	private void emailVaildationCheck() {
		// 이메일 변경 검사
		String email = emailEditText.getText().toString();	
		if(email.equals(preEmailInfo)) {
			// 기존의 이메일과 비교시 같은 이메일이면 이메일 변경 버튼 모양으로 바꿈
			emailEditText.setVisibility(View.GONE);
			emailTextView.setVisibility(View.VISIBLE);
			emailTextLayout.setBackgroundResource(JR.drawable("galvano_disable_input_box"));
			emailConfirmText.setText(JR.string("ui_settingemail_change_btn_title"));
			isEmailSave = false;
		}else if(email.equals("")) {
			emailEditText.requestFocus();
			emailSaveErrText.setText(JR.string("errorui_common_emptyemail_label_title"));
			emailSaveErrText.setVisibility(View.VISIBLE);
		}else if(!JoypleUtil.isValidateEmailAddress(email)) {
			emailEditText.setText("");
			emailEditText.requestFocus();
			emailSaveErrText.setText(JR.string("errorui_common_invalidemail_label_title"));
			emailSaveErrText.setVisibility(View.VISIBLE);
		}else {
			// 모두 통과후 이메일 등록 및 변경시  EMAIL_CHANGE_URI api url 로 변경 서버 전송
			showProgress();
			callEmailChangeAPI(email);
		}
	}

	/**
	 * Stops at the first failing check: every field is tested for emptiness in screen order, then
	 * each for format, then the two new entries are compared. Example: current "abc" and new ""
	 * reports only the empty new field, even if "abc" would fail the format test.
	 */
	private void pwVaildationCheck() {
		// 비밀번호 변경 검사
		String nowPw = nowPwEditText.getText().toString();
		String newPw = newPwEditText.getText().toString();
		String newPwConf = newPwConfirmEditText.getText().toString();

		if("".equals(nowPw)) {
			nowPwEditText.requestFocus();
			nowPwErrText.setVisibility(View.VISIBLE);
			nowPwErrText.setText(JR.string("errorui_common_emptypw_label_title"));
		}else if("".equals(newPw)) {
			newPwEditText.requestFocus();
			newPwErrText.setVisibility(View.VISIBLE);
			newPwErrText.setText(JR.string("errorui_common_emptypw_label_title"));
		}else if("".equals(newPwConf)) {
			newPwConfirmEditText.requestFocus();
			newPwConfirmErrText.setVisibility(View.VISIBLE);
			newPwConfirmErrText.setText(JR.string("errorui_common_emptypw_label_title"));
		} else  if(!JoypleUtil.isValidatePassword(nowPw)) {
			nowPwEditText.setText("");
			nowPwEditText.requestFocus();
			nowPwErrText.setVisibility(View.VISIBLE);
			nowPwErrText.setText(JR.string("errorui_common_invalidpw_label_title"));
		}else if(!JoypleUtil.isValidatePassword(newPw)) {
			newPwEditText.setText("");
			newPwEditText.requestFocus();
			newPwErrText.setVisibility(View.VISIBLE);
			newPwErrText.setText(JR.string("errorui_common_invalidpw_label_title"));
		}else if(!JoypleUtil.isValidatePassword(newPwConf)) {
			newPwConfirmEditText.setText("");
			newPwConfirmEditText.requestFocus();
			newPwConfirmErrText.setVisibility(View.VISIBLE);
			newPwConfirmErrText.setText(JR.string("errorui_common_invalidpw_label_title"));
		}else if(!newPw.equals(newPwConf)) {
			newPwConfirmEditText.setText("");
			newPwConfirmEditText.requestFocus();
			newPwConfirmErrText.setVisibility(View.VISIBLE);
			newPwConfirmErrText.setText(JR.string("errorui_login_differpw_label_title"));
		}else {
			// 모두 통과 후 기존 비밀번호 일치여부 서버 전송
			showProgress();
			// Only the current password is checked here; newPw is carried through to the change
			// request sent after it succeeds.
			callNowPasswordConfirmAPI(nowPw, newPw);
		}
	}
}
