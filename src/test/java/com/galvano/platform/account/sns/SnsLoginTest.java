/*
 * Logs in with each SNS through loginWithType when nothing is stored, and checks the session
 * states and login type that follow. Each sign-in is driven its own way: Facebook and Twitter by
 * playing their pages and forwarding the result through JoypleActivityHelper, Google and Naver
 * from accounts set before the call, and Google Play through Joyple's permission forwarding.
 * Further tests cover the example game's quick login, the login screen's buttons, cancelled and
 * failed sign-ins, and the SNS session ending on logout and withdraw.
 */
package com.galvano.platform.account.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.Session;
import com.galvano.example.ExampleGameActivity;
import com.galvano.platform.JR;
import com.galvano.platform.account.core.AuthClientGPlayGuest;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.ui.JoypleLoginActivity;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * loginWithType with no stored token: the SDK's sign-in, then the account server's authentication.
 */
public class SnsLoginTest extends SnsTestCase {

    private final JoypleActivityHelper helper = JoypleActivityHelper.getInstance();

    /**
     * Waits for the first state, then requires the record to be exactly one OPEN; an ACCESS_FAILED
     * or an earlier extra state fails here.
     */
    private void assertOpenAs(AuthType type) throws Exception {
        awaitStates(1);
        assertEquals(Arrays.asList(JoypleSession.State.OPEN), states);
        assertEquals(type, JoypleSession.getLoginType());
    }

    @Test
    public void facebook() throws Exception {
        joyple.loginWithType(activity, AuthType.FACEBOOK, callback);
        Result page = facebookSignIn(activity, "facebook-token");
        helper.onActivityResult(page.requestCode, page.resultCode, page.data);

        assertOpenAs(AuthType.FACEBOOK);
    }

    @Test
    public void google() throws Exception {
        GoogleAuthUtil.setAccount("player@example.com", "google-token");
        // With an account set and GET_ACCOUNTS already granted, Google signs in without any
        // screen, so no result is forwarded.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        joyple.loginWithType(activity, AuthType.GOOGLE, callback);

        assertOpenAs(AuthType.GOOGLE);
    }

    @Test
    public void naver() throws Exception {
        OAuthLogin.setAccount("naver-token", "naver-refresh-token");
        // Naver reads the account set above and shows no page.
        joyple.loginWithType(activity, AuthType.NAVER, callback);

        assertOpenAs(AuthType.NAVER);
    }

    @Test
    public void twitter() throws Exception {
        joyple.loginWithType(activity, AuthType.TWITTER, callback);
        // Twitter's page is played and its result handed to the helper, which passes it to the
        // waiting login.
        Result page = twitterSignIn("player");
        helper.onActivityResult(page.requestCode, page.resultCode, page.data);

        assertOpenAs(AuthType.TWITTER);
    }

