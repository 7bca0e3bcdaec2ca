/*
 * Covers the password-reset screens reached from the login screen: the e-mail form and its error
 * messages, the completion page with resend and back-to-login, and the help page link.
 * requestReset opens the form and sends an address. Server answers are awaited either as inline
 * error text or as a dialog read through awaitDialog. Stopping the test server makes every later
 * request fail with the generic retry alert.
 */
package com.galvano.platform.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.galvano.platform.JR;

import org.junit.Test;

public class JoyplePasswordFindFragmentTest extends LoginScreenTestCase {

    /** Opens the password screen from the login screen and asks for a reset of this e-mail. */
    private void requestReset(String email) {
        openLoginScreen();
        showEmailArea();
        tap("login_account_find_password_btn");
        type("password_find_email_et", email);
        tap("password_find_next_btn");
    }

    @Test
    public void aKnownEmailGetsTheMailWhichCanBeSentAgainThenBackToLogin() throws Exception {
        // The account is registered as verified; an unverified address gets a dialog instead of
        // the completion page, as errorCodesShowTheirMessages shows.
        register("player@example.com", "secret12", true);

        requestReset("player@example.com");
        await(() -> shown("password_find_complete_email_tv"));
        assertEquals("player@example.com", text("password_find_complete_email_tv"));

        tap("password_find_complete_send_again_btn");
        assertEquals(string("alert_findpwend_againend_label_title"), awaitDialog());
        // A resend leaves the completion page showing.
        assertTrue(shown("password_find_complete_email_tv"));

        tap("password_find_complete_login_btn");
        // Back-to-login removes the completion page and shows the login form again.
        assertFalse(shown("password_find_complete_email_tv"));
        assertTrue(shown("login_account_galvano_login_btn"));
    }

    @Test
    public void theLoginScreenItClosesToStillLogsInAfterARotation() throws Exception {
        register("player@example.com", "secret12", true);
        requestReset("player@example.com");
        await(() -> shown("password_find_complete_email_tv"));
        tap("password_find_complete_close_btn");

        // recreate rebuilds the activity as a rotation does, so screen is fetched again and the
        // login views are found through the fragment's tag, since the old views are gone.
        controller.recreate();
        screen = controller.get();
        View login = screen.getSupportFragmentManager().findFragmentByTag("LOGIN_ACCOUNT_FRAGMENT").getView();
        ((EditText) login.findViewById(JR.id("login_account_galvano_email_et"))).setText("player@example.com");
        ((EditText) login.findViewById(JR.id("login_account_galvano_password_et"))).setText("secret12");
        login.findViewById(JR.id("login_account_galvano_login_btn")).performClick();
        // Logging in from the rebuilt screen must still finish the activity with result 1.
        await(() -> screen.isFinishing());

        assertEquals(Integer.valueOf(1), screen.sentResult);
    }

    @Test
    public void errorCodesShowTheirMessages() throws Exception {
        register("unverified@example.com", "secret12", false);
        // The join records one state; the withdraw then takes the count to three, so
        // awaitStates(3) waits until that account is gone.
        joyple.join(activity, callback, "gone@example.com", "secret12");
        awaitStates(1);
        joyple.withdraw();
        awaitStates(3);

        requestReset("");
        // An empty address is refused on the device, before any request.
        assertEquals(string("errorui_common_emptyemail_label_title"), text("password_find_email_err_text"));
        type("password_find_email_et", "player");
        tap("password_find_next_btn");
        assertEquals(string("errorui_common_invalidemail_label_title"), text("password_find_email_err_text"));

        type("password_find_email_et", "nobody@example.com");
        tap("password_find_next_btn");
        await(() -> text("password_find_email_err_text").equals(string("errorui_findpw_notexist_label_title")));
        // An address the server does not know also empties the field.
        assertEquals("", text("password_find_email_et"));

        type("password_find_email_et", "gone@example.com");
        tap("password_find_next_btn");
        await(() -> text("password_find_email_err_text").equals(string("errorui_findpw_withdraw_label_title")));

        type("password_find_email_et", "unverified@example.com");
        tap("password_find_next_btn");
        // An unverified account is reported in a dialog, not inline.
        assertEquals(string("errorui_findpw_notcert_label_title"), awaitDialog());

        // With the server stopped the request fails, which shows the generic retry alert.
        server.stop();
        type("password_find_email_et", "unverified@example.com");
        tap("password_find_next_btn");
        assertEquals(string("alert_common_errortry_label_title"), awaitDialog());
    }

    @Test
    public void theCompleteScreenShowsErrorsInADialog() throws Exception {
        register("player@example.com", "secret12", true);
        requestReset("player@example.com");
        await(() -> shown("password_find_complete_email_tv"));

        server.stop();
        tap("password_find_complete_send_again_btn");
        assertEquals(string("alert_common_errortry_label_title"), awaitDialog());
        assertTrue(shown("password_find_complete_email_tv"));
    }

    @Test
    public void theFindEmailButtonOpensTheHelpPage() {
        requestReset("");
        // The empty request is refused on the device, so the form is still showing when the help
        // button is tapped.
        tap("password_find_emailfind_custom_btn");

        WebView page = (WebView) view("joyple_wv");
        // The help page URL carries the platform, the page type and game code 1001.
        assertEquals("https://help.example/account/auth.jsp?platform=JOYPLE&type=qna&gameCode=1001", shadowOf(page).getLastLoadedUrl());
    }
}
