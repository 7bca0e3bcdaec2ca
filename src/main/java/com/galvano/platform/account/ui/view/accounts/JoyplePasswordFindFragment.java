/*
 * Asks for an email, checks it locally and requests a password-reset mail for it. onClick
 * validates the input; if it passes, it shows progress and sends a guest GET to FIND_PW_URI. On
 * success the flow moves to JoyplePasswordFindCompleteFragment with the email as data. On failure
 * the field is cleared and, depending on the code, the error appears under the field or in a
 * dialog. Another button opens a help web page for the current game, and the close button goes
 * back.
 */
package com.galvano.platform.account.ui.view.accounts;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.JoypleSession.JoypleStatusCallback;
import com.galvano.platform.account.core.JoypleUtil;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request.RequestType;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.view.notice.JoypleWebFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class JoyplePasswordFindFragment extends BaseFragment implements
        View.OnClickListener {

    /**
     * Only handed on to JoyplePasswordFindCompleteFragment.newInstance on success, so the next
     * screen gets the same callback.
     */
    private JoypleStatusCallback authorizationCallback;
    private RelativeLayout closeBtn;
    private RelativeLayout passwordFindContently;
    private RelativeLayout passwordFindTopArea;
    private RelativeLayout nextViewBtn;
    private RelativeLayout emailFindBtn;
    private EditText emailText;
    private TextView emailErrText;


    public JoyplePasswordFindFragment() {
        fragmentType = FragmentType.FIND_PASSWORD_FRAGMENT;
        layoutId = JR.layout("fragment_joyple_password_find");
    }

    private void callPasswordFindAPI(final String email) {
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.FIND_PW_URI);
        request.addParameter("email", email);
        request.setRequestType(RequestType.GUEST);

        request.get(new JoypleAppResponse() {

            @Override
            public void onComplete(JSONObject joypleResponse, Response response)
                    throws JSONException {
                hideProgress();

                // The email captured when the request was made travels with the move; the complete
                // screen reads its address from a DATA argument.
                fragmentAware.fragmentDataMove(JoyplePasswordFindFragment.this, JoyplePasswordFindCompleteFragment.newInstance(authorizationCallback), email);
            }

            @Override
            public void onError(Response response) {
                // initField runs for every error, so the typed address is cleared and the field
                // refocused before any message appears.
                hideProgress();
                initField();

                // Codes -100, -115 and -127 are shown inline under the field; -141, any unlisted
                // code and a response without an API error use a dialog instead.
                if (response.getAPIError() == null) {
                    AsyncErrorDialog dialog = new AsyncErrorDialog(getActivity(), JR.string("alert_common_errortry_label_title"));
                    dialog.show();
                } else if (response.getAPIError().getErrorCode() == -100) {
                    emailErrText.setText(JR.string("errorui_findpw_notexist_label_title"));
                    emailErrText.setVisibility(View.VISIBLE);
                } else if (response.getAPIError().getErrorCode() == -115) {
                    emailErrText.setText(JR.string("errorui_common_invalidemail_label_title"));
                    emailErrText.setVisibility(View.VISIBLE);
                } else if (response.getAPIError().getErrorCode() == -127) {
                    emailErrText.setText(JR.string("errorui_findpw_withdraw_label_title"));
                    emailErrText.setVisibility(View.VISIBLE);
                } else if (response.getAPIError().getErrorCode() == -141) {
                    AsyncErrorDialog dialog = new AsyncErrorDialog(getActivity(), JR.string("errorui_findpw_notcert_label_title"));
                    dialog.show();
                } else {
                    AsyncErrorDialog dialog = new AsyncErrorDialog(getActivity(), JR.string("alert_common_errortry_label_title"));
                    dialog.show();
                }
            }
        });
    }

    private void initField() {
        // reset email
        emailText.setText("");

        // request email text view focus
        emailText.requestFocus();
    }

    public static JoyplePasswordFindFragment newInstance(JoypleStatusCallback callback) {

        JoyplePasswordFindFragment fragment = new JoyplePasswordFindFragment();
        fragment.setStatusCallback(callback);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already found emailText by now, so focus and the soft keyboard go
        // straight to the email field.
        emailText.requestFocus();
        showSoftkeyboard(emailText);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        // Hides the keyboard on every click, including clicks that then fail validation and
        // refocus the field.
        hideSoftKeyboard(view);
        if (view.getId() == closeBtn.getId()) {
            back();
        } else if (view.getId() == nextViewBtn.getId()) {
            String email = emailText.getText().toString();

            // Empty input and a bad format show different inline messages and keep focus in the
            // field; only input that passes both checks reaches the server.
            if (TextUtils.isEmpty(email)) {
                emailErrText.setText(JR.string("errorui_common_emptyemail_label_title"));
                emailErrText.setVisibility(View.VISIBLE);
                emailText.requestFocus();
            } else {
                emailErrText.setVisibility(View.GONE);
                if (!JoypleUtil.isValidateEmailAddress(email)) {
                    emailErrText.setText(JR.string("errorui_common_invalidemail_label_title"));
                    emailErrText.setVisibility(View.VISIBLE);
                    emailText.requestFocus();
                } else {
                    emailErrText.setVisibility(View.GONE);
                    showProgress();
                    callPasswordFindAPI(email);
                }
            }
        } else if (view.getId() == emailFindBtn.getId()) {
            // The help URL already carries a query string, so the game code is joined with &; the
            // class-name string is passed as the move's data.
            String param = "&gameCode=" + Galvano.getGameCode();
            fragmentAware.fragmentDataMove(JoyplePasswordFindFragment.this, JoypleWebFragment.newInstance("https://help.example/account/auth.jsp?platform=JOYPLE&type=qna" + param), "JoyplePasswordFindFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        passwordFindTopArea = (RelativeLayout) rootView.findViewById(JR.id("password_find_top_ly"));
        closeBtn = (RelativeLayout) rootView.findViewById(JR.id("password_find_close_btn"));
        passwordFindContently = (RelativeLayout) rootView.findViewById(JR.id("password_find_main_ly"));

// 레이아웃셋팅
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Side margins depend on orientation; any other orientation value leaves them at 0, so the
        // content spans the full width.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.rightMargin = (int) getResources().getDimension(JR.dimen("margin_20"));
            params.leftMargin = (int) getResources().getDimension(JR.dimen("margin_20"));

        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.rightMargin = (int) getResources().getDimension(JR.dimen("margin_50"));
            params.leftMargin = (int) getResources().getDimension(JR.dimen("margin_50"));
        }

        // These new LayoutParams replace whatever the layout gave the content area, so the BELOW
        // rule that keeps it under the top area has to be set here.
        params.addRule(RelativeLayout.BELOW, passwordFindTopArea.getId());
        passwordFindContently.setLayoutParams(params);

        emailText = (EditText) rootView.findViewById(JR.id("password_find_email_et"));
        emailErrText = (TextView) rootView.findViewById(JR.id("password_find_email_err_text"));
        nextViewBtn = (RelativeLayout) rootView.findViewById(JR.id("password_find_next_btn"));
        emailFindBtn = (RelativeLayout) rootView.findViewById(JR.id("password_find_emailfind_custom_btn"));

        // All three buttons share this fragment as listener and are told apart by view id in
        // onClick.
        closeBtn.setOnClickListener(this);
        nextViewBtn.setOnClickListener(this);
        emailFindBtn.setOnClickListener(this);
        return rootView;
    }

    // 콜백셋팅.
    public void setStatusCallback(JoypleStatusCallback statusCallback) {
        this.authorizationCallback = statusCallback;
    }

}