    /** Google Play asks for GET_ACCOUNTS (221); the game hands the answer to Joyple. */
    @Test
    public void googlePlay() throws Exception {
        GoogleAuthUtil.setAccount("player@example.com", "google-token");
        joyple.loginWithType(activity, AuthType.GOOGLE_PLAY, callback);
        // The permission is asked of the game's activity; its request code is read back so the
        // answer can be forwarded with it.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The login type routes the answer to Google Play's client.
        joyple.onRequestPermissionsResult(activity, AuthType.GOOGLE_PLAY, requestCode,
                new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(221, requestCode);
        assertOpenAs(AuthType.GOOGLE_PLAY);

        // The game stops, and then the player logs out.
        AuthClientGPlayGuest.getInstance().onStop();
        joyple.logout();
        assertEquals(JoypleSession.State.CLOSED, states.get(1));
    }

    /** A Google token that needs the player's consent waits for it on Google's screen. */
    @Test
    public void googleAsksForConsentBeforeTheToken() throws Exception {
        GoogleAuthUtil.setAccount("player@example.com", "google-token");
        // With consent needed, the token request opens Google's consent screen first, whose intent
        // carries the CONSENT action.
        GoogleAuthUtil.setConsentNeeded(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        joyple.loginWithType(activity, AuthType.GOOGLE, callback);
        ShadowActivity.IntentForResult consent = startedForResult(activity);
        assertEquals("CONSENT", consent.intent.getAction());

        // The player agrees.
        GoogleAuthUtil.setConsentNeeded(false);
        helper.onActivityResult(consent.requestCode, Activity.RESULT_OK, null);

        assertOpenAs(AuthType.GOOGLE);
    }

    /**
     * On the GOOGLE_BETA market the example game's quick-login button signs in with Google, once
     * the game hands on the GET_ACCOUNTS answer as Android gives it.
     */
    @Test
    public void quickLoginOnGoogleBetaIsAGoogleLogin() throws Exception {
        // Puts GOOGLE_BETA under the market key of the package's manifest metadata before the
        // example game is built.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("com.galvano.platform.market", "GOOGLE_BETA");
        GoogleAuthUtil.setAccount("player@example.com", "google-token");
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // The guest area is clicked, yet on this market it starts a Google login that asks for
        // GET_ACCOUNTS.
        game.findViewById(JR.id("joyple_login_guest_area")).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The answer goes through the game's own onRequestPermissionsResult, with the code and
        // permissions Android recorded.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The example game records its states as strings, not JoypleSession.State values.
        await(() -> !game.states.isEmpty());
        assertEquals(Arrays.asList("OPEN"), game.states);
        assertEquals(AuthType.GOOGLE, JoypleSession.getLoginType());
    }

    /** The login screen's Google and Facebook buttons log in and close the screen with result 1. */
    @Test
    public void theLoginScreensGoogleAndFacebookButtons() throws Exception {
        GoogleAuthUtil.setAccount("player@example.com", "google-token");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        JoypleLoginActivity screen = openLoginScreen();
        screen.findViewById(JR.id("login_google_ly")).performClick();
        assertOpenAs(AuthType.GOOGLE);
        // The result code is read from the finished screen's shadow.
        assertEquals(1, shadowOf(screen).getResultCode());

        joyple.logout();
        // Cleared so the second assertOpenAs sees only the Facebook login's state.
        states.clear();
        screen = openLoginScreen();
        screen.findViewById(JR.id("login_facebook_ly")).performClick();
        Result page = facebookSignIn(screen, "facebook-token");
        // The Facebook result goes to the login screen, which started the sign-in.
        screen.onActivityResult(page.requestCode, page.resultCode, page.data);
        assertOpenAs(AuthType.FACEBOOK);
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    private JoypleLoginActivity openLoginScreen() throws Exception {
        joyple.loginByUI(activity, callback);
        // Joyple starts the screen half a second later.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Builds the screen from the intent the game activity started for a result.
        return Robolectric.buildActivity(JoypleLoginActivity.class, startedForResult(activity).intent).setup().get();
    }

    /** A cancelled or failed sign-in reaches the game as ACCESS_FAILED with its error type. */
    @Test
    public void aCancelledOrFailedSignInIsAccessFailed() throws Exception {
        joyple.loginWithType(activity, AuthType.FACEBOOK, callback);
        // This redirect ends Facebook's page as a cancel, giving USER_LOGIN_CANCELED.
        Result page = facebookPage(activity, "fbconnect://cancel");
        helper.onActivityResult(page.requestCode, page.resultCode, page.data);
        awaitStates(1);
        // No Naver account is set after signOutEverywhere, so Naver's sign-in fails with
        // NAVER_ERROR.
        joyple.loginWithType(activity, AuthType.NAVER, callback);
        awaitStates(2);
        // Play services lose the network while Google Play connects.
        GoogleAuthUtil.setAccount("player@example.com", "google-token");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        joyple.loginWithType(activity, AuthType.GOOGLE_PLAY, callback);
        // Set after the login starts, so the failure arrives while Play services connect.
        GooglePlayServicesUtil.setStatus(ConnectionResult.NETWORK_ERROR);
        awaitStates(3);

        assertEquals(Arrays.asList(JoypleSession.State.ACCESS_FAILED, JoypleSession.State.ACCESS_FAILED,
                JoypleSession.State.ACCESS_FAILED), states);
        assertEquals(JoypleExceptionType.USER_LOGIN_CANCELED.getErrorCode(), exceptions.get(0).getErrorCode());
        assertEquals(JoypleExceptionType.NAVER_ERROR.getErrorCode(), exceptions.get(1).getErrorCode());
        assertEquals(JoypleExceptionType.GOOGLE_PLAY_ERROR.getErrorCode(), exceptions.get(2).getErrorCode());
    }

    /** A refused token exchange or request token reaches the game as ACCESS_FAILED. */
    @Test
    public void aFailedTwitterSignInIsAccessFailed() throws Exception {
        joyple.loginWithType(activity, AuthType.TWITTER, callback);
        // Twitter's page hands back no verifier, so the exchange is refused.
        helper.onActivityResult(startedForResult(activity).requestCode, Activity.RESULT_OK, new Intent().putExtra("oauthVerifier", ""));
        awaitStates(1);
        // Removing the consumer key makes the second login's request-token step fail, which is
        // reported as TWITTER_ERROR.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.remove("com.galvano.sdk.twitter.ConsumerKey");
        joyple.loginWithType(activity, AuthType.TWITTER, callback);
        awaitStates(2);

        assertEquals(Arrays.asList(JoypleSession.State.ACCESS_FAILED, JoypleSession.State.ACCESS_FAILED), states);
        assertEquals(JoypleExceptionType.TWITTER_ERROR.getErrorCode(), exceptions.get(1).getErrorCode());
    }

    /** Logout and withdraw end the SNS session of the login too. */
    @Test
    public void logoutAndWithdrawEndTheSnsSession() throws Exception {
        joyple.loginWithType(activity, AuthType.FACEBOOK, callback);
        Result page = facebookSignIn(activity, "facebook-token");
        helper.onActivityResult(page.requestCode, page.resultCode, page.data);
        awaitStates(1);
        joyple.logout();
        // The logout has also closed the Facebook SDK's active session.
        assertTrue(Session.getActiveSession().isClosed());

        OAuthLogin.setAccount("naver-token", "naver-refresh-token");
        joyple.loginWithType(activity, AuthType.NAVER, callback);
        // awaitStates counts every state recorded so far: OPEN and CLOSED from Facebook, so 3
        // means Naver's OPEN.
        awaitStates(3);
        joyple.withdraw();
        // Withdraw adds WITHDRAW then CLOSED, five states in all.
        awaitStates(5);
        // Naver's SDK state may settle after the states are recorded, so it is awaited rather than
        // read once.
        await(() -> OAuthLogin.getInstance().getState(context) == OAuthLogin.State.NEED_LOGIN);

        assertEquals(Arrays.asList(JoypleSession.State.OPEN, JoypleSession.State.CLOSED, JoypleSession.State.OPEN,
                JoypleSession.State.WITHDRAW, JoypleSession.State.CLOSED), states);
    }

    /** A login with the stored tokens keeps the SNS login's type: logout ends that SNS session. */
    @Test
    public void logoutAfterALoginWithStoredTokensEndsTheSnsSession() throws Exception {
        joyple.loginWithType(activity, AuthType.FACEBOOK, callback);
        Result page = facebookSignIn(activity, "facebook-token");
        helper.onActivityResult(page.requestCode, page.resultCode, page.data);
        awaitStates(1);
        joyple.login(activity, callback);
        // Waits for the states this stored-token login adds after the first OPEN, three in all.
        awaitStates(3);

        joyple.logout();

        // The Facebook session is closed, so the stored-token login kept Facebook as its type.
        assertTrue(Session.getActiveSession().isClosed());
    }
}
