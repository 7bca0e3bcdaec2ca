/*
 * Reads the logged-in user's profile from the copy JoypleData keeps, and fetches a new one from
 * the server. The getters build new JoypleUser and JoypleService wrappers from the stored
 * JoypleProfile on each call. requestProfileUserInfoServices builds a GET to the profile URI on
 * the active session, asks for both scopes, and hands the profile back to the receiver as JSON.
 */
package com.galvano.platform.account.api;

import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The logged-in user's profile, as the last profile answer (kept in JoypleData) holds it.
 */
public class Profile {

    /** Null until a profile has arrived. */
    public static JoypleUser getLocalUser() {
        JoypleProfile profile = JoypleData.getInstance().getProfile();
        // A profile whose answer had no user_info also gives null here, since
        // JoypleProfile.getUser() returns null then.
        return profile == null ? null : profile.getUser();
    }

    /** The user's login services; null until a profile has arrived. */
    public static List<JoypleService> getServices() {
        JoypleProfile profile = JoypleData.getInstance().getProfile();
        return profile == null ? null : profile.getServices();
    }

    /**
     * Fetches the active session's user info and services, which getLocalUser() and getServices()
     * then return, and tells the receiver with the profile's JSON.
     */
    public static void requestProfileUserInfoServices(final JoypleEventReceiver receiver) {
        // The callback is typed to JoypleProfile, and JoypleProfile.class is passed as the type
        // the answer is read into.
        Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, JoypleSession.getActiveSession(), JoypleAPI.PROFILE_URI, new ObjectCallback<JoypleProfile>() {
            @Override
            public void onComplete(JoypleProfile profile, Response response) {
                try {
                    // toString() of a JoypleObject is its JSON, so the receiver gets a JSON object
                    // parsed from the profile answer's text.
                    receiver.onSuccessEvent(JoypleEvent.PROFILE_USER_INFO_SERVICES, new JSONObject(profile.toString()));
                } catch (JSONException ignore) {
                    // the profile was read from this JSON
                }
            }

            @Override
            public void onError(Response response) {
                JoypleAPIError error = response.getException().getAPIError();
                receiver.onFailedEvent(JoypleEvent.PROFILE_USER_INFO_SERVICES, error.getErrorCode(), error.getErrorType(), response.getResponseCode());
            }
        }, JoypleProfile.class);
        // Asks for both parts, because JoypleProfile returns null for whichever part the answer
        // leaves out.
        request.appendParam("scope", "user_info,services");
        JoypleAPI.requestAPI(request);
    }
}
