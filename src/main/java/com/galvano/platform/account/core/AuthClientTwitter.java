/*
 * Signs a user in through Twitter OAuth and passes the resulting access token pair to the account
 * server, either to log in or to verify and switch on a Twitter link. thirdPartyLogin stores the
 * status callback and calls twitterLogin. If a stored pair is flagged as logged in, twitterLogin
 * builds a client from it and goes straight to serverSendAuthInfo. Otherwise
 * RequestTwitterTokenThread fetches a request token and opens TwitLogin. Its WebView catches the
 * callback redirect and returns the verifier through onActivityResult, and OAuthAccessTokenThread
 * then exchanges it for the access pair. The client, request token, pair and login flag are static
 * and shared. They are saved to private "TWIT" preferences in onPause, reloaded in onResume and
 * cleared by expires.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galvano.android.utils.ApplicationUtils;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.R;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class AuthClientTwitter extends AuthClient {
    /**
     * TAG for this class's log lines; the nested thread and activity declare their own TAG fields,
     * which shadow this one.
     */
    private final String TAG = "[AuthClientTwitter]";
    /**
     * Request code used when TwitLogin is started for a result, and the only code onActivityResult
     * acts on.
     */
    private static final int REQ_CODE_TWIT_LOGIN = 1001;

    /**
     * Names of manifest meta-data entries that ApplicationUtils.getMetadata reads to get the
     * consumer key and secret.
     */
    private static final String TWIT_CONSUMER_KEY = "com.galvano.sdk.twitter.ConsumerKey";
    private static final String TWIT_CONSUMER_SECRET = "com.galvano.sdk.twitter.ConsumerSecret";
    /**
     * Value sent as "on" to connectTwitterAccounts once verifyTwitterAccounts succeeds.
     */
    private static final int ACCOUNT_ON = 1;


    /**
     * Remembered by twitterLogin so that OAuthAccessTokenThread, which runs later on a worker
     * thread, can pass the same type to serverSendAuthInfo.
     */
    private int mServiceType;
    /**
     * Used for preferences, UI-thread posting and starting TwitLogin; twitterLogin and
     * serverSendAuthInfo set it, and every method that touches preferences needs it set first.
     */
    private Activity mActivity;

    /**
     * Static, so all instances share the pair; OAuthAccessTokenThread or loadTwitAccessInfo fills
     * it, and it is the empty string when nothing is stored.
     */
    private static String TWIT_KEY_TOKEN = "";				// 트윗 제휴 토큰
    private static String TWIT_KEY_TOKEN_SECRET = "";		// 트윗 제휴 토큰 시크릿
    /**
     * OAuthAccessTokenThread uses this client with the request token below, so
     * RequestTwitterTokenThread sets both from the same request.
     */
    private static Twitter twitInstance;
    private static RequestToken twitRequestToken;
    /**
     * True once an access pair is held; twitterLogin uses it to skip the OAuth flow, and isLogin
     * reports it.
     */
    private static boolean twitLogin = false;


    public AuthClientTwitter() {
    }

    /**
     * Holder idiom: the shared instance is created when getInstance first runs, and class
     * initialization makes that creation happen once.
     */
    private static final class AuthClientHolder {
        public static final AuthClientTwitter instance = new AuthClientTwitter();
    }

    public final static AuthClientTwitter getInstance() {
        return AuthClientHolder.instance;
    }



    /**
     * Sends an authorization request built from the user map. On success the returned token goes
     * to doTokenRestore with the listener; on error handleException also expires the stored
     * Twitter session. A null user or listener throws JoypleRuntimeException before any request is
     * made.
     */
    void authorize(Context context, Map<String, Object> user, final TokenManager.TokenListener tokenListener) {
        if (user == null) {
            throw new JoypleRuntimeException("Unable authorize: user account info is Null.");
        }

        if (tokenListener == null) {
            throw new JoypleRuntimeException("Unable authorize: tokenListener is Null.");
        }

        this.context = context;

        ObjectCallback<JoypleToken> objectCallback = new ObjectCallback<JoypleToken>() {

            @Override
            public void onComplete(JoypleToken t, Response response) {
                doTokenRestore(t, tokenListener);
            }

            @Override
            public void onError(Response response) {
                handleException(response);
            }
        };

        // The request targets GalvanoAccounts.AUTHENTICATION_URI, and its result comes back only
        // through objectCallback.
        JoypleAPI.requestAPI(JoypleAPI.getAuthorizationRequest(GalvanoAccounts.AUTHENTICATION_URI, user, objectCallback));
    }



    /**
     * Reads the three keys written by saveTwitAccessInfo; with nothing stored the defaults are
     * false and "", so twitterLogin takes the full OAuth path.
     */
    private void loadTwitAccessInfo() {
        SharedPreferences pref = mActivity.getSharedPreferences("TWIT", Context.MODE_PRIVATE);

        twitLogin = pref.getBoolean("twitLogin", false);
        TWIT_KEY_TOKEN = pref.getString("TWIT_KEY_TOKEN", "");
        TWIT_KEY_TOKEN_SECRET = pref.getString("TWIT_KEY_TOKEN_SECRET", "");
    }

    private void removeTwitAccessInfo() {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences("TWIT", Context.MODE_PRIVATE).edit();

        editor.remove("twitLogin");
        editor.remove("TWIT_KEY_TOKEN");
        editor.remove("TWIT_KEY_TOKEN_SECRET");
        // commit writes synchronously, so the keys are gone before expires resets the flag.
        editor.commit();
    }

    /**
     * Called from onPause so the pair outlives the activity; onResume reads it back through
     * loadTwitAccessInfo.
     */
    private void saveTwitAccessInfo() {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences("TWIT", Context.MODE_PRIVATE).edit();

        editor.putBoolean("twitLogin", twitLogin);
        editor.putString("TWIT_KEY_TOKEN", TWIT_KEY_TOKEN);
        editor.putString("TWIT_KEY_TOKEN_SECRET", TWIT_KEY_TOKEN_SECRET);

        editor.commit();
    }



    /**
     * Posts to the UI thread because OAuthAccessTokenThread calls this from a worker thread.
     * AUTH_LOGIN_TYPE logs in with the pair, AUTH_CONNECT_TYPE verifies it with the server, and
     * any other type does nothing.
     */
    void serverSendAuthInfo(Activity mActivity, final int type) {
        this.mActivity = mActivity;
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 1: account login, 2: service verification
                if (type == Joyple.AUTH_LOGIN_TYPE) {
                    Joyple.getInstance().authorize(AuthType.TWITTER, TWIT_KEY_TOKEN, TWIT_KEY_TOKEN_SECRET, null);
                } else if (type == Joyple.AUTH_CONNECT_TYPE) {
                    AuthClientTwitter.getInstance().verifyTwitterAccounts(TWIT_KEY_TOKEN, TWIT_KEY_TOKEN_SECRET);
                }
            }
        });
    }

    /**
     * Reports a failed Twitter sign-in as ACCESS_FAILED. The worker threads call it, so the work is
     * moved to the UI thread, as in serverSendAuthInfo.
     */
    private void notifyTwitterError() {
        // Needs mActivity and joypleStatusCallback, which thirdPartyLogin and twitterLogin set
        // before either worker thread starts.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED,
                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.TWITTER_ERROR));
            }
        });
    }

    /**
     * The callback passed here is not stored, so joypleStatusCallback comes only from
     * thirdPartyLogin.
     */
    @Override
    public void onCreate(final Activity mActivity, final Bundle savedInstanceState, JoypleSession.JoypleStatusCallback callback) {
    }

    public void onStart() {

    }

    public void onResume() {
        // Overwrites the static flag and pair with what is stored, so a pair that is not yet saved
        // is replaced by the stored values.
        loadTwitAccessInfo();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.d("[AuthClientTwitter] onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        // Only RESULT_OK with REQ_CODE_TWIT_LOGIN starts the exchange; when TwitLogin closes
        // without a result, nothing is reported.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQ_CODE_TWIT_LOGIN:
                        // The access-token exchange is a network call, so it runs on its own
                        // thread rather than the caller's.
                        OAuthAccessTokenThread thread = new OAuthAccessTokenThread(data);
                        thread.start();
                        break;
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onStop() {
    }

    public void onPause() {
        // Persists the current flag and pair; expires clears the stored copies again.
        saveTwitAccessInfo();
    }

    /**
     * Twitter login. Call Twitter API.
     */
    @Override
    public void thirdPartyLogin(final Activity activity, final int serviceType, JoypleSession.JoypleStatusCallback joypleStatusCallback) {
        // Stored before twitterLogin runs, because its error branch and both worker threads report
        // through this callback.
        this.joypleStatusCallback = joypleStatusCallback;
        twitterLogin(activity, serviceType);
    }


    /**
     * When a token pair is already held, this builds a Twitter client from it and sends the pair
     * to the server, as the OAuth flow does once it has one. Otherwise it starts the full OAuth
     * flow. joypleStatusCallback must be set first, as thirdPartyLogin does.
     */
    public void twitterLogin(Activity mActivity, int serviceType) {
        this.mActivity = mActivity;
        this.mServiceType = serviceType;

        // Reads the static flag, so the answer is the same whichever instance calls it.
        if (AuthClientTwitter.getInstance().isTwitterLogin()) {
            try {
                // Consumer credentials come from manifest meta-data and the access pair from the
                // statics, so the client can act without a new OAuth round.
                String twitConsumerKey = ApplicationUtils.getMetadata(mActivity, TWIT_CONSUMER_KEY);
                String twitConsumerSecret = ApplicationUtils.getMetadata(mActivity, TWIT_CONSUMER_SECRET);

                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthAccessToken(TWIT_KEY_TOKEN);
                builder.setOAuthAccessTokenSecret(TWIT_KEY_TOKEN_SECRET);

                builder.setOAuthConsumerKey(twitConsumerKey);
                builder.setOAuthConsumerSecret(twitConsumerSecret);

                Configuration configuration = builder.build();
                TwitterFactory twitterFactory = new TwitterFactory(configuration);
                twitInstance = twitterFactory.getInstance();
                serverSendAuthInfo(mActivity, mServiceType);

            } catch (Exception e) {
                JoypleException exception = JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.TWITTER_ERROR);
                joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
            }
        } else {
            // No stored pair, so the OAuth flow starts; getting the request token needs the
            // network and runs on a worker thread.
            RequestTwitterTokenThread thread = new RequestTwitterTokenThread();
            thread.start();
        }
    }

    /**
     * Connect server to Joyple Twitter account.
     *
     * @param serviceOn   ON(1)/OFF(0)
     */
    private void connectTwitterAccounts(int serviceOn) {
        // Posts the on/off switch with login_type 6, the value of TWITTER.getLoginType().
        JoypleAppRequest req = new JoypleAppRequest(JoypleApp.SNS_SERVICE_ON_OFF_URI);
        req.addParameter("on", serviceOn);
        req.addParameter("login_type", AuthType.TWITTER.getLoginType());
        req.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject object, Response response) throws JSONException {
                // The inherited callback is null-checked, so with no callback the server's answer
                // is dropped.
                if (callback != null) {
                    callback.success(object);
                }
            }

            @Override
            public void onError(Response response) {
                if (callback != null) {
                    callback.failed(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType());
                }
            }
        });
    }

    /**
     * Verify Twitter account for server.
     *
     * @param oauth_token        the access token
     * @param oauth_token_secret the access token secret
     */
    private void verifyTwitterAccounts(final String oauth_token, final String oauth_token_secret) {
        // Sends the access pair for checking; success goes straight on to
        // connectTwitterAccounts(ACCOUNT_ON), so the caller's final result comes from that second
        // request.
        JoypleAppRequest req = new JoypleAppRequest(GalvanoAccounts.TWITTER_SERVICE_VERIFY_URI);
        req.addParameter("twitter_oauth_token", oauth_token);
        req.addParameter("twitter_oauth_token_secret", oauth_token_secret);
        req.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject object, Response response) throws JSONException {
                connectTwitterAccounts(ACCOUNT_ON);
            }

            @Override
            public void onError(Response response) {
                // On failure the connect step is skipped, and the error code is both reported and
                // logged.
                if (callback != null) {
                    callback.failed(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType());
                }
                Logger.i("[AuthClientTwitter]TwitterServiceCallback, errorCode:%s", "" + response.getAPIError().getErrorCode());
            }
        });
    }

    /**
     * Runs the base expiry, then clears the Twitter preferences and flag so the next twitterLogin
     * does a full OAuth round.
     */
    final void doExpiresSession() {
        super.doExpiresSession();
        expires();
        Logger.i("[AuthClientTwitter], Twitter doExpiresSession() called. expires() called.");
    }

    /**
     * Synchronized; after the base handling, every authorization error also expires the Twitter
     * session through doExpiresSession.
     */
    final synchronized void handleException(Response response) {
        super.handleException(response);
        doExpiresSession();
        Logger.i("[AuthClientTwitter], Twitter session expire() called");
    }

    /**
     * Records TWITTER as the auth type before reporting the current session state with no
     * exception.
     */
    final void notifySessionStatus() {
        joyple.setAuthType(getAuthType());
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
    }

    /**
     * Clears the stored keys and the flag; the static token strings keep their values until
     * loadTwitAccessInfo reloads them as empty.
     */
    public void expires() {
        removeTwitAccessInfo();
        twitLogin = false;
        Logger.d(TAG + " expires()");
    }

    public boolean isTwitterLogin() {
        return twitLogin;
    }

    @Override
    public boolean isLogin() {
        return isTwitterLogin();
    }

    @Override
    public String getToken() {
        // dummy function
        return null;
    }

    @Override
    AuthType getAuthType() {
        return AuthType.TWITTER;
    }

    /**
     * Builds a client from the consumer credentials only, fetches a request token, publishes the
     * client and token to the statics, and then opens TwitLogin on the UI thread with the token's
     * authorization URL.
     */
    private class RequestTwitterTokenThread extends Thread {
        @Override
        public void run() {

            try {
                TwitterFactory factory;
                Twitter tmptwitInstace;
                final RequestToken tmptwitRequestToken;
                String tmptwitKeyToken = "";

                String twitConsumerKey = ApplicationUtils.getMetadata(mActivity, TWIT_CONSUMER_KEY);
                String twitConsumerSecret = ApplicationUtils.getMetadata(mActivity, TWIT_CONSUMER_SECRET);

                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setDebugEnabled(true);

                builder.setOAuthConsumerKey(twitConsumerKey);
                builder.setOAuthConsumerSecret(twitConsumerSecret);
                Configuration configuration = builder.build();
                factory = new TwitterFactory(configuration);
                tmptwitInstace = factory.getInstance();

                // Network call; if it throws, the statics stay as they were and the catch below
                // reports the failure.
                tmptwitRequestToken = tmptwitInstace.getOAuthRequestToken();

                tmptwitKeyToken = tmptwitRequestToken.getToken();
                Logger.d(TAG + "Request Token :" + tmptwitKeyToken);
                Logger.d(TAG + "AuthorizationURL :" + tmptwitRequestToken.getAuthorizationURL());

                // Both statics are set before TwitLogin starts, so OAuthAccessTokenThread later
                // finds the client and token from this same request.
                twitInstance = tmptwitInstace;
                twitRequestToken = tmptwitRequestToken;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG + "RequestTwitterTokenThread run");

                        Intent intent = new Intent(mActivity.getApplicationContext(), TwitLogin.class);
                        // TwitLogin reads this "authUrl" extra in onCreate and loads it into its
                        // WebView.
                        intent.putExtra("authUrl", tmptwitRequestToken.getAuthorizationURL());
                        Logger.d(TAG + "RequestTwitterTokenThread run intent authUrl:" + tmptwitRequestToken.getAuthorizationURL());

                        mActivity.startActivityForResult(intent, REQ_CODE_TWIT_LOGIN);
                        Logger.d(TAG + "TwitLogin onCreate super after");
                    }
                });
            } catch (Exception e) {
                // Any failure in this flow is reported as ACCESS_FAILED on the UI thread.
                notifyTwitterError();
            }
        }
    }

    /**
     * Holds the result Intent from TwitLogin and exchanges its verifier for the access pair off
     * the UI thread.
     */
    private class OAuthAccessTokenThread extends Thread {
        private final String TAG = "[OAuthAccessTokenThread]";
        private Intent resultIntent;

        private OAuthAccessTokenThread(Intent i) {
            this.resultIntent = i;
        }

        @Override
        public void run() {
            // The thread was built without a Runnable, so this call does nothing.
            super.run();

            try {
                // Only the "oauthVerifier" extra is used, and the "oauthToken" extra is ignored.
                // The new pair is kept only in memory until onPause saves it.
                AccessToken accessToken = twitInstance.getOAuthAccessToken(twitRequestToken, resultIntent.getStringExtra("oauthVerifier"));
                twitLogin = true;
                TWIT_KEY_TOKEN = accessToken.getToken();
                TWIT_KEY_TOKEN_SECRET = accessToken.getTokenSecret();
                Logger.d(TAG + " access token received");

                // Passes mServiceType, as set by twitterLogin, so the flow ends in login or
                // verification to match the original request.
                AuthClientTwitter.getInstance().serverSendAuthInfo(mActivity, mServiceType);

            } catch (TwitterException e) {
                notifyTwitterError();
            }
        }
    }

    /**
     * Shows the Twitter authorization page in a WebView and checks each finished page. The exact
     * mobile home URL closes it with no result, while a callback URL closes it with RESULT_OK and
     * the token and verifier as extras.
     */
    public static class TwitLogin extends Activity {
        private final String TAG = "[TwitLogin]";
        /**
         * Compared with equals, so only this exact string, trailing slash included, closes the
         * page.
         */
        private final static String TWIT_MOBILE_URL = "http://mobile.twitter.com/";
        /**
         * A page counts as the callback only if it starts with this string and isCallbackUrl also
         * matches its scheme and host.
         */
        private final static String TWIT_CALLBACK_URL = "http://www.sdk-vendor.example";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.joyple_webview);

            LinearLayout twitTitleLayout = (LinearLayout) findViewById(R.id.twit_titleLayout);
            // The shared WebView layout hides this title bar by default, so it is shown for
            // Twitter here.
            twitTitleLayout.setVisibility(View.VISIBLE);

            WebView web = (WebView) findViewById(R.id.joyple_wv);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Logger.d(TAG + " onPageFinished URL :" + url);

                    if (url != null && url.equals(TWIT_MOBILE_URL)) {
                        finish();
                    } else if (url != null && url.startsWith(TWIT_CALLBACK_URL) && isCallbackUrl(url)) {
                        // Expects a query with oauth_token and oauth_verifier in either order. For
                        // example, "oauth_token=abc&oauth_verifier=xyz" gives token "abc" and
                        // verifier "xyz". Values are not URL-decoded. With fewer than two
                        // parameters, as when the user denies access, the index throws inside the
                        // try and the page finishes with no result.
                        String query = url.split("\\?")[1];
                        String[] vars = query.split("&");

                        String oauthToken = "";
                        String oauthVerifier = "";

                        try {
                            // Only the first two parameters are checked; a key absent from both
                            // keeps the empty string.
                            if (vars[0].startsWith("oauth_token")) {
                                oauthToken = vars[0].split("=")[1];
                            } else if (vars[1].startsWith("oauth_token")) {
                                oauthToken = vars[1].split("=")[1];
                            }

                            if (vars[0].startsWith("oauth_verifier")) {
                                oauthVerifier = vars[0].split("=")[1];
                            } else if (vars[1].startsWith("oauth_verifier")) {
                                oauthVerifier = vars[1].split("=")[1];
                            }

                            Logger.d(TAG + " onPageFinished oauthToken:" + oauthToken);
                            Intent intent = new Intent();
                            intent.putExtra("oauthToken", oauthToken);
                            intent.putExtra("oauthVerifier", oauthVerifier);
                            // The launching activity receives this with REQ_CODE_TWIT_LOGIN, which
                            // onActivityResult matches to start the exchange.
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (Exception e) {
                            finish();
                        }
                    }
                }
            });
            // Loads the URL from the "authUrl" extra set by RequestTwitterTokenThread.
            web.loadUrl(getIntent().getStringExtra("authUrl"));

        }

        /**
         * Compares scheme and host case-insensitively and ignores path, port and query. The
         * startsWith check before it is case-sensitive, so a callback with an uppercase host fails
         * that test first.
         */
        private boolean isCallbackUrl(String url) {
            Uri uri = Uri.parse(url);
            Uri callback = Uri.parse(TWIT_CALLBACK_URL);
            return callback.getScheme().equalsIgnoreCase(uri.getScheme())
                    && callback.getHost().equalsIgnoreCase(uri.getHost());
        }
    }
}
