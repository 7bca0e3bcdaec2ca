package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in account server's users and tokens, in memory.
 */
class AccountStore {

    static final long ACCESS_TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;

    /** Login types as the client sends them. */
    static final int GUEST = 1, NEST = 2, JOYPLE = 3, FACEBOOK = 4, GOOGLE = 5, TWITTER = 6, NAVER = 7, GOOGLE_PLAY = 8;

    /** One user of the game. */
    static class User {
        final String key;
        String nickname;
        String email;
        String password;
        boolean emailCert;
        String birthday;
        int gender;
        int deviceCollectState = 1;
        /** The device a guest logged in from. */
        String udid;
        String adid;
        int adidState;
        boolean withdrawn;
        /** Linked SNS accounts by login type. */
        final Map<Integer, String> links = new HashMap<Integer, String>();
        /** SNS accounts that passed the verify step and may be linked. */
        final Map<Integer, String> verified = new HashMap<Integer, String>();
        /** Other users by key, with their status as this user sees it. */
        final Map<String, String> friends = new LinkedHashMap<String, String>();

        User(String key) {
            this.key = key;
            this.nickname = "user" + key;
        }
    }

    private static class Token {
        final User user;
        final String refreshToken;
        final long expiresAt;

        Token(User user, String refreshToken, long expiresAt) {
            this.user = user;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }
    }

    final StandInServer server;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Token> accessTokens = new HashMap<String, Token>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    final List<Object> errorReports = new ArrayList<Object>();
    private int nextKey = 10001;

    AccountStore(StandInServer server) {
        this.server = server;
    }

    /** The Authorization header's values: client secret, access token and two reserved slots. */
    private static String[] authorization(StandInServer.Call call) {
        String header = call.header("Authorization");
        return (header == null ? "" : header).split(":", -1);
    }

    /** Rejects a request whose Authorization header does not hold the game's client secret. */
    void checkClient(StandInServer.Call call) throws StandInServer.ApiError {
        server.checkClientSecret(authorization(call)[0]);
    }

    /** The user whose access token the request carries; an unknown or expired token is refused. */
    User user(StandInServer.Call call) throws StandInServer.ApiError {
        checkClient(call);
        String[] values = authorization(call);
        Token token = values.length < 2 ? null : accessTokens.get(values[1]);
        if (token == null) {
            throw new StandInServer.ApiError(-103, "INVALID_ACCESS_TOKEN");
        }
        if (token.expiresAt < System.currentTimeMillis()) {
            throw new StandInServer.ApiError(-104, "EXPIRED_ACCESS_TOKEN");
        }
        return token.user;
    }

    User newUser() {
        User user = new User(String.valueOf(nextKey++));
        users.put(user.key, user);
        return user;
    }

    /** The user with this e-mail address, withdrawn ones included; null if none. */
    User byEmail(String email) {
        for (User user : users.values()) {
            if (email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    /** The user this SNS account is linked to; null if none. */
    User bySns(int loginType, String account) {
        for (User user : users.values()) {
            if (!user.withdrawn && account.equals(user.links.get(loginType))) {
                return user;
            }
        }
        return null;
    }

    User byUdid(String udid) {
        for (User user : users.values()) {
            if (!user.withdrawn && udid.equals(user.udid)) {
                return user;
            }
        }
        return null;
    }

    /** A live user by key; an unknown or withdrawn key is refused. */
    User byKey(String key) throws StandInServer.ApiError {
        User user = users.get(key);
        if (user == null || user.withdrawn) {
            throw new StandInServer.ApiError(-100, "USER_NOT_FOUND");
        }
        return user;
    }

    /** A new token pair for the user. */
    JSONObject issueTokens(User user) throws JSONException {
        String accessToken = server.randomText(32);
        String refreshToken = server.randomText(32);
        accessTokens.put(accessToken, new Token(user, refreshToken, System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_MILLIS));
        refreshTokens.put(refreshToken, user.key);
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("expires_in", ACCESS_TOKEN_LIFETIME_MILLIS / 1000);
    }

    /** Trades a refresh token for a new pair; the old pair stops working. */
    JSONObject reissue(String refreshToken) throws StandInServer.ApiError, JSONException {
        String key = refreshTokens.remove(refreshToken);
        if (key == null) {
            throw new StandInServer.ApiError(-105, "INVALID_REFRESH_TOKEN");
        }
        for (Iterator<Token> tokens = accessTokens.values().iterator(); tokens.hasNext(); ) {
            if (tokens.next().refreshToken.equals(refreshToken)) {
                tokens.remove();
            }
        }
        return issueTokens(byKey(key));
    }

    /** Ends the user: no token, SNS account, device or friend stays with them. */
    void withdraw(User user) {
        user.withdrawn = true;
        user.links.clear();
        user.udid = null;
        for (Iterator<Token> tokens = accessTokens.values().iterator(); tokens.hasNext(); ) {
            Token token = tokens.next();
            if (token.user == user) {
                refreshTokens.remove(token.refreshToken);
                tokens.remove();
            }
        }
        for (User other : users.values()) {
            other.friends.remove(user.key);
        }
        user.friends.clear();
    }

    JSONObject userInfo(User user) throws JSONException {
        return new JSONObject().put("userkey", user.key).put("nickname", user.nickname)
                .put("email", user.email == null ? JSONObject.NULL : user.email).put("email_cert", user.emailCert ? 1 : 0)
                .put("birthday", user.birthday == null ? JSONObject.NULL : user.birthday).put("gender", user.gender)
                .put("device_collect_state", user.deviceCollectState);
    }

    /** Every login service, with the user's account on it if linked. */
    JSONArray services(User user) throws JSONException {
        JSONArray services = new JSONArray();
        services.put(service("joyple", user.email));
        services.put(service("google", user.links.get(GOOGLE)));
        services.put(service("facebook", user.links.get(FACEBOOK)));
        services.put(service("twitter", user.links.get(TWITTER)));
        services.put(service("naver", user.links.get(NAVER)));
        return services;
    }

    private static JSONObject service(String type, String account) throws JSONException {
        return new JSONObject().put("service_type", type).put("is_connected", account == null ? 0 : 1)
                .put("service_id", account == null ? "" : account);
    }

    JSONObject friendInfo(User user, String status) throws JSONException {
        return new JSONObject().put("userkey", Integer.parseInt(user.key)).put("nickname", user.nickname)
                .put("greeting_message", "").put("profile_image_path", "").put("status", status);
    }
}
