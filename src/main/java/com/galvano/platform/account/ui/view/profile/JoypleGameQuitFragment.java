/*
 * Asks the user to confirm leaving the game, showing the app id passed in the DATA argument. Back
 * and close leave without changing anything. Confirm shows progress and calls withdraw, whose
 * status callback ends the screen with QUIT_COMPLETE_CODE once the session reaches CLOSED. On
 * ACCESS_FAILED the callback hides the progress and shows the server's error code. Other states
 * leave the progress showing.
 */
package com.galvano.platform.account.ui.view.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

/**
 * Game withdrawal: the user leaves the game with the account its DATA names (the app id). Once
 * the session is closed the account screen returns QUIT_COMPLETE_CODE to the game.
 */
public class JoypleGameQuitFragment extends BaseFragment implements View.OnClickListener {

    public JoypleGameQuitFragment() {
        fragmentType = FragmentType.GAME_QUIT_FRAGMENT;
        layoutId = JR.layout("galvano_setting_gamequit");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView.findViewById(JR.id("gamequit_back_btn")).setOnClickListener(this);
        rootView.findViewById(JR.id("gamequit_close_btn")).setOnClickListener(this);
        rootView.findViewById(JR.id("gamequit_confirm_btn")).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so rootView already holds the app id text view filled below.
        super.onActivityCreated(savedInstanceState);
        ((TextView) rootView.findViewById(JR.id("gamequit_appid_tv"))).setText(getArguments().getString("DATA"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == JR.id("gamequit_back_btn")) {
            back();
        } else if (v.getId() == JR.id("gamequit_close_btn")) {
            // Ends the whole account screen without setting a result, unlike the confirm path,
            // which sets QUIT_COMPLETE_CODE.
            getActivity().finish();
        } else if (v.getId() == JR.id("gamequit_confirm_btn")) {
            showProgress();
            // The game's own status callback is told WITHDRAW and CLOSED as well.
            Joyple.getInstance().withdraw(new JoypleSession.JoypleStatusCallback() {
                @Override
                public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                    // Only CLOSED and ACCESS_FAILED are acted on, so intermediate states such as
                    // WITHDRAW reach this callback and keep the progress showing.
                    if (state == JoypleSession.State.CLOSED) {
                        hideProgress();
                        activity.setResult(JoypleActivityHelper.QUIT_COMPLETE_CODE);
                        activity.finish();
                    } else if (state == JoypleSession.State.ACCESS_FAILED) {
                        hideProgress();
                        // The exception is only read on this failure branch; the dialog is chosen
                        // by the API error's code.
                        new AsyncErrorDialog(activity).show(exception.getAPIError().getErrorCode());
                    }
                }
            });
        }
    }
}
