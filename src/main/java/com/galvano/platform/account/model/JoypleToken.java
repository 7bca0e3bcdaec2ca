/*
 * Reads the two tokens from the answer's JSON; a missing token comes back as an empty string, not
 * null. AuthClient.doTokenRestore passes both to the token listener.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * The token pair that a login, join or reissue answers with.
 */
public class JoypleToken extends JoypleObject {

    public JoypleToken(JSONObject json) {
        super(json);
    }

    public String getAccessToken() {
        return json.optString("access_token");
    }

    public String getRefreshToken() {
        return json.optString("refresh_token");
    }
}
