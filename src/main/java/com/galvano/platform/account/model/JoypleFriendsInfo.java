/*
 * Reads a user's fields from its JSON on each call. Missing keys give 0 or an empty string, as
 * JSONObject's opt methods do. setStatus writes into the same object.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another user as a friend list or a search shows them.
 */
public class JoypleFriendsInfo extends JoypleObject {

    public JoypleFriendsInfo(JSONObject json) {
        super(json);
    }

    public int getUserKey() {
        return json.optInt("userkey");
    }

    public String getNickName() {
        return json.optString("nickname");
    }

    public String getGreetingMessage() {
        return json.optString("greeting_message");
    }

    public String getProfileImagePath() {
        return json.optString("profile_image_path");
    }

    public String getStatus() {
        return json.optString("status");
    }

    public void setStatus(String status) {
        try {
            // With a constant key and a string value put does not fail here, so the exception is
            // ignored; a null status removes the key.
            json.put("status", status);
        } catch (JSONException ignore) {
        }
    }
}
