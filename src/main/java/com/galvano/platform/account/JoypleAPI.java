/*
 * Builds Request objects for the account server and sends them. Token requests are guest POSTs
 * that carry the device id and either the caller's parameters or the stored refresh token. Session
 * requests carry the session's access token instead. requestAPI hands any built request to
 * RequestAsyncTask, and the URI constants name the profile and friends paths used with
 * getAbstractRequest.
 */
package com.galvano.platform.account;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.RequestAsyncTask;

import java.util.Map;

/**
 * Builds and sends the account server's requests: token requests, and the profile and friends
 * requests of a session.
 */
public class JoypleAPI {

    public static final String PROFILE_URI = "/api/profile";
    public static final String FRIENDS_URI = "/api/friends";
    public static final String SEARCH_FRIENDS_URI = "/api/friends/search";
    public static final String ADD_FRIENDS_URI = "/api/friends/add";
    public static final String UPDATE_FRIENDS_STATUS_URI = "/api/friends/status";

    /**
     * A POST that answers with a JoypleToken. It carries the device id (udid) with the
     * parameters; with no parameters (a reissue) it carries the stored refresh token, which a
     * logout clears.
     */
    public static Request getAuthorizationRequest(String uri, Map<String, Object> params, ObjectCallback<JoypleToken> callback) {
        // No access token is attached; the GUEST request type is set instead.
        Request request = new Request(Request.Method.POST, uri, null, callback, JoypleToken.class);
        request.setRequestType(Request.RequestType.GUEST);
        // Only null selects the refresh token; an empty map adds no parameters besides udid.
        if (params == null) {
            request.appendParam("refresh_token", Joyple.getInstance().getRefreshToken());
        } else {
            // Entries are appended in the map's iteration order.
            for (Map.Entry<String, Object> param : params.entrySet()) {
                request.appendParam(param.getKey(), param.getValue());
            }
        }
        // Appended last on every token request, after the caller's parameters.
        request.appendParam("udid", DeviceUtilsManager.getInstance().getDeviceId());
        return request;
    }

    /** Sends the request off the main thread; its callback is told on the main thread. */
    public static void requestAPI(Request request) {
        new RequestAsyncTask(request).execute();
    }

    /** A request with the session's access token, whose answer is read into the given type. */
    public static <T extends JoypleObject> Request getAbstractRequest(Request.Method method, JoypleSession session, String uri, ObjectCallback<T> callback, Class<T> type) {
        // The access token is read once, here, so a token renewed afterwards is not seen by this
        // request; a null session throws.
        return new Request(method, uri, session.getAccessToken(), callback, type);
    }
}
