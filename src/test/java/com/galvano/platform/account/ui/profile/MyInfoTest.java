/*
 * Exercises the my-info screen under the settings tab against the test server and the locally held
 * Profile user. It covers device-information consent, birth date and gender, and leaving the game.
 * Every test starts with my info open. When a change sends the screen back to the settings tab,
 * backToSettingsAndMyInfo waits for that fragment and opens my info again, so the labels are
 * rebuilt from the updated profile. The last test stops the server and checks that each screen
 * stays in place and shows its error alert.
 */
package com.galvano.platform.account.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.JoypleProfileViewType;
import com.galvano.platform.account.core.JoypleSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;

/** My info from the settings tab: device information, birth date and gender, leaving the game. */
public class MyInfoTest extends ProfileTestCase {

    @Before
    public void openMyInfo() {
        showProfile(JoypleProfileViewType.JoypleProfileSettings);
        tap("setting_myinfo_btn");
    }

    private int color(String name) {
        // Resolves a color resource by its name at run time, so an assertion can compare a text
        // view's current color with that named color.
        return context.getResources().getColor(context.getResources().getIdentifier(name, "color", context.getPackageName()));
    }

    /** Waits until the screen has gone back to the settings tab, and opens my info again. */
    private void backToSettingsAndMyInfo() throws Exception {
        // The settings fragment can be found by its tag only after the screen has switched back.
        // The looper is then idled so pending work finishes before the button is tapped.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("SETTING_INFO_FRAGMENT") != null);
        ShadowLooper.idleMainLooper();
        tap("setting_myinfo_btn");
    }

    private void pickBirthDate(int year, int month, int day) {
        tap("addinfo_birth_btn");
        // The latest dialog after the tap is cast to the date picker. updateDate takes a
        // zero-based month, so the month 0 used below is January.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // Pressing the positive button runs the picker's date-set handling, and idling the looper
        // lets the screen update before the caller taps confirm.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deviceInformationConsentIsSentAndMyInfoShowsIt() throws Exception {
        // "1|null|0|userkey": collecting, no birth date.
        assertEquals("", text("phoneinfo_collect_value_tv"));
        // The empty collect value is drawn in SmallExplainText, while the unregistered
        // additional-info label uses PointOrange.
        assertEquals(color("SmallExplainText"), ((TextView) view("phoneinfo_collect_value_tv")).getCurrentTextColor());
        assertEquals(string("ui_myinfo_notregist_label_title"), text("add_myinfo_value_tv"));
        assertEquals(color("PointOrange"), ((TextView) view("add_myinfo_value_tv")).getCurrentTextColor());

        tap("phoneinfo_collect_btn");
        tap("phonenum_collect_agree_btn");
        tap("phonenum_collect_confirm_btn");
        backToSettingsAndMyInfo();
        // After agreeing and confirming, the local user's collect state must read 0 and the label
        // must show the not-permitted text. Both are checked so the profile and the screen are
        // seen to agree.
        assertEquals(0, Profile.getLocalUser().getDeviceCollectState());
        assertEquals(string("ui_myinfo_notpermit_label_title"), text("phoneinfo_collect_value_tv"));
    }

    @Test
    public void addInfoRefusesAFutureBirthDateAndSendsBirthAndGender() throws Exception {
        tap("add_myinfo_btn");
        // Tomorrow is computed from the device clock at run time, so the picked date is always in
        // the future. Calendar's zero-based MONTH is passed straight to the picker, which uses the
        // same form.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        pickBirthDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        tap("addinfo_confirm_btn");
        assertEquals(string("errorui_common_invaildbirth_label_title"), text("addinfo_birth_err_text"));

        pickBirthDate(1990, 0, 31);
        tap("addinfo_men_radio");
        tap("addinfo_confirm_btn");
        backToSettingsAndMyInfo();
        // The picker's month 0 is shown as 01, so the date 1990, 0, 31 reads 1990.01.31, followed
        // by a slash and the male label.
        assertEquals("1990.01.31/" + string("ui_common_male_label_radio_title"), text("add_myinfo_value_tv"));
    }

    @Test
    public void leavingTheGameWithdrawsAndReturns15004() throws Exception {
        tap("game_withdraw_btn");
        // The withdraw screen shows the key of the local user held by Profile.
        assertEquals(Profile.getLocalUser().getUserKey(), text("gamequit_appid_tv"));
        tap("gamequit_confirm_btn");
        await(() -> main.isFinishing());
        assertEquals(15004, shadowOf(main).getResultCode());
        // states is filled by the base test case, and the expected list requires WITHDRAW first
        // and CLOSED after it.
        assertEquals(Arrays.asList(JoypleSession.State.WITHDRAW, JoypleSession.State.CLOSED), states);
    }

    @Test
    public void withoutTheServerTheScreensStayAndShowAnError() throws Exception {
        // With the server stopped every request fails. Consent and added info both expect the
        // default error alert, but withdrawing expects the network-status message.
        server.stop();
        tap("phoneinfo_collect_btn");
        tap("phonenum_collect_confirm_btn");
        await(() -> string("ui_main_default_error").equals(dialogMessage()));
        assertTrue(view("phonenum_collect_confirm_btn").isShown());

        // Going back returns to my info, so the next screen opens from the same place with the
        // server still down.
        tap("phonenum_back_btn");
        tap("add_myinfo_btn");
        tap("addinfo_women_radio");
        tap("addinfo_confirm_btn");
        await(() -> string("ui_main_default_error").equals(dialogMessage()));
        assertTrue(view("addinfo_confirm_btn").isShown());

        tap("addinfo_back_btn");
        tap("game_withdraw_btn");
        tap("gamequit_confirm_btn");
        await(() -> string("joyple_alert_network_status").equals(dialogMessage()));
        assertTrue(view("gamequit_confirm_btn").isShown());
    }
}
