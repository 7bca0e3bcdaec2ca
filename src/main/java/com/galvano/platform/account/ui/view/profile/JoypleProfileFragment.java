/*
 * Shows the profile tab with the local user's nickname and user key, read once when the view is
 * created. The text views are not refreshed afterwards, so a profile that arrives later appears
 * only when the view is built again.
 */
package com.galvano.platform.account.ui.view.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

/**
 * The profile tab of the account screen: the local user's nickname and user key, from the profile
 * the game last fetched.
 */
public class JoypleProfileFragment extends BaseFragment {

    public JoypleProfileFragment() {
        fragmentType = FragmentType.PROFILE_INFO_FRAGMENT;
        layoutId = JR.layout("galvano_profile");
        titleRes = JR.string("ui_profile_profile_tab_title");
    }

    public static JoypleProfileFragment newInstance() {
        return new JoypleProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds rootView from the layout id set in the constructor; the lookups below need it.
        super.onCreateView(inflater, container, savedInstanceState);

        // Nothing shows until a profile has arrived.
        JoypleUser user = Profile.getLocalUser();
        if (user != null) {
            ((TextView) rootView.findViewById(JR.id("profile_nickname_tv"))).setText(user.getNickName());
            ((TextView) rootView.findViewById(JR.id("profile_userkey_tv"))).setText(user.getUserKey());
        }
        return rootView;
    }
}
