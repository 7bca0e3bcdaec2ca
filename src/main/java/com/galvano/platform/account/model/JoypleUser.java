package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * The logged-in user, from the profile's user_info.
 */
public class JoypleUser extends JoypleObject {

    public JoypleUser(JSONObject json) {
        super(json);
    }

    public String getUserKey() {
        return json.optString("userkey");
    }

    /** yyyyMMdd, or null when the user gave none. */
    public String getBirthday() {
        return json.isNull("birthday") ? null : json.optString("birthday");
    }

    /** 1 when the e-mail address is verified, otherwise 0. */
    public int isEmailCert() {
        return json.optInt("email_cert");
    }
}
