/*
 * Confirms that a password-reset mail was requested for an email address and lets the user resend
 * it, switch to GalvanoLoginAccountFragment, or finish. The address comes from the DATA argument
 * in onActivityCreated and is shown in a text view. Resending reads the address back from that
 * view and sends the same guest GET request to FIND_PW_URI. The progress indicator shown before
 * the request is hidden in either callback, and both success and every error outcome end in an
 * AsyncErrorDialog.
 */
package com.galvano.platform.account.ui.view.accounts;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.JoypleSession.JoypleStatusCallback;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request.RequestType;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import org.json.JSONException;
import org.json.JSONObject;

public class JoyplePasswordFindCompleteFragment extends BaseFragment implements
        View.OnClickListener {
    /**
     * Set by newInstance and handed on unchanged to GalvanoLoginAccountFragment when the close
     * button is tapped.
     */
    private JoypleStatusCallback authorizationCallback;
    private RelativeLayout closeBtn;
    private RelativeLayout tryAgainLayout;
    private RelativeLayout loginLayout;
    private TextView emailText;

    public JoyplePasswordFindCompleteFragment() {
        fragmentType = FragmentType.FIND_END_PASSWORD_FRAGMENT;
        layoutId = JR.layout("fragment_joyple_password_findend");
    }

    private void callPasswordFindAPI(final String email) {
        // The email is sent as a request parameter under the guest request type.
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.FIND_PW_URI);
        request.addParameter("email", email);
        request.setRequestType(RequestType.GUEST);

        request.get(new JoypleAppResponse() {

            @Override
            public void onComplete(JSONObject jsonObject, Response response)
                    throws JSONException {
                // Success also uses AsyncErrorDialog, here with the resend-completed message.
                hideProgress();
                AsyncErrorDialog dialog = new AsyncErrorDialog(getActivity(), JR.string("alert_findpwend_againend_label_title"));
                dialog.show();
            }

            @Override
            public void onError(Response response) {
                hideProgress();
                AsyncErrorDialog dialog = null;
                // A response with no API error gets the generic retry message, the four listed
                // codes each map to their own message, and any other code falls back to the
                // generic one, so dialog is never null at show().
                if (response.getAPIError() == null) {
                    dialog = new AsyncErrorDialog(getActivity(), JR.string("alert_common_errortry_label_title"));
                } else if (response.getAPIError().getErrorCode() == -100) {
                    dialog = new AsyncErrorDialog(getActivity(), JR.string("errorui_findpw_notexist_label_title"));
                } else if (response.getAPIError().getErrorCode() == -115) {
                    dialog = new AsyncErrorDialog(getActivity(), JR.string("errorui_common_invalidemail_label_title"));
                } else if (response.getAPIError().getErrorCode() == -127) {
                    dialog = new AsyncErrorDialog(getActivity(), JR.string("errorui_findpw_withdraw_label_title"));
                } else if (response.getAPIError().getErrorCode() == -141) {
                    dialog = new AsyncErrorDialog(getActivity(), JR.string("errorui_findpw_notcert_label_title"));
                } else {
                    dialog = new AsyncErrorDialog(getActivity(), JR.string("alert_common_errortry_label_title"));
                }

                dialog.show();
            }
        });
    }

    public static JoyplePasswordFindCompleteFragment newInstance(JoypleStatusCallback callback) {

        JoyplePasswordFindCompleteFragment fragment = new JoyplePasswordFindCompleteFragment();
        fragment.setStatusCallback(callback);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must hold a DATA string before this runs, or the call fails on a null
        // bundle; onCreateView has already run by now, so emailText exists.
        String email = getArguments().getString("DATA");
        emailText.setText(email);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        // Close replaces this screen with the login fragment, carrying the stored callback, while
        // the login button only calls finish().
        if (view.getId() == closeBtn.getId()) {
            switchFragment(this,
                    GalvanoLoginAccountFragment.newInstance(authorizationCallback));
        } else if (view.getId() == tryAgainLayout.getId()) {
            // Resend uses the address shown on screen, which is the one taken from the DATA
            // argument.
            String email = emailText.getText().toString();

            showProgress();
            callPasswordFindAPI(email);
        } else if (view.getId() == loginLayout.getId()) {
            finish();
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

        // All three buttons get this fragment as their listener, and onClick separates them by
        // view id.
        emailText = (TextView) rootView.findViewById(JR.id("password_find_complete_email_tv"));

        closeBtn = (RelativeLayout) rootView.findViewById(JR.id("password_find_complete_close_btn"));
        tryAgainLayout = (RelativeLayout) rootView.findViewById(JR.id("password_find_complete_send_again_btn"));
        loginLayout = (RelativeLayout) rootView.findViewById(JR.id("password_find_complete_login_btn"));


        closeBtn.setOnClickListener(this);
        tryAgainLayout.setOnClickListener(this);
        loginLayout.setOnClickListener(this);

        return rootView;
    }

    // 콜백셋팅.
    public void setStatusCallback(JoypleStatusCallback statusCallback) {
        this.authorizationCallback = statusCallback;
    }

}
