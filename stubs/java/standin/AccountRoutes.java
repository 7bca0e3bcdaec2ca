package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.AccountStore.User;
import standin.StandInServer.ApiError;
import standin.StandInServer.Call;

/**
 * The stand-in server's answers to the account requests: logins per login type, join, token
 * reissue, withdraw, SNS linking, account merge, profile and friends, e-mail and password, user
 * settings and the client error log. Every request carries "Authorization: clientSecret:
 * accessToken::"; requests made for a user are refused with an unknown or expired access token.
 */
public class AccountRoutes {

    /** The advertising id the collect route last received, by user key, for a run to read. */
    public static final Map<String, String> collectedAdids = new java.util.concurrent.ConcurrentHashMap<String, String>();

    static void register(final StandInServer server) {
        final AccountStore store = new AccountStore(server);

        route(server, "/accounts/authentication", call -> {
            store.checkClient(call);
            int loginType = intParam(call, "login_type");
            User user;
            if (loginType == AccountStore.GUEST) {
                // A guest is the player of a device; a device without an id gets a new guest.
                String udid = call.params.optString("udid");
                user = udid.isEmpty() ? null : store.byUdid(udid);
                if (user == null) {
                    user = store.newUser();
                    user.udid = udid;
                }
            } else if (loginType == AccountStore.NEST || loginType == AccountStore.JOYPLE) {
                user = emailUser(store, call);
            } else {
                String account = snsAccount(call, loginType);
                user = store.bySns(loginType, account);
                if (user == null) {
                    user = store.newUser();
                    user.links.put(loginType, account);
                }
            }
            if (call.params.has("device_collect_state")) {
                user.deviceCollectState = intParam(call, "device_collect_state");
            }
            return store.issueTokens(user);
        });

        route(server, "/accounts/join", call -> {
            store.checkClient(call);
            String email = email(call, "email");
            String password = call.require("pw");
            if (store.byEmail(email) != null) {
                throw new ApiError(-113, "EMAIL_ALREADY_IN_USE");
            }
            User user = store.newUser();
            user.email = email;
            user.password = password;
            user.nickname = email.substring(0, email.indexOf('@'));
            user.deviceCollectState = call.params.optInt("device_collect_state", 1);
            return store.issueTokens(user);
        });

        route(server, "/accounts/token/reissue", call -> {
            store.checkClient(call);
            return store.reissue(call.require("refresh_token"));
        });

        route(server, "/accounts/withdraw", call -> {
            User user = store.user(call);
            store.withdraw(user);
            return new JSONObject().put("userkey", user.key);
        });

        route(server, "/accounts/adid/collect", call -> {
            User user = store.user(call);
            server.checkClientSecret(call.require("c"));
            if (!user.key.equals(decrypt(server, call, "userkey"))) {
                throw new ApiError(-108, "USERKEY_MISMATCH");
            }
            decrypt(server, call, "udid");
            user.adid = decrypt(server, call, "adid");
            collectedAdids.put(user.key, user.adid);
            user.adidState = intParam(call, "adid_state");
            return new JSONObject();
        });

        route(server, "/accounts/merge", call -> {
            User user = store.user(call);
            User verified = store.byKey(decrypt(server, call, "verified_userkey"));
            String selectedKey = decrypt(server, call, "selected_userkey");
            if (verified == user || !Arrays.asList(user.key, verified.key).contains(selectedKey)) {
                throw new ApiError(-108, "INVALID_MERGE_USERKEY");
            }
            User survivor = store.byKey(selectedKey);
            User merged = survivor == user ? verified : user;
            for (Map.Entry<Integer, String> link : merged.links.entrySet()) {
                if (!survivor.links.containsKey(link.getKey())) {
                    survivor.links.put(link.getKey(), link.getValue());
                }
            }
            if (survivor.email == null && merged.email != null) {
                survivor.email = merged.email;
                survivor.password = merged.password;
                survivor.emailCert = merged.emailCert;
                merged.email = null;
            }
            store.withdraw(merged);
            return new JSONObject().put("userkey", survivor.key).put("login_type", intParam(call, "login_type"));
        });

        serviceVerify(server, store, "/accounts/services/facebook/verify", AccountStore.FACEBOOK, "fb_access_token");
        serviceVerify(server, store, "/accounts/services/google/verify", AccountStore.GOOGLE, "google_access_token");
        serviceVerify(server, store, "/accounts/services/naver/verify", AccountStore.NAVER, "naver_access_token");
        serviceVerify(server, store, "/accounts/services/twitter/verify", AccountStore.TWITTER, "twitter_oauth_token");

        route(server, "/app/services/onoff", call -> {
            User user = store.user(call);
            int loginType = intParam(call, "login_type");
            if (intParam(call, "on") == 1) {
                String account = user.verified.remove(loginType);
                if (account == null) {
                    throw new ApiError(-108, "SNS_ACCOUNT_NOT_VERIFIED");
                }
                User owner = store.bySns(loginType, account);
                if (owner != null && owner != user) {
                    throw new ApiError(-122, "SNS_ACCOUNT_LINKED_TO_ANOTHER_USER");
                }
                user.links.put(loginType, account);
            } else {
                user.links.remove(loginType);
            }
            return new JSONObject().put("services", store.services(user));
        });

        route(server, "/accounts/search", call -> {
            store.user(call);
            int loginType = intParam(call, "login_type");
            if (loginType == AccountStore.JOYPLE) {
                User found = emailUser(store, call);
                return new JSONObject().put("userkey", found.key).put("account_id", found.email);
            }
            String account = snsAccount(call, loginType);
            User found = store.bySns(loginType, account);
            if (found == null) {
                throw new ApiError(-100, "USER_NOT_FOUND");
            }
            return new JSONObject().put("userkey", found.key).put("account_id", account);
        });

        route(server, "/api/profile", call -> {
            User user = store.user(call);
            List<String> scope = Arrays.asList(call.params.optString("scope", "user_info,services").split(","));
            JSONObject profile = new JSONObject();
            if (scope.contains("user_info")) {
                profile.put("user_info", store.userInfo(user));
            }
            if (scope.contains("services")) {
                profile.put("services", store.services(user));
            }
            return profile;
        });

        route(server, "/api/friends", call -> {
            User user = store.user(call);
            JSONArray friends = new JSONArray();
            for (Map.Entry<String, String> friend : user.friends.entrySet()) {
                friends.put(store.friendInfo(store.users.get(friend.getKey()), friend.getValue()));
            }
            return new JSONObject().put("friends", friends);
        });

        route(server, "/api/friends/search", call -> {
            User user = store.user(call);
            String nickname = call.require("nickname").toLowerCase();
            JSONArray found = new JSONArray();
            for (User other : store.users.values()) {
                if (other != user && !other.withdrawn && other.nickname.toLowerCase().contains(nickname)) {
                    String status = user.friends.get(other.key);
                    found.put(store.friendInfo(other, status == null ? "RECOMMENDED_USER" : status));
                }
            }
            return new JSONObject().put("users", found);
        });

        route(server, "/api/friends/add", call -> {
            User user = store.user(call);
            User friend = store.byKey(call.require("f_userkey"));
            if (friend == user) {
                throw new ApiError(-108, "CANNOT_ADD_SELF");
            }
            if ("ADDED_COMPLETE".equals(friend.friends.get(user.key)) || "FRIENDS".equals(user.friends.get(friend.key))) {
                befriend(user, friend);
            } else if (!"BLOCKED".equals(friend.friends.get(user.key))) {
                user.friends.put(friend.key, "ADDED_COMPLETE");
                friend.friends.put(user.key, "RECOMMENDED_USER");
            }
            return new JSONObject().put("f_userkey", Integer.parseInt(friend.key)).put("status", user.friends.get(friend.key));
        });

        route(server, "/api/friends/status", call -> {
            User user = store.user(call);
            User friend = store.byKey(call.require("f_userkey"));
            if (!user.friends.containsKey(friend.key)) {
                throw new ApiError(-100, "FRIEND_NOT_FOUND");
            }
            int status = intParam(call, "f_status");
            if (status == 1) {
                if (!"ADDED_COMPLETE".equals(friend.friends.get(user.key)) && !"FRIENDS".equals(user.friends.get(friend.key))) {
                    throw new ApiError(-108, "NO_FRIEND_REQUEST");
                }
                befriend(user, friend);
            } else if (status == 2) {
                user.friends.remove(friend.key);
                friend.friends.remove(user.key);
            } else if (status == 3) {
                user.friends.put(friend.key, "BLOCKED");
                friend.friends.remove(user.key);
            } else {
                throw new ApiError(-108, "INVALID_FRIEND_STATUS");
            }
            return new JSONObject().put("f_userkey", Integer.parseInt(friend.key)).put("status", user.friends.containsKey(friend.key) ? user.friends.get(friend.key) : JSONObject.NULL);
        });

        route(server, "/accounts/password/find", call -> {
            store.checkClient(call);
            String email = email(call, "email");
            User user = store.byEmail(email);
            if (user == null) {
                throw new ApiError(-100, "USER_NOT_FOUND");
            }
            if (user.withdrawn) {
                throw new ApiError(-127, "WITHDRAWN_USER");
            }
            if (!user.emailCert) {
                throw new ApiError(-141, "EMAIL_NOT_CERTIFIED");
            }
            return new JSONObject().put("email", user.email);
        });

        route(server, "/accounts/email/add", call -> {
            User user = store.user(call);
            String email = email(call, "email");
            String password = call.require("pw");
            if (user.email != null) {
                throw new ApiError(-108, "EMAIL_ALREADY_SET");
            }
            if (store.byEmail(email) != null) {
                throw new ApiError(-113, "EMAIL_ALREADY_IN_USE");
            }
            user.email = email;
            user.password = password;
            user.emailCert = false;
            user.deviceCollectState = call.params.optInt("device_collect_state", user.deviceCollectState);
            return new JSONObject();
        });

        // The stand-in has no mail: the verification link counts as followed once it is sent.
        route(server, "/accounts/email/auth/send", call -> {
            User user = store.user(call);
            if (user.email == null) {
                throw new ApiError(-115, "EMAIL_NOT_FOUND");
            }
            user.emailCert = true;
            return new JSONObject().put("email", user.email);
        });

        route(server, "/accounts/password/check", call -> {
            User user = store.user(call);
            if (!call.require("pw").equals(user.password)) {
                throw new ApiError(-114, "PASSWORD_MISMATCH");
            }
            return new JSONObject();
        });

        route(server, "/accounts/password/change", call -> {
            User user = store.user(call);
            String password = call.require("pw");
            if (user.email == null) {
                throw new ApiError(-100, "USER_NOT_FOUND");
            }
            if (password.length() < 6 || password.equals(user.password)) {
                throw new ApiError(-124, "INVALID_NEW_PASSWORD");
            }
            user.password = password;
            return new JSONObject();
        });

        route(server, "/app/user/additional-info", call -> {
            User user = store.user(call);
            if (call.params.has("gender")) {
                int gender = intParam(call, "gender");
                if (gender != 1 && gender != 2) {
                    throw new ApiError(-108, "INVALID_GENDER");
                }
                user.gender = gender;
            }
            if (call.params.has("birthday")) {
                String birthday = call.require("birthday");
                if (!birthday.matches("(19|20)\\d\\d(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])")) {
                    throw new ApiError(-108, "INVALID_BIRTHDAY");
                }
                user.birthday = birthday;
            }
            return store.userInfo(user);
        });

        route(server, "/app/user/device-collect-state", call -> {
            User user = store.user(call);
            int state = intParam(call, "state");
            if (state != 0 && state != 1) {
                throw new ApiError(-108, "INVALID_STATE");
            }
            user.deviceCollectState = state;
            return new JSONObject().put("state", state);
        });

        route(server, "/app/user/email", call -> {
            User user = store.user(call);
            String email = email(call, "email");
            if (email.equalsIgnoreCase(user.email)) {
                throw new ApiError(-137, "SAME_EMAIL");
            }
            if (store.byEmail(email) != null) {
                throw new ApiError(-113, "EMAIL_ALREADY_IN_USE");
            }
            user.email = email;
            user.emailCert = false;
            return new JSONObject();
        });

        route(server, "/logs/client/add", call -> {
            store.checkClient(call);
            JSONArray errorInfo = call.params.optJSONArray("errorInfo");
            if (errorInfo == null || errorInfo.length() == 0) {
                throw new ApiError(-108, "EMPTY_ERROR_INFO");
            }
            for (int i = 0; i < errorInfo.length(); i++) {
                JSONObject frame = errorInfo.optJSONObject(i);
                if (frame == null || frame.optString("className").isEmpty() || frame.optString("methodName").isEmpty()) {
                    throw new ApiError(-108, "INVALID_ERROR_INFO");
                }
            }
            store.errorReports.add(call.params);
            return new JSONObject().put("count", errorInfo.length());
        });
    }

