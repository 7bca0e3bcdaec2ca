/*
 * Sends a friend request for the logged-in user and hands the server's answer to a
 * JoypleEventReceiver. The request is posted with the friend's key. The answer's JSON, or the API
 * error's code and type with the HTTP status, goes back tagged ADD_FRIENDS.
 */
package com.galvano.platform.account.api;

import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;

import org.json.JSONObject;

/**
 * The logged-in user's friend requests.
 */
public class Friends {

    /** Asks the user with this key to be a friend, and tells the receiver the server's answer. */
    public static void requestAddFriends(int userKey, final JoypleEventReceiver receiver) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAPI.ADD_FRIENDS_URI);
        request.addParameter("f_userkey", userKey);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                receiver.onSuccessEvent(JoypleEvent.ADD_FRIENDS, result);
            }

            @Override
            public void onError(Response response) {
                // The code and type come from the exception's API error, which every
                // JoypleException carries.
                JoypleAPIError error = response.getException().getAPIError();
                receiver.onFailedEvent(JoypleEvent.ADD_FRIENDS, error.getErrorCode(), error.getErrorType(), response.getResponseCode());
            }
        });
    }
}
