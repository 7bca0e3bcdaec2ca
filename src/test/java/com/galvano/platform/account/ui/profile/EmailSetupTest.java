/*
 * Drives the e-mail settings screen against the test server. The setup step registers an e-mail
 * login for the guest and reloads the profile so the account-management view lists it. It then
 * opens the screen from that row. Each test types into fields and taps buttons through
 * ProfileTestCase's helpers, and waits on views or alerts that change only after the server
 * answers. Views are found by resource id name, so a renamed layout id fails at lookup with a null
 * view rather than at compile time.
 */
package com.galvano.platform.account.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.core.JoypleProfileViewType;

import org.junit.Before;
import org.junit.Test;

/** The e-mail login's screen, opened from its row on the account tab. */
public class EmailSetupTest extends ProfileTestCase {

    @Before
    public void openTheEmailSetup() throws Exception {
        // The arguments after the URI are name and value pairs, so "email" gets the address and
        // "pw" gets secret1, which the password test later uses as the current password.
        request(GalvanoAccounts.EMAIL_ADD_URI, "email", "guest@example.com", "pw", "secret1");
        // The reload is awaited before the screen opens, so the account view is built from a
        // profile that already holds the new e-mail login.
        refreshProfile();
        showProfile(JoypleProfileViewType.JoypleProfileManageAccount);
        tap("account_manage_connected_email_btn");
        assertEquals("guest@example.com", text("email_setup_email_tv"));
    }

    @Test
    public void theEmailChangesUnlessInUseAndTheVerificationMailIsSent() throws Exception {
        // The first tap switches the button into edit mode, and its label turns to the save title
        // that the next assertion reads.
        tap("email_setup_email_edit_btn");
        assertEquals(string("ui_common_save_btn_title"), text("email_setup_email_edit_btn_tv"));
        // This differs from the registered address only in letter case, and the test expects the
        // duplicate-e-mail error for it.
        type("profile_email_setup_email_et", "GUEST@example.com");
        tap("email_setup_email_edit_btn");
        awaitShown("email_setup_email_err_text");
        assertEquals(string("errorui_common_duplemail_label_title"), text("email_setup_email_err_text"));

        type("profile_email_setup_email_et", "player@example.com");
        tap("email_setup_email_edit_btn");
        // After a successful save the read-only text view shows again, so waiting for it also
        // waits for the server's answer.
        awaitShown("email_setup_email_tv");
        assertEquals("player@example.com", text("email_setup_email_tv"));
        assertEquals(string("ui_settingemail_change_btn_title"), text("email_setup_email_edit_btn_tv"));

        tap("email_setup_email_auth_email_send_btn");
        // The send button's outcome is visible only as an alert, so the test polls the latest
        // dialog's message until it matches.
        await(() -> string("alert_settingemail_sendmail_label_title").equals(dialogMessage()));
    }

    @Test
    public void theEmailCanBeChangedBackToTheEarlierAddress() throws Exception {
        // The loop changes the address away and then back, so the second pass checks that the
        // earlier address is accepted again and not reported as in use.
        for (String email : new String[]{"player@example.com", "guest@example.com"}) {
            tap("email_setup_email_edit_btn");
            type("profile_email_setup_email_et", email);
            tap("email_setup_email_edit_btn");
            awaitShown("email_setup_email_tv");
            // The server's joyple service holds the e-mail.
            assertEquals(email, joyple.getProfileSync().getServices().get(0).getServiceId());
            assertEquals(email, text("email_setup_email_tv"));
        }
    }

    @Test
    public void thePasswordChangesAfterTheCurrentOneIsCheckedAndReturns15008() throws Exception {
        tap("email_setup_password_edit_btn");
        assertTrue(view("email_setup_password_save_state_ly").isShown());
        // The confirm field always gets the same value as the new field, so a mismatch between
        // them is never exercised by these tests.
        changePassword("wrong12", "secret2");
        awaitShown("email_setup_password_now_err_text");
        assertEquals(string("errorui_login_differpw_label_title"), text("email_setup_password_now_err_text"));
        // The server refuses the current password as the new one.
        changePassword("secret1", "secret1");
        awaitShown("email_setup_password_new_err_text");
        assertEquals(string("errorui_common_invalidpw_label_title"), text("email_setup_password_new_err_text"));

        changePassword("secret1", "secret2");
        // A successful change finishes the account activity, and the result code is then read from
        // its shadow.
        await(() -> main.isFinishing());
        assertEquals(15008, shadowOf(main).getResultCode());
    }

    private void changePassword(String now, String next) {
        type("email_setup_password_now_et", now);
        type("email_setup_password_new_et", next);
        type("email_setup_password_new_confirm_et", next);
        tap("email_setup_password_new_save_btn");
    }
}