    /** An answer that may also fail on the JSON it builds. */
    private interface Answer {
        Object answer(Call call) throws Exception;
    }

    private static void route(StandInServer server, String path, final Answer answer) {
        server.route(path, call -> {
            try {
                return answer.answer(call);
            } catch (ApiError e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** SNS verify: the account must not be linked to another user; it may then be linked. */
    private static void serviceVerify(StandInServer server, final AccountStore store, String path, final int loginType, final String tokenName) {
        // This stub asks no SNS service about the token: the token (or, for Twitter, its user-id
        // prefix) is taken as the account and kept in user.verified until /app/services/onoff
        // links it.
        route(server, path, call -> {
            User user = store.user(call);
            String account = call.require(tokenName);
            if (loginType == AccountStore.TWITTER) {
                call.require("twitter_oauth_token_secret");
                account = twitterUser(account);
            }
            User owner = store.bySns(loginType, account);
            if (owner != null && owner != user) {
                throw new ApiError(-121, "SNS_ACCOUNT_LINKED_TO_ANOTHER_USER");
            }
            user.verified.put(loginType, account);
            return new JSONObject();
        });
    }

    /** The user of an e-mail login (uid, pw). */
    private static User emailUser(AccountStore store, Call call) throws ApiError {
        User user = store.byEmail(call.require("uid"));
        if (user == null) {
            throw new ApiError(-100, "USER_NOT_FOUND");
        }
        if (user.withdrawn) {
            throw new ApiError(-127, "WITHDRAWN_USER");
        }
        if (!call.require("pw").equals(user.password)) {
            throw new ApiError(-114, "PASSWORD_MISMATCH");
        }
        return user;
    }

    /**
     * The SNS account that a login or search names: its access token (for Twitter, the user id the
     * token starts with, and the token secret as sns_key), or the Google account name (uid) for
     * Google Play.
     */
    private static String snsAccount(Call call, int loginType) throws ApiError {
        switch (loginType) {
            case AccountStore.FACEBOOK:
            case AccountStore.GOOGLE:
            case AccountStore.NAVER:
                return call.require("sns_access_token");
            case AccountStore.TWITTER:
                call.require("sns_key");
                return twitterUser(call.require("sns_access_token"));
            case AccountStore.GOOGLE_PLAY:
                return call.require("uid");
            default:
                throw new ApiError(-107, "INVALID_LOGIN_TYPE");
        }
    }

    /** A Twitter access token starts with its user's id: "userId-...". */
    private static String twitterUser(String accessToken) {
        int dash = accessToken.indexOf('-');
        return dash < 0 ? accessToken : accessToken.substring(0, dash);
    }

    private static void befriend(User user, User friend) {
        user.friends.put(friend.key, "FRIENDS");
        friend.friends.put(user.key, "FRIENDS");
    }

    private static int intParam(Call call, String name) throws ApiError {
        try {
            return Integer.parseInt(call.require(name));
        } catch (NumberFormatException e) {
            throw new ApiError(-108, "INVALID_PARAMETER_" + name);
        }
    }

    private static String email(Call call, String name) throws ApiError {
        String email = call.require(name);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(-115, "INVALID_EMAIL");
        }
        return email;
    }

    /** A value the client encrypted with the key that /key/info handed out. */
    private static String decrypt(StandInServer server, Call call, String name) throws ApiError {
        try {
            return server.decrypt(call.require(name), server.gKey);
        } catch (ApiError e) {
            throw e;
        } catch (Exception e) {
            throw new ApiError(-108, "UNREADABLE_" + name);
        }
    }
}
