/*
 * Runs a three-step sign-up screen inside one fragment: an email and password form, an optional
 * birth date and gender form, and a completion panel, each a scroll view that is shown or hidden.
 * The flags isBaseInfoWrite and isEnrollComplete record the current step, and onCreateView
 * rebuilds panel visibility from them, so a view recreated for the same fragment instance shows
 * the same step. The Next button runs vaildAccount, which checks the fields and calls callJoinAPI,
 * and a JOIN result there moves to the second form. The enroll button then either skips straight
 * to completion or posts the extra fields through callAdditionalChangeAPI, and the game start
 * button reports the session state to the external callback and to authorizationCallback. The
 * nested DatePickerFragment hands the chosen date back only through the static fields birthText
 * and callBirthValue.
 */
package com.galvano.platform.account.ui.view.accounts;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.JR;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.JoypleUtil;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.internal.MessageUtils;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.JoypleActivity;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleAccountEnrollFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Marks a birth date as not supplied. A birth value equal to it makes the enroll button skip
     * the request when no gender is chosen either, and keeps callAdditionalChangeAPI from sending
     * "birthday".
     */
    private static final int ADD_USER_INFO_DISUSE = 0;
    private RelativeLayout accountEnrollTopArae;
    private RelativeLayout closeBtn;
    private TextView titleText;
    private EditText emailText;
    private EditText passwordText;
    private EditText passwordRepectText;

    private TextView emailErrText;
    private TextView passwordErrText;
    private TextView passwordRepectErrText;
    private RelativeLayout nextInfoBtn;
    private ScrollView enrollContentScrollView;
    private RelativeLayout enrollContentRelativeLayout;

    private TextView addInfoTitleText;

    private RelativeLayout birthDatePickerBtn;
    /**
     * Static so DatePickerFragment can write the chosen date into it. Only the most recently
     * created view is reachable through it, until that view is destroyed.
     */
    public static TextView birthText;
    private TextView birthDateErrText;
    private RelativeLayout menRadio;
    private RelativeLayout womenRadio;
    private RelativeLayout enrollBtn;
    private ScrollView enrollAddContentScrollView;
    private RelativeLayout enrollAddContentRelativeLayout;

    private ScrollView completeContentLayout;
    private RelativeLayout gameStartBtn;

    /**
     * isEnrollComplete wins over isBaseInfoWrite: if neither is set the first form shows, if only
     * isBaseInfoWrite is set the add-info form shows, and if isEnrollComplete is set the
     * completion panel shows. isMen counts only while isCheckGender is true, and isJoin blocks a
     * second join request while one is pending.
     */
    private boolean isEnrollComplete = false;
    private boolean isBaseInfoWrite = false;
    private boolean isMen = false;
    private boolean isCheckGender = false;
    private boolean isJoin = false;

    /**
     * Gender codes posted as "gender". Zero, the default in onClick, means the user picked neither
     * radio.
     */
    private static final int GENDER_MEN = 1;
    private static final int GENDER_WOMEN = 2;
    /**
     * Sent as "device_collect_state" in every join request built by vaildAccount.
     */
    private static final int DEVICE_COLLECT_ON = 1;

    protected JoypleSession.JoypleStatusCallback authorizationCallback;

    /**
     * Birth date as an 8-digit yyyyMMdd string, e.g. "20010307". It is set only in
     * DatePickerFragment.onDateSet, in the same call that fills birthText. Static like birthText,
     * because the FragmentManager adds only public static fragment classes.
     */
    private static String callBirthValue;
    /**
     * Only read to fill "login_type" in the join request map.
     */
    private AuthType authType = AuthType.JOIN;
    private Joyple joyple = Joyple.getInstance();

    /**
     * Use this factory rather than the bare constructor. authorizationCallback is called after
     * every join result and on game start; a fragment rebuilt by the system takes the host's in
     * onActivityCreated.
     */
    public static JoypleAccountEnrollFragment newInstance(JoypleSession.JoypleStatusCallback callback) {
        JoypleAccountEnrollFragment fragment = new JoypleAccountEnrollFragment();
        fragment.setStatusCallback(callback);

        return fragment;
    }

    /**
     * layoutId names the layout whose child views onCreateView looks up by id through rootView,
     * and fragmentType tags this screen for BaseFragment.
     */
    public JoypleAccountEnrollFragment() {
        fragmentType = FragmentType.JOYPLE_JOIN_FRAGMENT;
        layoutId = JR.layout("fragment_joyple_email_enroll");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment recreated by the system skips newInstance and has no callback, so it borrows
        // the host's. If the host is not a JoypleActivity, authorizationCallback stays null.
        if (authorizationCallback == null && activity instanceof JoypleActivity) {
            authorizationCallback = ((JoypleActivity) activity).getStatusCallback();
        }

        // Applies the same keyboard rule as onCreateView: the first form gets focus and the
        // keyboard, and the add-info form has the keyboard hidden.
        if (enrollContentScrollView.getVisibility() == View.VISIBLE) {
            emailText.requestFocus();
            showSoftkeyboard(emailText);
        }
        if (enrollAddContentScrollView.getVisibility() == View.VISIBLE) {
            hideSoftKeyboard(enrollAddContentScrollView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static reference so it does not keep the destroyed view. A new onCreateView
        // sets it again.
        birthText = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        accountEnrollTopArae = (RelativeLayout) rootView.findViewById(JR.id("account_enroll_top_ly"));
        closeBtn = (RelativeLayout) rootView.findViewById(JR.id("account_enroll_close_btn"));
        titleText = (TextView) rootView.findViewById(JR.id("account_enroll_top_title_tv"));

        emailText = (EditText) rootView.findViewById(JR.id("account_enroll_email_et"));
        // IME_ACTION_NEXT moves focus on to the next field, and IME_FLAG_NO_EXTRACT_UI keeps the
        // full-screen extract editor off in landscape.
        emailText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        passwordText = (EditText) rootView.findViewById(JR.id("account_enroll_password_et"));
        passwordText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        passwordRepectText = (EditText) rootView.findViewById(JR.id("account_enroll_password_repeat_et"));
        // The repeat field is last, so its action key is DONE rather than NEXT.
        passwordRepectText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        emailErrText = (TextView) rootView.findViewById(JR.id("account_enroll_email_err_text"));
        passwordErrText = (TextView) rootView.findViewById(JR.id("account_enroll_password_err_text"));
        passwordRepectErrText = (TextView) rootView.findViewById(JR.id("account_enroll_password_repeat_err_text"));

        nextInfoBtn = (RelativeLayout) rootView.findViewById(JR.id("account_enroll_next_confirm_ly"));
        enrollContentScrollView = (ScrollView) rootView.findViewById(JR.id("account_enroll_content_sv"));

        enrollContentRelativeLayout = (RelativeLayout) rootView.findViewById(JR.id("account_enroll_input_ly"));
        // The top margin always applies, but the side margins are set only for portrait or
        // landscape. Any other orientation value leaves them at zero.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) getResources().getDimension(JR.dimen("account_enroll_content_top_margin"));

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.rightMargin = (int) getResources().getDimension(JR.dimen("base_left_right_margin"));
            params.leftMargin = (int) getResources().getDimension(JR.dimen("base_left_right_margin"));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.rightMargin = (int) getResources().getDimension(JR.dimen("land_left_right_margin"));
            params.leftMargin = (int) getResources().getDimension(JR.dimen("land_left_right_margin"));
        }
        enrollContentRelativeLayout.setLayoutParams(params);

        closeBtn.setOnClickListener(this);
        enrollContentScrollView.setOnClickListener(this);
        nextInfoBtn.setOnClickListener(this);

        addInfoTitleText = (TextView) rootView.findViewById(JR.id("account_enroll_add_info_title_tv"));
        // Builds the add-info heading by joining the birth label and the gender label with "/".
        String strBirth = getResources().getString(JR.string("ui_common_birth_label_title")).toString();
        String strGender = getResources().getString(JR.string("ui_common_gender_label_title")).toString();
        String strTitle = strBirth + "/" + strGender;
        addInfoTitleText.setText(strTitle);

        birthDatePickerBtn = (RelativeLayout) rootView.findViewById(JR.id("account_enroll_add_birth_ly"));
        birthText = (TextView) rootView.findViewById(JR.id("account_enroll_birth_value_tv"));
        birthDateErrText = (TextView) rootView.findViewById(JR.id("account_enroll_add_birth_err_text"));
        menRadio = (RelativeLayout) rootView.findViewById(JR.id("account_enroll_add_men_radio"));
        womenRadio = (RelativeLayout) rootView.findViewById(JR.id("account_enroll_add_women_radio"));
        enrollBtn = (RelativeLayout) rootView.findViewById(JR.id("account_enroll_confirm_btn"));
        enrollAddContentScrollView = (ScrollView) rootView.findViewById(JR.id("account_enroll_add_content_sv"));

        enrollAddContentRelativeLayout = (RelativeLayout) rootView.findViewById(JR.id("account_enroll_add_input_ly"));
        // Unlike the first form's params, these get side margins only, with no top margin.
        RelativeLayout.LayoutParams add_info_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            add_info_params.rightMargin = (int) getResources().getDimension(JR.dimen("base_left_right_margin"));
            add_info_params.leftMargin = (int) getResources().getDimension(JR.dimen("base_left_right_margin"));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            add_info_params.rightMargin = (int) getResources().getDimension(JR.dimen("land_left_right_margin"));
            add_info_params.leftMargin = (int) getResources().getDimension(JR.dimen("land_left_right_margin"));
        }

        enrollAddContentRelativeLayout.setLayoutParams(add_info_params);
        enrollAddContentRelativeLayout.setGravity(RelativeLayout.CENTER_HORIZONTAL);

        birthDatePickerBtn.setOnClickListener(this);
        menRadio.setOnClickListener(this);
        womenRadio.setOnClickListener(this);
        enrollAddContentScrollView.setOnClickListener(this);
        enrollBtn.setOnClickListener(this);

        completeContentLayout = (ScrollView) rootView.findViewById(JR.id("account_enroll_complete_content_sv"));
        gameStartBtn = (RelativeLayout) rootView.findViewById(JR.id("account_enroll_complete_game_start_btn"));
        gameStartBtn.setOnClickListener(this);

        // With isBaseInfoWrite true and isEnrollComplete false, only the add-info panel and the
        // close button are visible. Once complete, the close button is hidden, so game start is
        // the only way onward.
        enrollContentScrollView.setVisibility((!isBaseInfoWrite && !isEnrollComplete) ? View.VISIBLE : View.GONE);
        enrollAddContentScrollView.setVisibility((isBaseInfoWrite && !isEnrollComplete) ? View.VISIBLE : View.GONE);
        completeContentLayout.setVisibility((isEnrollComplete) ? View.VISIBLE : View.GONE);
        closeBtn.setVisibility((isEnrollComplete) ? View.GONE : View.VISIBLE);

        // Each panel sets its own title. The completion panel reuses the first form's title.
        if (enrollContentScrollView.getVisibility() == View.VISIBLE) {
            titleText.setText(JR.string("ui_login_enroll_btn_title"));
            emailText.requestFocus();
            showSoftkeyboard(emailText);
        }

        if (enrollAddContentScrollView.getVisibility() == View.VISIBLE) {
            titleText.setText(JR.string("ui_enroll2_addinfo_top_title"));
            hideSoftKeyboard(enrollAddContentScrollView);
        }

        if (completeContentLayout.getVisibility() == View.VISIBLE) {
            titleText.setText(JR.string("ui_login_enroll_btn_title"));
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // The keyboard is hidden before every click is dispatched. Both content scroll views are
        // registered as listeners, so a tap on empty space also dismisses it.
        hideSoftKeyboard(view);
        if (id == closeBtn.getId()) {
            closeEnrollFragment();
        } else if (id == nextInfoBtn.getId()) {
            vaildAccount(emailText.getText().toString(),
                    passwordText.getText().toString(),
                    passwordRepectText.getText().toString());
        } else if (id == birthDatePickerBtn.getId()) {
            // The picker is shown on the activity's FragmentManager and returns its result through
            // the static birthText and callBirthValue, not through a callback to this fragment.
            DialogFragment newFragment;
            newFragment = new DatePickerFragment();
            newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
        } else if (id == menRadio.getId()) {
            // The radio look is made by swapping backgrounds. isCheckGender records that either
            // one was chosen, so gender stays 0 until the user taps one.
            menRadio.setBackground(getResources().getDrawable(JR.drawable("galvano_radio_on_orange_btn")));
            womenRadio.setBackground(getResources().getDrawable(JR.drawable("galvano_radio_off_gray_btn")));
            isMen = true;
            isCheckGender = true;
        } else if (id == womenRadio.getId()) {
            menRadio.setBackground(getResources().getDrawable(JR.drawable("galvano_radio_off_gray_btn")));
            womenRadio.setBackground(getResources().getDrawable(JR.drawable("galvano_radio_on_orange_btn")));
            isMen = false;
            isCheckGender = true;
        } else if (id == enrollBtn.getId()) {
            // Hides a stale future-date error before the new attempt is checked.
            birthDateErrText.setVisibility(View.GONE);

            int gender = 0;
            int birthValue = 0;

            if (isCheckGender) {
                if (isMen) {
                    gender = GENDER_MEN;
                } else {
                    gender = GENDER_WOMEN;
                }
            }

            // Empty text means the picker never set a date, so birthValue stays at the
            // not-supplied marker. callBirthValue is read only on the other branch, because
            // onDateSet fills it in the same call that fills birthText.
            String strBirth = birthText.getText().toString();
            if (strBirth.equals("") || strBirth == null) {
                birthValue = ADD_USER_INFO_DISUSE;
            } else {
                Date nowDate = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                String dateString = formatter.format(nowDate);

                // A birth date later than today is rejected
                if (callBirthValue.compareTo(dateString) > 0) {
                    birthDateErrText.setText(JR.string("errorui_common_invaildbirth_label_title"));
                    birthDateErrText.setVisibility(View.VISIBLE);
                    return;
                }

                // An 8-digit yyyyMMdd value is at most 99991231, which fits in an int.
                birthValue = Integer.parseInt(callBirthValue);
            }

            // NOTE : 가입 입력단계에서 추가정보는 생략이 가능하기 때문에 즉시 성공 처리.
            if (gender == 0 && birthValue == ADD_USER_INFO_DISUSE) {
                // No request is made on this branch. These steps match callAdditionalChangeAPI's
                // onComplete, so a skip and a saved update end on the same completion panel.
                enrollContentScrollView.setVisibility(View.GONE);
                enrollAddContentScrollView.setVisibility(View.GONE);
                closeBtn.setVisibility(View.GONE);
                titleText.setText(JR.string("ui_login_enroll_btn_title"));
                completeContentLayout.setVisibility(View.VISIBLE);
                isEnrollComplete = true;
            } else {
                // The progress indicator is hidden in both onComplete and onError of the request.
                showProgress();
                callAdditionalChangeAPI(gender, birthValue);
            }

        } else if (id == gameStartBtn.getId()) {
            // Only an opened session notifies both the external callback and authorizationCallback
            // with OPEN. Otherwise only the external callback hears ACCESS_FAILED with a
            // SESSION_INVALID exception.
            JoypleSession session = JoypleSession.getActiveSession();
            if (session.isOpened()) {
                Joyple.getInstance().getExternalStatusCallback().callback(session, JoypleSession.State.OPEN, null);
                authorizationCallback.callback(session, JoypleSession.State.OPEN, null);
            } else {
                JoypleException sessionValidEx = JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.SESSION_INVALID);
                Joyple.getInstance().getExternalStatusCallback().callback(session, JoypleSession.State.ACCESS_FAILED, sessionValidEx);
            }
        }
    }

    /**
     * Adds only the values the user supplied. For example, gender 2 with birth 0 posts just
     * "gender"=2, and a birth date with no gender posts just "birthday".
     */
    private void callAdditionalChangeAPI(final int gender, final int birth) {
        final JoypleAppRequest request = new JoypleAppRequest(JoypleApp.ADDITIONAL_INFO_CHANGE_URI);

        if (gender != 0) {
            request.addParameter("gender", gender);
        }

        if (birth != ADD_USER_INFO_DISUSE) {
            request.addParameter("birthday", birth);
        }

        // onComplete ignores the returned JSON, so any completed response counts as success and
        // moves to the completion panel. onError leaves the add-info form on screen, so the enroll
        // button can be pressed again.
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject object, Response response) throws JSONException {
                hideProgress();
                enrollContentScrollView.setVisibility(View.GONE);
                enrollAddContentScrollView.setVisibility(View.GONE);
                closeBtn.setVisibility(View.GONE);
                titleText.setText(JR.string("ui_login_enroll_btn_title"));
                completeContentLayout.setVisibility(View.VISIBLE);

                isEnrollComplete = true;
            }

            @Override
            public void onError(Response response) {
                hideProgress();
                AsyncErrorDialog asyncErrorDialog = new AsyncErrorDialog(getActivity(), JR.string("ui_main_default_error"));
                asyncErrorDialog.show();
                Logger.d(TAG + "callAdditionalChangeAPI onError: %s", response.toString());
            }
        });
    }

    /**
     * Checks run in a fixed order: empty email, empty password and empty repeat first, then email
     * format, password rule and match. Each check stops at the first failure with one error and
     * focus on that field. Errors for checks not reached keep their old visibility, so an empty
     * email shows only the email error.
     */
    private void vaildAccount(String email, String passwd, String repectpw) {
        if (TextUtils.isEmpty(email)) {
            emailErrText.setText(JR.string("errorui_common_emptyemail_label_title"));
            emailErrText.setVisibility(View.VISIBLE);
            emailText.requestFocus();
            showSoftkeyboard(emailText);

            return;
        } else {
            emailErrText.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(passwd)) {
            passwordErrText.setText(JR.string("errorui_common_emptypw_label_title"));
            passwordErrText.setVisibility(View.VISIBLE);
            passwordText.requestFocus();
            showSoftkeyboard(passwordText);

            return;
        } else {
            passwordErrText.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(repectpw)) {
            passwordRepectErrText.setText(JR.string("errorui_common_emptypw_label_title"));
            passwordRepectErrText.setVisibility(View.VISIBLE);
            passwordRepectText.requestFocus();
            showSoftkeyboard(passwordRepectText);

            return;
        } else {
            passwordRepectErrText.setVisibility(View.GONE);
        }

        // The format check runs only after all three fields are non-empty, so an empty-field
        // message always takes priority over a format message.
        if (!JoypleUtil.isValidateEmailAddress(email)) {
            emailErrText.setText(JR.string("errorui_common_invalidemail_label_title"));
            emailErrText.setVisibility(View.VISIBLE);
            emailText.requestFocus();
            showSoftkeyboard(emailText);

            return;
        } else {
            emailErrText.setVisibility(View.GONE);
        }

        if (!JoypleUtil.isValidatePassword(passwd)) {
            // An invalid password clears both password fields, since the repeat would have to be
            // typed again anyway.
            passwordText.setText("");
            passwordRepectText.setText("");
            passwordText.requestFocus();
            showSoftkeyboard(passwordText);
            passwordErrText.setText(JR.string("errorui_common_invalidpw_label_title"));
            passwordErrText.setVisibility(View.VISIBLE);

            return;
        } else {
            passwordErrText.setVisibility(View.GONE);
        }

        // A mismatch clears only the repeat field and keeps the password that already passed the
        // rule.
        if (!passwd.equals(repectpw)) {
            passwordRepectText.setText("");
            passwordRepectText.requestFocus();
            showSoftkeyboard(passwordRepectText);
            passwordRepectErrText.setText(JR.string("errorui_login_differpw_label_title"));
            passwordRepectErrText.setVisibility(View.VISIBLE);

            return;
        } else {
            passwordRepectErrText.setVisibility(View.GONE);
        }

        // Builds the request map for joyple.authorize. The mcc value comes from the device, and
        // the other keys come from this form and constants.
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("mcc", DeviceUtilsManager.getInstance().getMcc());
        info.put("login_type", authType.getLoginType());
        info.put("email", email);
        info.put("pw", passwd);
        info.put("device_collect_state", DEVICE_COLLECT_ON);

        showProgress();
        callJoinAPI(info);
    }

    /**
     * Resets all three inputs and puts focus back on email. It is called only after a join error
     * other than a duplicate email.
     */
    private void initAccountsField() {
        emailText.setText("");
        passwordText.setText("");
        passwordRepectText.setText("");
        emailText.requestFocus();
        showSoftkeyboard(emailText);
    }

    /**
     * isJoin together with the unclickable Next button stops a second request while one is
     * pending. On success both stay locked because the form is left behind, and only the error
     * branch releases them.
     */
    private void callJoinAPI(Map<String, Object> info) {
        if (!isJoin) {
            isJoin = true;
            nextInfoBtn.setClickable(false);
            joyple.authorize(info, new JoypleSession.JoypleStatusCallback() {
                @Override
                public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                    hideProgress();
                    if (exception == null) {
                        // Only the JOIN state moves to the add-info form. A null exception with
                        // any other state changes nothing here but is still forwarded below.
                        if (state == JoypleSession.State.JOIN) {
                            isBaseInfoWrite = true;
                            enrollContentScrollView.setVisibility(View.GONE);
                            enrollAddContentScrollView.setVisibility(View.VISIBLE);
                            titleText.setText(JR.string("ui_enroll2_addinfo_top_title"));
                            hideSoftKeyboard(enrollAddContentScrollView);
                            Logger.i(TAG + "callJoinAPI() - onJoin, SESSION STATE:%s", state);
                        }
                    } else {
                        isBaseInfoWrite = false;
                        nextInfoBtn.setClickable(true);
                        // On a duplicate address the typed input is kept so only the email needs
                        // changing. Any other error wipes all fields and shows a generic dialog.
                        JoypleAPIError apiErr = exception.getAPIError();

                        // -113: the e-mail address is already registered
                        if (apiErr.getErrorCode() == -113) {
                            emailErrText.setText(JR.string("errorui_common_duplemail_label_title"));
                            emailErrText.setVisibility(View.VISIBLE);
                            emailText.requestFocus();
                            showSoftkeyboard(emailText);
                        } else {
                            initAccountsField();
                            AsyncErrorDialog dialog = new AsyncErrorDialog(getActivity(), JR.string("alert_enroll_unknown_label_title"));
                            dialog.show();
                        }
                        isJoin = false;
                        Logger.i(TAG + "callJoinAPI() - onException:%s", apiErr.getErrorType());
                    }

                    // Every result, success or failure, is forwarded to the caller's callback
                    // after this screen has updated.
                    authorizationCallback.callback(session, state, exception);
                }
            });
        }
    }

    /**
     * Closing asks for confirmation first, and back() runs only from the dialog's confirming
     * button.
     */
    private void closeEnrollFragment() {
        MessageUtils.alertAvailableCancel(activity, JR.string("alert_enroll_close_label_title"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                back();
            }
        });
    }

    /**
     * It must be a public static class so the FragmentManager can recreate it. Because of that it
     * has no link to the enrolling fragment other than the static fields.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog opens on today's date in the device's default calendar.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String strYear = year + "";
            // DatePicker months start at 0, so 1 is added and both parts are zero-padded. For
            // example, month 2 becomes "03" and day 7 becomes "07", which keeps the stored value
            // at a fixed 8 digits.
            String strMonth = (month + 1) < 10 ? "0" + (month + 1) : (month + 1) + "";
            String strDay = (day < 10) ? "0" + day : day + "";
            callBirthValue = strYear + strMonth + strDay;

            // The displayed text is not padded, so it differs in format from callBirthValue. The
            // enroll button reads the text only to test whether it is empty.
            String birth = String.format("%d . %d . %d", year, month + 1, day);

            Logger.d("JoypleAccountEnroll::::::callBirthValue::::" + callBirthValue);
            Logger.d("JoypleAccountEnroll::::::birth::::" + birth);
            // Writes into whichever view birthText refers to at that moment, which is the most
            // recently created enroll view.
            JoypleAccountEnrollFragment.birthText.setText(birth);
        }
    }

    /**
     * Replaces any earlier callback. newInstance uses this, and onActivityCreated fills the
     * callback only while it is still null.
     */
    public void setStatusCallback(JoypleSession.JoypleStatusCallback callback) {
        this.authorizationCallback = callback;
    }
}
