/*
 * Builds the settings tab. Each of its three buttons hands the account screen's fragment navigator
 * a new page plus a data string. My info gets a pipe-joined string of the local user's fields,
 * while the terms and support web pages get this fragment's name. The layout and title resources
 * are set in the constructor, so BaseFragment.onCreateView must run before the buttons are looked
 * up in rootView.
 */
package com.galvano.platform.account.ui.view.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvano.platform.Galvano;
import com.galvano.platform.JR;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.view.clickwrap.JoypleClickwrapWebFragment;
import com.galvano.platform.account.ui.view.notice.JoypleWebFragment;

/**
 * The settings tab of the account screen: my info, the terms page and the support center page.
 */
public class GalvanoSettingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Sent as the data of the two web page moves, in place of the user fields that the my info
     * move carries.
     */
    private static final String PRE_FRAGMENT_NAME = "GalvanoSettingFragment";

    public GalvanoSettingFragment() {
        fragmentType = FragmentType.SETTING_INFO_FRAGMENT;
        layoutId = JR.layout("galvano_setting");
        titleRes = JR.string("ui_profile_setting_tab_title");
    }

    public static GalvanoSettingFragment newInstance() {
        return new GalvanoSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates layoutId into rootView; the three findViewById calls below depend on it being
        // set.
        super.onCreateView(inflater, container, savedInstanceState);

        rootView.findViewById(JR.id("setting_myinfo_btn")).setOnClickListener(this);
        rootView.findViewById(JR.id("setting_eula_btn")).setOnClickListener(this);
        rootView.findViewById(JR.id("setting_support_btn")).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The user's data is read at the tap, so it follows the latest profile.
        JoypleUser user = Profile.getLocalUser();
        // Buttons are told apart by their resolved resource id, so a click whose id matches none
        // of the three does nothing.
        if (v.getId() == JR.id("setting_myinfo_btn")) {
            // "collectState|birth|gender|appId"; a missing birth travels as the text "null".
            fragmentAware.fragmentDataMove(this, new GalvanoMyInfoFragment(),
                    user.getDeviceCollectState() + "|" + user.getBirthday() + "|" + user.getGender() + "|" + user.getUserKey());
        } else if (v.getId() == JR.id("setting_eula_btn")) {
            fragmentAware.fragmentDataMove(this, JoypleClickwrapWebFragment.newInstance("http://policy.studio.example"), PRE_FRAGMENT_NAME);
        } else if (v.getId() == JR.id("setting_support_btn")) {
            // The support page's query carries the game code and the local user's key as appId,
            // joined as plain text without encoding.
            fragmentAware.fragmentDataMove(this, JoypleWebFragment.newInstance("https://help.studio.example/account/auth.jsp?platform=JOYPLE&type=qna"
                    + "&gameCode=" + Galvano.getGameCode() + "&appId=" + user.getUserKey()), PRE_FRAGMENT_NAME);
        }
    }
}
