/*
 * Registers three routes that share one request-token map and one screen-name-to-user-id map:
 * request_token issues a token, authorize binds it to a user and a verifier, and access_token
 * spends it once.
 */
package standin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in server's answers to Twitter's OAuth 1.0a endpoints, which twitter4j reaches through
 * its own settings (twitter4j.properties). A request token is authorized on the authorize page by
 * the user who signs in there (a run plays the page: its screen_name parameter); the page answers
 * the callback URL carrying the token and a verifier, which the access-token request must present.
 */
class TwitterRoutes {

    /** The callback URL that the example app registered with Twitter (the one TwitLogin waits for). */
    static final String CALLBACK_URL = "http://www.sdk-vendor.example";

    /** An issued request token: its secret, and once authorized, its verifier and user. */
    private static class RequestToken {
        String secret;
        String verifier;
        String userId;
        String screenName;
    }

    static void register(final StandInServer server) {
        final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
        final Map<String, String> userIds = new HashMap<String, String>();

        server.route("/oauth/request_token", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Call call) throws StandInServer.ApiError {
                // Only the presence of a consumer key is checked, not its value or any signature,
                // whereas Twitter verifies the OAuth 1.0a signature and rejects unsigned or
                // wrongly signed requests.
                oauth(call, "oauth_consumer_key");
                RequestToken token = new RequestToken();
                token.secret = server.randomText(32);
                String key = server.randomText(27);
                synchronized (requestTokens) {
                    requestTokens.put(key, token);
                }
                return "oauth_token=" + key + "&oauth_token_secret=" + token.secret + "&oauth_callback_confirmed=true";
            }
        });
        server.route("/oauth/authorize", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Call call) throws StandInServer.ApiError {
                String key = call.require("oauth_token");
                String screenName = call.require("screen_name");
                synchronized (requestTokens) {
                    RequestToken token = requestTokens.get(key);
                    if (token == null) {
                        throw new StandInServer.ApiError(401, "INVALID_REQUEST_TOKEN");
                    }
                    if (!userIds.containsKey(screenName)) {
                        // Ids are numbered from 1000 in first-sign-in order.
                        userIds.put(screenName, String.valueOf(1000 + userIds.size()));
                    }
                    token.userId = userIds.get(screenName);
                    token.screenName = screenName;
                    token.verifier = server.randomText(32);
                    return CALLBACK_URL + "?oauth_token=" + key + "&oauth_verifier=" + token.verifier;
                }
            }
        });
        server.route("/oauth/access_token", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Call call) throws StandInServer.ApiError {
                oauth(call, "oauth_consumer_key");
                String key = oauth(call, "oauth_token");
                String verifier = oauth(call, "oauth_verifier");
                RequestToken token;
                synchronized (requestTokens) {
                    token = requestTokens.get(key);
                    if (token == null || token.verifier == null || !token.verifier.equals(verifier)) {
                        throw new StandInServer.ApiError(401, "INVALID_VERIFIER");
                    }
                    requestTokens.remove(key);
                }
                return "oauth_token=" + token.userId + "-" + server.randomText(40)
                        + "&oauth_token_secret=" + server.randomText(45)
                        + "&user_id=" + token.userId + "&screen_name=" + token.screenName;
            }
        });
    }

    /** An OAuth parameter, from the request's parameters or its "Authorization: OAuth ..." header. */
    private static String oauth(StandInServer.Call call, String name) throws StandInServer.ApiError {
        String value = call.params.optString(name, "");
        String header = call.header("Authorization");
        if (value.isEmpty() && header != null && header.startsWith("OAuth ")) {
            for (String pair : header.substring(6).split(",")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    try {
                        value = URLDecoder.decode(parts[1].replace("\"", ""), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        if (value.isEmpty()) {
            throw new StandInServer.ApiError(401, "MISSING_" + name);
        }
        return value;
    }
}
