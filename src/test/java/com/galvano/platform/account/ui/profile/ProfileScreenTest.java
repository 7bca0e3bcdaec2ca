package com.galvano.platform.account.ui.profile;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.galvano.platform.account.core.JoypleProfileViewType;

import org.junit.Test;

public class ProfileScreenTest extends ProfileTestCase {

    @Test
    public void showProfileOpensTheTabOfEachViewType() {
        showProfile(JoypleProfileViewType.JoypleProfileManageAccount);
        assertEquals(2, ((ViewPager) view("galvano_main_pager")).getCurrentItem());
        assertEquals(string("ui_setting_account_btn_title"), text("galvano_main_top_title_tv"));
    }
}
