/*
 * Base class for the SNS tests. Before each test it signs out of every SNS SDK; after each it logs
 * the player out and ends any leftover Twitter or Facebook session, so tests share no sign-in. The
 * helpers play the outside sign-in pages: each takes the intent a login started for a result,
 * builds that activity with Robolectric, and drives its WebView's client as the provider's page
 * would. Each returns a Result that the test forwards to whichever onActivityResult the login
 * expects.
 */
package com.galvano.platform.account.sns;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.galvano.platform.account.R;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.AuthClientTwitter;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.JoypleTestCase;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * A game with no one signed in to Facebook, Google, Naver or Twitter on the device. The outside
 * sign-in pages are played here: Facebook's through its SDK's own login screen and web dialog,
 * Twitter's through the WebViewClient of TwitLogin and the stand-in server's authorize page.
 */
public abstract class SnsTestCase extends JoypleTestCase {

    /** An activity's result, as the game's onActivityResult receives it. */
    protected static class Result {
        final int requestCode;
        final int resultCode;
        final Intent data;

        /**
         * Takes the request code from the launch and the code and intent from the finished page.
         */
        Result(int requestCode, Activity page) {
            this.requestCode = requestCode;
            this.resultCode = shadowOf(page).getResultCode();
            this.data = shadowOf(page).getResultIntent();
        }
    }

    @Before
    public void signOutEverywhere() {
        // Granted for the network calls the sign-ins make.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        signOutOfFacebook();
        // Null accounts leave Google and Naver with no one signed in; tests set accounts
        // themselves.
        GoogleAuthUtil.setAccount(null, null);
        OAuthLogin.setAccount(null, null);
        // Turns Play Games off in stored preferences.
        JoypleSharedPreferenceManager.setAllowedPlayGames(context, false);
    }

    /**
     * The player logs out, which ends the SNS session of the login; a linked Twitter one is ended
     * too. Play services are back in order for the next test.
     */
    @After
    public void logOut() {
        // Restored before logout runs, since a test may leave a failing status set.
        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
        joyple.logout();
        // A linked Twitter pair outlives logout, so it is expired here; otherwise it would carry
        // into the next test.
        if (AuthClientTwitter.getInstance().isTwitterLogin()) {
            AuthClient.do3rdPartyExpires(AuthType.TWITTER.getLoginType());
        }
        signOutOfFacebook();
    }

    /** The Facebook SDK keeps its session and the last token it was given: forget both. */
    private void signOutOfFacebook() {
        // Closing a fresh Session with its token information cleared wipes the token the SDK
        // keeps; the active session is then dropped.
        new Session(activity).closeAndClearTokenInformation();
        Session.setActiveSession(null);
    }

    /**
     * Facebook's login screen: the SDK's LoginActivity shows its login page in a web dialog, which
     * Facebook ends by redirecting to redirectUrl (fbconnect://success#access_token=... on sign-in).
     */
    protected Result facebookPage(Activity starter, String redirectUrl) throws Exception {
        ShadowActivity.IntentForResult started = startedForResult(starter);
        ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class, started.intent);
        // The app's own package is set as the calling package before setup, for LoginActivity's
        // check on its caller.
        shadowOf(page.get()).setCallingPackage(context.getPackageName());
        page.setup();
        // The web dialog is the latest dialog, and its WebView is found by walking the window's
        // views.
        WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Handing the redirect URL to the client ends the page; the SDK reads success, error or
        // cancel from it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirectUrl);
        return new Result(started.requestCode, page.get());
    }

    /** Signs in on Facebook's login page; Facebook grants token. */
    protected Result facebookSignIn(Activity starter, String token) throws Exception {
        // The redirect carries the token and an expiry in seconds, in the URL's fragment.
        return facebookPage(starter, "fbconnect://success#access_token=" + token + "&expires_in=5183999");
    }

    /**
     * Twitter's authorization page in TwitLogin: screenName signs in there and the page goes on to
     * the callback URL that the stand-in's authorize answer names.
     */
    protected Result twitterSignIn(String screenName) throws Exception {
        ShadowActivity.IntentForResult started = startedForResult(activity);
        Activity page = Robolectric.buildActivity(AuthClientTwitter.TwitLogin.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.joyple_wv);
        // The last loaded URL is the authorize URL; fetching it with screen_name added makes the
        // server answer with the callback URL as the body.
        InputStream answer = new URL(shadowOf(web).getLastLoadedUrl() + "&screen_name=" + screenName).openStream();
        // The \A delimiter reads the whole body as one token.
        String callbackUrl = new Scanner(answer, "UTF-8").useDelimiter("\\A").next();
        // Reporting the callback URL as finished lets TwitLogin take the result from it and
        // finish.
        shadowOf(web).getWebViewClient().onPageFinished(web, callbackUrl);
        return new Result(started.requestCode, page);
    }

    /** The next activity that starter started for a result (a sign-in screen), once it is started. */
    protected static ShadowActivity.IntentForResult startedForResult(Activity starter) throws Exception {
        // The start may come later, so this waits until one is queued, then takes it off; each
        // call consumes one start.
        await(() -> shadowOf(starter).peekNextStartedActivityForResult() != null);
        return shadowOf(starter).getNextStartedActivityForResult();
    }

    /**
     * Depth-first search for the first WebView in the view tree; returns null when there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof check in the loop condition stops the search at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webView(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }
}
