/*
 * Covers Joyple's main session flows against the local server: initialize settings, the
 * quick-login overlay and its buttons, guest login, token reissue, join, e-mail login by type,
 * logout, withdraw, and argument checks on authorize. Each test starts from JoypleTestCase's
 * logged-out state and reads results from the shared states and exceptions lists, which receive
 * every callback in order. Asynchronous flows are waited for with awaitStates, and the main looper
 * is idled before checking the overlay's visibility, broadcasts or started activities.
 */
package com.galvano.platform.account.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class JoypleTest extends JoypleTestCase {

    @Test
    public void initializeReadsTheSettingsAndAcceptsTheAgreementsOutsideKorea() {
        // These values come from the settings read by initialize in startGame. Outside Korea the
        // EULA counts as allowed without a click-wrap.
        assertEquals("example-client-secret", joyple.getClientSecret());
        assertTrue(joyple.getUseFacebook());
        assertFalse(joyple.getUseKakao());
        assertTrue(joyple.isAllowedEULA());
    }

    @Test(expected = JoypleRuntimeException.class)
    public void initializeWithAnEmptySecretThrows() {
        // An empty client secret is rejected by throwing JoypleRuntimeException, not by reporting
        // a failed state.
        joyple.initialize(context, "", null);
    }

    @Test
    public void theGuestButtonOpensAGuestSession() throws Exception {
        final List<String> broadcasts = new ArrayList<String>();
        // Listens for the local broadcast sent when a session opens, to check that it fires
        // exactly once.
        LocalBroadcastManager.getInstance(Joyple.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(JoypleSession.SESSION_OPEN_ACTION));

        joyple.login(activity, callback);
        assertTrue(Joyple.isQuickLoginVisible);
        click("joyple_login_guest_area");
        awaitStates(1);
        // Idling runs posted main-thread work before the overlay's visibility and the broadcast
        // are checked.
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(JoypleSession.State.OPEN), states);
        assertEquals(AuthType.GUEST, JoypleSession.getLoginType());
        assertTrue(joyple.hasPreferencesToken());
        assertEquals(Arrays.asList(JoypleSession.SESSION_OPEN_ACTION), broadcasts);
        assertEquals(View.GONE, joyple.getQuickLoginView().getVisibility());
    }

    @Test
    public void aRemovedOverlayNoLongerHearsTheSession() throws Exception {
        joyple.login(activity, callback);
        // The overlay's view is kept before hideJoypleStart detaches it. A later guest login does
        // not change this detached view, so it stays VISIBLE.
        View removed = joyple.getQuickLoginView();
        joyple.hideJoypleStart();
        loginAsGuest();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, removed.getVisibility());
    }

    @Test
    public void storedTokensAreReissuedWithoutUi() throws Exception {
        loginAsGuest();
        String oldToken = joyple.getAccessToken();
        // Only the in-memory profile is dropped while the tokens stay stored, so the next login
        // takes the reissue path with no overlay.
        forgetProfile();

        // The game hears TOKEN_REISSUED with the player's profile loaded.
        final List<Object> users = new ArrayList<Object>();
        joyple.login(activity, (session, state, exception) -> {
            users.add(Profile.getLocalUser());
            callback.callback(session, state, exception);
        });
        // Two states arrive: TOKEN_REISSUED first, with the profile already loaded when the game
        // hears it, then OPEN. The stored access token also changes.
        awaitStates(2);

        assertEquals(Arrays.asList(JoypleSession.State.TOKEN_REISSUED, JoypleSession.State.OPEN), states);
        assertNotNull(users.get(0));
        assertFalse(oldToken.equals(JoypleSharedPreferenceManager.getAccessToken(context)));
        assertFalse(Joyple.isQuickLoginVisible);
    }

    @Test
    public void retryApiReissuesTheTokensOnly() throws Exception {
        loginAsGuest();

        // RETRY_API only reissues tokens and reports TOKEN_REISSUED without a following OPEN.
        joyple.authorize(AuthType.RETRY_API, callback);
        awaitStates(1);

        assertEquals(Arrays.asList(JoypleSession.State.TOKEN_REISSUED), states);
    }

    @Test
    public void aReissueAfterALogoutFailsAndTheSessionStaysClosed() throws Exception {
        loginAsGuest();
        joyple.logout();

        // After logout the tokens are gone, so the reissue ends with ACCESS_FAILED and the session
        // stays CLOSED.
        joyple.authorize(AuthType.RETRY_API, callback);
        awaitStates(2);

        assertEquals(Arrays.asList(JoypleSession.State.CLOSED, JoypleSession.State.ACCESS_FAILED), states);
        assertEquals(JoypleSession.State.CLOSED, JoypleSession.getState());
        assertFalse(joyple.hasPreferencesToken());
    }

    @Test
    public void noGuiModeShowsNothingWithoutAToken() {
        // With true, this initialize shows neither overlay nor click-wrap when no token exists. It
        // is reset with false so later tests see the normal UI.
        joyple.initialize(context, true);
        joyple.login(activity, callback);

        assertFalse(Joyple.isQuickLoginVisible);
        assertFalse(Joyple.isClickWrapVisible);
        joyple.initialize(context, false);
    }

    @Test
    public void joinReportsJoinAndAnEmailInUseFails() throws Exception {
        joyple.login(activity, callback);
        joyple.join(activity, callback, "new.player@example.com", "secret12");
        awaitStates(1);
        assertEquals(JoypleSession.State.JOIN, states.get(0));

        states.clear();
        exceptions.clear();
        // Joining a second time with the same e-mail fails with API error -113.
        joyple.join(activity, callback, "new.player@example.com", "secret12");
        awaitStates(1);
        assertEquals(JoypleSession.State.ACCESS_FAILED, states.get(0));
        assertEquals(-113, exceptions.get(0).getAPIError().getErrorCode());
    }

    /** loginWithType(JOYPLE) logs in again with the account of the last e-mail login. */
    @Test
    public void anEmailAccountLogsInAgainByItsType() throws Exception {
        joyple.join(activity, callback, "again@example.com", "secret12");
        awaitStates(1);
        // A map-based authorize with login_type, uid and pw is the e-mail login whose account
        // loginWithType(JOYPLE) reuses after the logout.
        java.util.Map<String, Object> account = new java.util.HashMap<String, Object>();
        account.put("login_type", AuthType.JOYPLE.getLoginType());
        account.put("uid", "again@example.com");
        account.put("pw", "secret12");
        joyple.authorize(account, callback);
        awaitStates(2);
        joyple.logout();

        joyple.loginWithType(activity, AuthType.JOYPLE, callback);
        // Four states in all: JOIN, OPEN from authorize, CLOSED from logout, and OPEN from the
        // repeated login.
        awaitStates(4);

        assertEquals(Arrays.asList(JoypleSession.State.JOIN, JoypleSession.State.OPEN, JoypleSession.State.CLOSED,
                JoypleSession.State.OPEN), states.subList(0, 4));
        assertEquals(AuthType.JOYPLE, JoypleSession.getLoginType());
    }

    @Test
    public void logoutClosesTheSessionAndClearsTheTokens() throws Exception {
        loginAsGuest();

        joyple.logout();

        assertEquals(Arrays.asList(JoypleSession.State.CLOSED), states);
        assertFalse(joyple.hasPreferencesToken());
        assertEquals(JoypleSession.State.CLOSED, JoypleSession.getState());
    }

    @Test
    public void withdrawReportsWithdrawThenClosed() throws Exception {
        loginAsGuest();

        joyple.withdraw();
        awaitStates(2);

        assertEquals(Arrays.asList(JoypleSession.State.WITHDRAW, JoypleSession.State.CLOSED), states);
        assertFalse(joyple.hasPreferencesToken());
    }

    @Test
    public void aServerErrorOnAGuestLoginReachesTheGameWithoutADialog() throws Exception {
        // With the server stopped a guest login fails; the failure reaches the callback and no
        // dialog is opened.
        server.stop();
        joyple.loginWithType(activity, AuthType.GUEST, callback);
        awaitStates(1);

        assertEquals(JoypleSession.State.ACCESS_FAILED, states.get(0));
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void authorizeTakesOnlyStatusTypesAndALoginType() {
        joyple.login(activity, callback);
        try {
            // authorize with an AuthType accepts status types such as RETRY_API, so a login type
            // like JOYPLE throws. An empty map has no login type and throws too.
            joyple.authorize(AuthType.JOYPLE, callback);
            fail();
        } catch (JoypleRuntimeException expected) {
        }
        try {
            joyple.authorize(new java.util.HashMap<String, Object>(), callback);
            fail();
        } catch (JoypleRuntimeException expected) {
        }
    }

    @Test
    public void theAccountButtonStartsTheLoginScreenAndHideJoypleStartRemovesTheOverlay() {
        joyple.login(activity, callback);
        // The account button starts JoypleLoginActivity for result with code 15006. The looper is
        // advanced 500 ms so the click's posted work runs before the started activity is read.
        click("joyple_login_account_area");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        org.robolectric.shadows.ShadowActivity.IntentForResult started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.galvano.platform.account.ui.JoypleLoginActivity", started.intent.getComponent().getClassName());
        assertEquals(15006, started.requestCode);

        // hideJoypleStart both clears the visible flag and removes the overlay from its parent.
        joyple.hideJoypleStart();
        assertFalse(Joyple.isQuickLoginVisible);
        assertNull(joyple.getQuickLoginView().getParent());
    }
}
