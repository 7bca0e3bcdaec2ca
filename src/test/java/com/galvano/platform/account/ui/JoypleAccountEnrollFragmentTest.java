/*
 * Drives the sign-up flow of the login screen through its three steps: account entry, added info
 * (birth date and gender), then a completion page whose start button hands the open session back
 * to the game. signUp fills and sends the first step and pickBirthDate works the date picker. Both
 * rely on the inherited tap and type helpers, which idle the main looper after each click so the
 * screen has reacted before the next assertion. Steps that wait on the server are awaited, while
 * checks done on the device are asserted straight after the tap.
 */
package com.galvano.platform.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.galvano.platform.account.core.JoypleSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;

public class JoypleAccountEnrollFragmentTest extends LoginScreenTestCase {

    /** Opens sign-up from the login screen and sends step 1. */
    private void signUp(String email, String password, String repeat) {
        openLoginScreen();
        showEmailArea();
        tap("login_account_enroll_btn");
        type("account_enroll_email_et", email);
        type("account_enroll_password_et", password);
        type("account_enroll_password_repeat_et", repeat);
        tap("account_enroll_next_confirm_ly");
    }

    /** Picks a birth date in the picker the birth button opens. */
    private void pickBirthDate(int year, int month, int day) {
        tap("account_enroll_add_birth_ly");
        // The dialog is read from ShadowDialog right after the tap, so this relies on the birth
        // button opening its picker before tap returns.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as Calendar uses it, so Calendar.MARCH (2) is shown as 3 on the
        // birth label.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's date callback run before the caller reads the birth label.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signUpTakesThreeStepsAndTheGameStartReportsOpen() throws Exception {
        signUp("new.player@example.com", "secret12", "secret12");
        await(() -> shown("account_enroll_add_content_sv"));
        assertEquals(string("ui_enroll2_addinfo_top_title"), text("account_enroll_top_title_tv"));

        pickBirthDate(2001, Calendar.MARCH, 7);
        assertEquals("2001 . 3 . 7", text("account_enroll_birth_value_tv"));
        tap("account_enroll_add_women_radio");
        tap("account_enroll_confirm_btn");
        await(() -> shown("account_enroll_complete_content_sv"));

        // Drops the states recorded during sign-up, so the assertion below sees only what the
        // start button reports.
        states.clear();
        tap("account_enroll_complete_game_start_btn");
        assertEquals(Arrays.asList(JoypleSession.State.OPEN), states);
        assertTrue(screen.isFinishing());
        assertEquals(Integer.valueOf(1), screen.sentResult);
    }

    @Test
    public void signUpShowsItsErrorsInline() throws Exception {
        // The account is registered first, so reusing its address in step 1 fails on the server as
        // a duplicate.
        register("player@example.com", "secret12", false);

        signUp("player@example.com", "secret12", "");
        assertEquals(string("errorui_common_emptypw_label_title"), text("account_enroll_password_repeat_err_text"));
        type("account_enroll_password_repeat_et", "secret13");
        tap("account_enroll_next_confirm_ly");
        assertEquals(string("errorui_login_differpw_label_title"), text("account_enroll_password_repeat_err_text"));
        // A mismatched repeat also empties the repeat field, which is why it is typed again below.
        assertEquals("", text("account_enroll_password_repeat_et"));

        type("account_enroll_password_repeat_et", "secret12");
        tap("account_enroll_next_confirm_ly");
        // The duplicate check needs a server reply, unlike the password checks above, which are
        // asserted without waiting.
        await(() -> shown("account_enroll_email_err_text"));
        assertEquals(string("errorui_common_duplemail_label_title"), text("account_enroll_email_err_text"));

        type("account_enroll_email_et", "other.player@example.com");
        tap("account_enroll_next_confirm_ly");
        await(() -> shown("account_enroll_add_content_sv"));
        Calendar tomorrow = Calendar.getInstance();
        // One day past today is always a future date, whatever day the test runs on.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickBirthDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        tap("account_enroll_confirm_btn");
        assertEquals(string("errorui_common_invaildbirth_label_title"), text("account_enroll_add_birth_err_text"));
        // A refused birth date keeps the flow on the add-info step.
        assertTrue(shown("account_enroll_add_content_sv"));
    }
}
