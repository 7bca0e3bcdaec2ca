/*
 * Reads one service entry's fields from its JSON. Missing keys give "" or 0, so a missing
 * is_connected reads as not linked.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * One login service of the user ("joyple", "google", "facebook", "twitter", "naver", ...).
 */
public class JoypleService extends JoypleObject {

    public JoypleService(JSONObject json) {
        super(json);
    }

    public String getServiceType() {
        return json.optString("service_type");
    }

    /** 1 when the service is linked to the user, otherwise 0. */
    public int isConnected() {
        return json.optInt("is_connected");
    }

    /** The linked account's id, e.g. the e-mail address for "joyple". */
    public String getServiceId() {
        // An empty string when the answer has no service_id.
        return json.optString("service_id");
    }
}
