/*
 * Drives Facebook sign-in through two provider instances. FBServiceProvider reports the outcome of
 * connecting to a callback, and SocialServiceProvider's app request opens a session first when
 * none is open. Each test calls onCreate, starts a login, plays Facebook's page with the base
 * class's helpers, and passes the page's result to the provider's onActivityResult, in the order a
 * game's activity would. It then waits on the callback's results, the session, a toast or the log.
 */
package com.galvano.platform.account.sns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.Session;
import com.facebook.SessionState;
import com.galvano.platform.account.ui.service.FBServiceProvider;
import com.galvano.platform.account.ui.service.SocialServiceProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FBServiceProvider connects Facebook to the player's account; SocialServiceProvider posts to the
 * player's Facebook feed, signing in first when no Facebook session is open.
 */
public class FacebookServiceTest extends SnsTestCase {

    /**
     * Filled by the callback with the error code or "success"; it stays empty until the provider
     * answers, which is what the await polls.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Test
    public void connectingFacebookVerifiesThenTurnsTheServiceOn() throws Exception {
        // A guest account is logged in first so that Facebook has an account to be connected to.
        loginAsGuest();
        FBServiceProvider provider = FBServiceProvider.getInstance();
        // The callback is set before facebookLogin so the outcome has somewhere to go; getInstance
        // hands back a shared provider, so each test sets its own.
        provider.setCallback(new FBServiceProvider.FBServiceCallback() {
            @Override
            public void failed(int errorCode) {
                results.add(errorCode);
            }

            @Override
            public void success() {
                results.add("success");
            }
        });
        provider.onCreate(activity, null);
        provider.facebookLogin(activity);
        Result page = facebookSignIn(activity, "facebook-token");
        provider.onActivityResult(activity, page.requestCode, page.resultCode, page.data);
        // Waits for either callback; a failure adds its error code, and the assertion below then
        // fails instead of the test waiting on.
        await(() -> !results.isEmpty());

        assertEquals(Arrays.asList((Object) "success"), results);
    }

    @Test
    public void aFailedFacebookLoginWithNoCallbackSetLeavesTheSessionClosed() throws Exception {
        FBServiceProvider provider = FBServiceProvider.getInstance();
        // With no callback, the only visible outcome is the Facebook session's state, which the
        // test reads instead.
        provider.setCallback(null);
        provider.onCreate(activity, null);
        provider.facebookLogin(activity);
        // The redirect carries an error instead of an access token, so the SDK ends the login as
        // failed.
        Result page = facebookPage(activity, "fbconnect://success?error=server_error&error_description=Down");
        provider.onActivityResult(activity, page.requestCode, page.resultCode, page.data);
        // Runs the main looper's pending tasks so the session reaches its final state before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
    }

    @Test
    public void anAppRequestWithNoOpenSessionSignsInFirst() throws Exception {
        SocialServiceProvider provider = SocialServiceProvider.getInstance();
        provider.onCreate(activity, null);
        provider.facebookAppRequest(activity, "http://game.example/banner.png", "caption", "http://game.example", "Come and play");
        Result page = facebookSignIn(activity, "facebook-token");
        provider.onActivityResult(activity, page.requestCode, page.resultCode, page.data);
        // The session opens first, and only after that does a toast appear; the text asserted is
        // the connect message, not anything about the request itself.
        await(() -> Session.getActiveSession().isOpened());
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Facebook has been connected!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAppRequestWhoseAppInfoFailsShowsNothing() throws Exception {
        SocialServiceProvider provider = SocialServiceProvider.getInstance();
        provider.onCreate(activity, null);
        provider.facebookLogin(activity);
        Result page = facebookSignIn(activity, "facebook-token");
        provider.onActivityResult(activity, page.requestCode, page.resultCode, page.data);
        // The session is already open here, so the app request goes straight to Facebook instead
        // of signing in.
        await(() -> Session.getActiveSession().isOpened());

        // Facebook's Graph API has no stand-in, so the app info request fails.
        provider.facebookAppRequest(activity, "http://game.example/banner.png", "caption", "http://game.example", "Come and play");
        // Passes once the JoypleLog tag holds an entry with the app request error; nothing else is
        // asserted, since nothing is shown to the player.
        await(() -> ShadowLog.getLogsForTag("JoypleLog").stream().anyMatch(item -> item.msg.contains("appRequest() Error")));
    }
}
