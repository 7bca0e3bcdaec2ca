/*
 * Checks the login activity as the calling game sees it: the session states and exceptions
 * collected from callbacks, the result code set at the first finish, and what stays on screen.
 * Each test opens a fresh screen with openLoginScreen and drives views by resource name. Server
 * replies are asynchronous and are waited for with awaitStates or awaitDialog, while input checks
 * made on the device are asserted right after the tap. Some tests use ReflectionHelpers to switch
 * login options or to inspect registered broadcast receivers.
 */
package com.galvano.platform.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class JoypleLoginActivityTest extends LoginScreenTestCase {

    @Test
    public void aRegisteredEmailLogsInAndTheScreenReturnsOne() throws Exception {
        register("player@example.com", "secret12", false);

        openLoginScreen();
        showEmailArea();
        type("login_account_galvano_email_et", "player@example.com");
        type("login_account_galvano_password_et", "secret12");
        tap("login_account_galvano_login_btn");
        // The login answer arrives asynchronously, so the test waits until one session state has
        // been recorded.
        awaitStates(1);

        assertEquals(Arrays.asList(JoypleSession.State.OPEN), states);
        assertTrue(screen.isFinishing());
        // sentResult keeps the code set at the first finish, which is the code the game receives.
        assertEquals(Integer.valueOf(1), screen.sentResult);
    }

    @Test
    public void entriesAreCheckedInOrderBeforeAnyRequest() {
        openLoginScreen();
        showEmailArea();

        tap("login_account_galvano_login_btn");
        // With both fields empty only the e-mail error shows, so the e-mail is checked first.
        assertEquals(string("errorui_common_emptyemail_label_title"), text("login_account_galvano_email_err_text"));

        type("login_account_galvano_email_et", "player");
        tap("login_account_galvano_login_btn");
        // The address "player" is malformed, yet its error stays hidden here because the empty
        // password is reported first; the format is checked only once both fields are filled.
        assertFalse(shown("login_account_galvano_email_err_text"));
        assertEquals(string("errorui_common_emptypw_label_title"), text("login_account_galvano_password_err_text"));

        type("login_account_galvano_password_et", "secret12");
        tap("login_account_galvano_login_btn");
        assertEquals(string("errorui_common_invalidemail_label_title"), text("login_account_galvano_email_err_text"));
        // A malformed address also empties the e-mail field.
        assertEquals("", text("login_account_galvano_email_et"));

        type("login_account_galvano_email_et", "player@example.com");
        // A five-character password is refused on the device, and the field is emptied.
        type("login_account_galvano_password_et", "12345");
        tap("login_account_galvano_login_btn");
        assertFalse(shown("login_account_galvano_email_err_text"));
        assertEquals(string("errorui_common_invalidpw_label_title"), text("login_account_galvano_password_err_text"));
        assertEquals("", text("login_account_galvano_password_et"));

        // Idling a full second gives any queued request time to report; an empty state list means
        // no login was sent.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(states.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aWrongPasswordClearsTheFieldsAndShowsTheServerError() throws Exception {
        register("player@example.com", "secret12", false);

        openLoginScreen();
        showEmailArea();
        type("login_account_galvano_email_et", "player@example.com");
        type("login_account_galvano_password_et", "wrong123");
        tap("login_account_galvano_login_btn");

        // The server's refusal comes back in a dialog; awaitDialog closes it and returns its
        // message.
        assertEquals(string("errorui_login_wrongpw_label_title"), awaitDialog());
        assertEquals("", text("login_account_galvano_email_et"));
        assertEquals("", text("login_account_galvano_password_et"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void googleAndFacebookButtonsStartTheirSignInsWhenTheirBoolsAreOn() {
        // No Google account signed in on the device, whatever an earlier test left.
        com.google.android.gms.auth.GoogleAuthUtil.setAccount(null, null);
        com.galvano.platform.account.core.JoypleGPGHelper.getInstance().disconnect();
        // Together with the reset above, this sets up the device state that the Google tap is
        // checked against below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        openLoginScreen();
        tap("login_google_ly");
        // While Google's sign-in is running, the Facebook button stops taking taps.
        assertFalse(view("login_facebook_ly").isClickable());
        assertEquals("com.google.android.gms.common.PlayServicesActivity", shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Back from Google's screen, the buttons take taps again.
        controller.pause().resume();
        tap("login_facebook_ly");
        // Only after the pause and resume does the Facebook tap start its own sign-in activity.
        assertEquals("com.facebook.LoginActivity", shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // With both options off, the screen is opened again so it is laid out with the new values,
        // and both buttons are gone.
        ReflectionHelpers.setField(joyple, "useFacebook", false);
        ReflectionHelpers.setField(joyple, "useGooglePlus", false);
        openLoginScreen();
        assertEquals(View.GONE, view("login_google_ly").getVisibility());
        assertEquals(View.GONE, view("login_facebook_ly").getVisibility());
    }

    @Test
    public void closeAndBackReportTheCancelToTheGame() {
        openLoginScreen();
        tap("login_account_close_btn");
        assertTrue(screen.isFinishing());

        openLoginScreen();
        screen.onBackPressed();
        // The pause is driven before asserting, so the cancel is checked once the screen has also
        // gone through onPause.
        controller.pause();
        assertTrue(screen.isFinishing());

        // Close and back each report ACCESS_FAILED once, and both exceptions carry the
        // USER_LOGIN_CANCELED code.
        assertEquals(Arrays.asList(JoypleSession.State.ACCESS_FAILED, JoypleSession.State.ACCESS_FAILED), states);
        assertEquals(JoypleExceptionType.USER_LOGIN_CANCELED.getErrorCode(), exceptions.get(0).getErrorCode());
        assertEquals(JoypleExceptionType.USER_LOGIN_CANCELED.getErrorCode(), exceptions.get(1).getErrorCode());
    }

    @Test
    public void backFromAShownScreenIsNoCancelWhenTheLoginScreenPausesLater() {
        openLoginScreen();
        // Find-password shows its screen over the login screen, so back returns from it instead of
        // cancelling, and the pause afterwards must not count as a cancel.
        tap("login_account_find_password_btn");
        screen.onBackPressed();
        controller.pause();

        assertFalse(screen.isFinishing());
        assertTrue(states.isEmpty());
    }

    @Test
    public void aDestroyedScreenNoLongerListensToTheSession() {
        openLoginScreen();
        controller.pause().stop().destroy();

        // mReceivers is LocalBroadcastManager's private map of registered receivers, read by
        // reflection because there is no public accessor.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(context), "mReceivers");
        assertFalse(receivers.containsKey(screen.joypleReceiver));
    }

    @Test
    public void theClickWrapStoresTheAgreementOnceBothTermsAreChecked() {
        // Clearing the stored agreement first makes the click-wrap layer start with neither term
        // accepted.
        JoypleSharedPreferenceManager.setAgreementStatus(context, false);
        openLoginScreen();
        screen.openClickWrapLayer();
        ShadowLooper.idleMainLooper();

        tap("private_terms_ly");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With only one term checked, no agreement is stored yet.
        assertFalse(JoypleSharedPreferenceManager.getAgreementStatus(context));

        tap("mobile_terms_ly");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(JoypleSharedPreferenceManager.getAgreementStatus(context));
        // Once both terms are checked the layer leaves the view tree, so the lookup returns null.
        assertNull(view("agreement_content_ly"));
    }
}
